/*
 * Interactive console test client for a server that frames every message as the four bytes "orbm"
 * followed by a 4-byte message ID. After init reads a host and port, a receive thread calls
 * GetOrbMessage in a loop. That method scans the socket for the marker, builds a message object
 * chosen by the ID and returns it for printing. A transmit thread waits for a key, shows a menu
 * and writes request packets through the ssSend helpers, and it can start threads that repeat a
 * put with a counter or repeat one request at an interval. All threads share the SimpleSocket _ss
 * and the source name _src, and _rxThreadPause holds back printing of received messages while the
 * menu is in use.
 */
package kmi.orb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.TimeZone;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

public class OrbClientTestApp
{
	/**
	 * Set by the transmit thread while the menu is open; the receive thread waits in 200 ms steps
	 * before printing each decoded message until it is cleared.
	 */
	boolean _rxThreadPause = false;

	CltRxWorker _rxWorker;
	CltTxWorker _txWorker;
	CltAgWorker _agWorker;
	CltSyWorker _syWorker;

	/**
	 * Shared by every thread: the receive thread synchronizes on it and replaces it after an I/O
	 * error, and menu choice 11 sets it to null before exiting.
	 */
	SimpleSocket _ss = null;
	int portNo = 0;
	String orbHost = "";

	final static String VERSION = "1.1";

	/**
	 * Filled in from the menu; the auto-generate thread reads _autoData, _src and _interval again
	 * on every pass, so later edits change what it sends, and every put packet uses _src as its
	 * source name.
	 */
	String _autoData, _src;
	int _interval;

	static boolean _testSyncMode = false;
	/**
	 * Counts decoded messages up to INIT_SYNCS + 1, that is 6; once it passes INIT_SYNCS, -sync
	 * mode ends the program on any byte that breaks the marker.
	 */
	int _initialSync = 0;
	final static int INIT_SYNCS = 5;

	/**
	 * One buffered reader over standard input, shared by the static keyboard helpers and so by
	 * both the menu and the startup prompts.
	 */
	protected static BufferedReader _keybReader =
		new BufferedReader (new InputStreamReader (System.in));

	public static void main(String[] args)
	{
		UserMsg.info("RB Client Test App" + Misc.EOL);

		try {
			// "-sync" may appear anywhere among the arguments; all other arguments are ignored.
			for(int i = 0; i < args.length; i++) {
				if(args[i].equals("-sync")) {
					_testSyncMode = true;
				}
			}

			OrbClientTestApp cl = new OrbClientTestApp();
			cl.init();
		}
		catch(Exception e) {
			System.out.println("OCTA1: " + e.toString());
			UserMsg.debug(e);
		}
	}

	/**
	 * Reads the address from the keyboard, opens a SimpleSocket to it, starts the receive and
	 * transmit threads and sleeps 2 s before returning.
	 */
	public void init() {
		System.out.println("ORBClientTest v" + VERSION);
		System.out.println("");

		// Prompts again until a non-empty host and a nonzero port are entered; the end of the
		// input ends the start.
		while(orbHost.length() == 0) {
			System.out.print("Host: ");
			orbHost = kbReadLine();
			if(orbHost == null) return;
		}
		while(portNo == 0) {
			System.out.print("Port: ");
			String strPort = kbReadLine();
			if(strPort != null) {
				portNo = Misc.atoi(strPort);
			}
			else return;
		}

		_ss = new SimpleSocket(orbHost, portNo);
		if(_ss != null) {
			_rxWorker = new CltRxWorker(this, "CltRThread");
			_rxWorker.start();

			_txWorker = new CltTxWorker(this, "CltTThread");
			_txWorker.start();

			Misc.sleep(2 * 1000);
		}

		// The auto-generate and sync threads are created only by menu choices 99 and 97.
		_agWorker = null;
		_syWorker = null;
	}

	/**
	 * Returns a decoded message, the OrbMsgStatus itself when it is not OK, or null when there is
	 * no socket, the connection is down, the stream ended or a read failed; the receive loop
	 * treats null as "try again".
	 */
	private OrbMessage GetOrbMessage() {
		// Sleeping here keeps the receive loop from spinning while no socket exists.
		if (_ss == null) {
			Misc.sleep(2 * 1000);
			return null;
		}

		synchronized(_ss) {

			// A dropped connection is closed and reconnected after 2 s, and the call still returns
			// null even when the reconnect works; the next call reads from the new connection.
			if(!_ss.isConnected()) {
				_ss.disconnect();
				Misc.sleep(2 * 1000);

				try {
					_ss.connect();
				} catch(Exception e) {
					System.out.println("OCTA2: " + e.toString());
				}

				return null;
			}

			// States 0 to 3 match 'o', 'r', 'b', 'm'; states 4 to 7 collect the ID bytes; state 8
			// builds the message.
			int state = 0, rbMessageID = 0, b;

			try {
				while (true) {
					b = _ss.getInputStream().read();

					// A negative read means the stream has ended, so the socket is closed through
					// quit.
					if(b < 0) {
						_ss.quit();
						return null;
					}

					switch(state) {
						case 0: if(b == 'o')
									state = 1;
								else {
									state = 0;
									if(_initialSync > INIT_SYNCS && _testSyncMode) {
										System.out.println("** Sync failure **");
										System.exit(0);
									}
								}
								break;

						case 1: if(b == 'r')
									state = 2;
								else {
									state = 0;
									if(_initialSync > INIT_SYNCS && _testSyncMode) {
										System.out.println("** Sync failure **");
										System.exit(0);
									}
								}
								break;

						case 2: if(b == 'b')
									state = 3;
								else {
									state = 0;
									if(_initialSync > INIT_SYNCS && _testSyncMode) {
										System.out.println("** Sync failure **");
										System.exit(0);
									}
								}
								break;

						case 3: if(b == 'm') {
									state = 4;
									rbMessageID = 0;
								} else {
									state = 0;
									if(_initialSync > INIT_SYNCS && _testSyncMode) {
										System.out.println("** Sync failure **");
										System.exit(0);
									}
								}
								break;

						case 4:
						case 5: case 6: case 7:
							// The ID is built with the most significant byte first: bytes 00 00 00
							// 0C give 12, which selects OrbAfterMsg.
							rbMessageID = (rbMessageID << 8) + (b & 0x0ff);
							// the message id is complete after its fourth byte
							if(++state < 8)
								break;

						case 8: {

							//
							// Count messages until INIT_SYNCS is passed;
							// after that a sync failure ends the program
							// in -sync mode.
							//
							if(_initialSync <= INIT_SYNCS) {
								_initialSync++;
							}

							OrbMessage orbMessage;

							// Each object here is built from the socket and the ID; the status is
							// checked first and returned in place of the message when it is not
							// OK.
							OrbMsgStatus status = new OrbMsgStatus(_ss, rbMessageID);

							if (!(status.isOK ())) {
								return status;
							}
							else
							{
								switch(rbMessageID)
								{
									case 12:
										orbMessage = new OrbAfterMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 5:
										orbMessage = new OrbClientsMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 11:
										orbMessage = new OrbCloseMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 37:
										orbMessage = new OrbDlIdMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 2:
										orbMessage = new OrbGetMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 3:
										orbMessage = new OrbGetMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 23:
										orbMessage = new OrbIdMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 20:
										orbMessage = new OrbOpenMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 14:
										orbMessage = new OrbPingMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 10:
										orbMessage = new OrbRejectMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 24:
										orbMessage = new OrbRupMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 7:
										orbMessage = new OrbSeekMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 9:
										orbMessage = new OrbSelectMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 6:
										orbMessage = new OrbSourcesMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 4:
										orbMessage = new OrbStatMsg
											(_ss, rbMessageID);

										return orbMessage;

									case 8:
										orbMessage = new OrbTellMsg
											(_ss, rbMessageID);

										return orbMessage;

									// An unknown ID is logged as 8 hex digits, and scanning starts
									// again for the next marker.
									default :
										UserMsg.info("*** Unknown RBMessage: "
											+ Misc.toHex(rbMessageID, 8));

										state = 0;
										break;
								}
							}
						} break;

						default:
							break;
					}
				}
			} catch(Exception e) {
				System.out.println("OCTA3: " + e.toString());
				e.printStackTrace();

				_ss.quit();
				return null;
			}
		}
	}

	/**
	 * Every sender ends here. Bytes are written only while the socket is connected and are
	 * otherwise dropped without notice. A write error is printed, not thrown, so a caller writing
	 * a packet piece by piece cannot tell if part of it was lost.
	 */
	protected void ssSend(byte[] message)
	{
		if(_ss != null) {
			if(_ss.isConnected()) {
				try {
					_ss.getOutputStream().write(message);
				} catch (IOException e) {
					System.out.println("OCTA7: " + e.toString());
				}
			}
		}
	}

	/**
	 * Uses the platform default charset, so the byte count equals str.length() only when each
	 * character encodes to one byte; the length fields other senders compute rely on that.
	 */
	protected void ssSend(String str)
	{
		ssSend(str.getBytes());
	}

	/**
	 * Pads with NUL bytes up to len, one write per byte: "bob" with len 24 sends 3 bytes and then
	 * 21 NULs. A longer string is sent whole, with no padding and no truncation.
	 */
	protected void ssSend(String str, int len)
	{
		ssSend(str);
		byte[] nls = {'\0'};
		int i = len - str.length();
		for(int j = 0; j < i; j++) {
			ssSend(nls);
		}
	}

	/**
	 * Writes n as 4 bytes laid out by ByteUtil.stuffInt; ssSendShort and the double overload do
	 * the same with 2 and 8 bytes.
	 */
	protected void ssSend(int n)
	{
		byte[] byt = new byte[4];
		ByteUtil.stuffInt(n, byt, 0);
		ssSend(byt);
	}

	protected void ssSendShort(int n)
	{
		byte[] byt = new byte[2];
		ByteUtil.stuff2ByteInt(n, byt, 0);
		ssSend(byt);
	}

	protected void ssSend(double n)
	{
		byte[] byt = new byte[8];
		ByteUtil.stuffDouble(n, byt, 0);
		ssSend(byt);
	}

	/**
	 * Returns the typed line, or null at the end of input or on error; any further typed input is
	 * then discarded by kbFlush.
	 */
	protected final static String kbReadLine()
	{
		try {
			String rl = _keybReader.readLine();
			kbFlush();
			return rl;
		}
		catch(Exception e) {
			System.out.println("OCTA8: " + e.toString());
		}
		return null;
	}

	/**
	 * Returns -1 at the end of input and 0 on error; the transmit loop treats both as "no key
	 * pressed".
	 */
	protected final static int kbReadChar()
	{
		try {
			return _keybReader.read();
		}
		catch(Exception e) {
			System.out.println("OCTA9: " + e.toString());
		}
		return 0;
	}

	/**
	 * Repeats 200 ms waits, draining whatever input is available, until one pass finds nothing, so
	 * keys typed while a prompt is being handled are thrown away.
	 */
	protected final static void kbFlush()
	{
		boolean d = true;
		while(d == true) {
			Misc.sleep(200);
			d = false;
			try {
				while(System.in.available() > 0) {
					kbReadChar();
					d = true;
				}
			} catch(IOException e) {
				System.out.println("OCTA10: " + e.toString());
			}
		}
	}

	/**
	 * Sends a put packet built from _autoData every _interval ms, with each '#' replaced by a
	 * counter that starts at 1 and rises by one per packet.
	 */
	private static class CltAgWorker extends Thread {
		private final OrbClientTestApp app;
		boolean _isRunning;

		public CltAgWorker(OrbClientTestApp app, String name) {
			super(name);
			this.app = app;
			_isRunning = true;
		}
		public void gracefulExit() {
			_isRunning = false;
		}

		public void run()
		{
			int x = 1;

			while (_isRunning) {
				String msg = app._autoData;

				while(true) {
					// Each inner pass replaces the first '#' with x, so every '#' in one packet
					// gets the same number: "A#B#" with x = 3 becomes "A3B3".
					int p = msg.indexOf("#");

					if(p == -1) {
						app.ssSend("orbm");
						app.ssSend(1);
						app.ssSend(-1);
						// The size includes the trailing NUL that ssSend(msg, length + 1) appends.
						app.ssSendShort(msg.length() + 1);
						app.ssSendShort(app._src.length());
						// The time zone does not affect getTime(); the value is seconds since the
						// epoch with a fraction, so 1500 ms gives 1.5.
						app.ssSend(Calendar.getInstance(TimeZone.getTimeZone("GMT"))
										.getTime().getTime() / 1000.0);
						app.ssSend(app._src);
						app.ssSend(msg, msg.length() + 1);

						// gracefulExit takes effect only at the next outer check, after this
						// sleep; choice 11 also interrupts the thread to cut the sleep short.
						Misc.sleep(app._interval);

						x++;
						break;
					}

					String temp = msg.substring(0, p);
					temp += "" + x;

					if(p+1 < msg.length()) {
						temp += msg.substring(p+1);
					}

					msg = temp;
				}
			}
		}
	}

	/**
	 * Sends only the marker and _cmd every _iv ms; choice 97 runs it with ID 5 every 100 ms.
	 */
	private static class CltSyWorker extends Thread {
		private final OrbClientTestApp app;
		boolean _isRunning;
		int _cmd, _iv;

		public CltSyWorker(OrbClientTestApp app, String name, int cmd, int iv) {
			super(name);
			this.app = app;
			_isRunning = true;
			_cmd = cmd;
			_iv = iv;
		}
		public void gracefulExit() {
			_isRunning = false;
		}

		public void run()
		{
			while (_isRunning) {
				app.ssSend("orbm");
				app.ssSend(_cmd);
				Misc.sleep(_iv);
			}
		}
	}

	private static class CltRxWorker extends Thread {
		private final OrbClientTestApp app;
		boolean _isRunning;

		public CltRxWorker(OrbClientTestApp app, String name) {
			super(name);
			this.app = app;
			_isRunning = true;
		}
		public void gracefulExit() {
			_isRunning = false;
		}

		public void run()
		{
			while (_isRunning) {
				try {
					// With no socket, such as after an I/O error, it binds a ServerSocket on
					// portNo and wraps that, instead of dialling orbHost again.
					if (app._ss == null)
						app._ss = new SimpleSocket(new ServerSocket(app
								.portNo));

					// GetOrbMessage locks _ss again; Java monitors are reentrant, so this thread
					// does not block on itself.
					synchronized (app._ss) {
						OrbMessage orb_message = app.GetOrbMessage();
						if (orb_message != null) {
							// The lock on _ss stays held during this wait.
							while (app._rxThreadPause == true) {
								Misc.sleep (200);
							}

							System.out.println(orb_message.toString());
						}
					}
				}
				catch(IOException e) {
					System.out.println("OCTA4: " + e.toString());
					if(app._ss != null) {
						if(app._ss.isConnected()) {
							app._ss.disconnect();
						}
						app._ss = null;

						Misc.sleep(2 * 1000);
					}
				}
				catch(Exception ex)
				{
					System.out.println("OCTA5: " + ex.toString());
				}
			}
		}
	}

	private static class CltTxWorker extends Thread {
		private final OrbClientTestApp app;
		boolean _isRunning;
		/**
		 * _nw, _stnid and _cmd start as "NA" and keep the last value entered under choice 96;
		 * _user keeps the last name entered under choice 20; _sequence numbers the packets of
		 * choice 96.
		 */
		String _cmd, _stnid, _nw, _user, wstr;
		int _sequence;

		public CltTxWorker(OrbClientTestApp app, String name) {
			super(name);
			this.app = app;
			_isRunning = true;
			_nw = "NA";
			_stnid = "NA";
			_cmd =  "NA";
			_sequence = 0;
			// Gives the whole app its default source name before any put.
			app._src = "SRCNAME";
		}
		public void gracefulExit() {
			_isRunning = false;
		}

		public void run()
		{
			kbFlush();

			while (_isRunning) {
				// Any character, even Enter alone, opens the menu.
				if(kbReadChar() > 0) {
					app._rxThreadPause = true;
					kbFlush();
					System.out.println("1 = Put      9 = Select");
					System.out.println("2 = Get      10 = Reject");
					System.out.println("3 = Reap     11 = Close (and terminate)");
					System.out.println("4 = Status   12 = After");
					System.out.println("5 = Clients  14 = Ping");
					System.out.println("6 = Sources  20 = Open");

					System.out.println("7 = Seek     23 = ID");
					System.out.println("8 = Tell     24 = RUP");
					System.out.println("             37 = DlId");
					System.out.println("96 = dlcm command (Q8)");

					System.out.println("97 = Clients request loop");
					System.out.println("98 = dlcm command cfgrequest");
					System.out.println("99 = Auto generate");

					System.out.print("Select? ");

					// Empty-body loop: it ends on a non-empty line, or on null at the end of
					// input, which skips the dispatch.
					for (wstr = ""; wstr != null && wstr.length() <= 0; wstr = kbReadLine());

					if (wstr != null) {
						int choice = Misc.atoi(wstr);
						String str = "";
						String cmdline;
						String dataIn;
						String userpid;
						String rw;
						String packetCode;
						String secFromCurrent;
						String threadId;
						switch (choice) {
							case 1:
								System.out.print ("Source (" + app._src + "): ");
								dataIn = kbReadLine ();
								// A blank answer keeps the current source.
								if (dataIn.length() > 0)
									app._src = dataIn;

								System.out.print("Data: ");
								str = "";
								// The for loop has an empty body, and the indented send that
								// follows runs once after it; the later prompt loops are written
								// the same way.
								for(; str.length() <= 0; str = kbReadLine());
									// Put layout: marker, ID, -1, 2-byte payload size with its
									// NUL, 2-byte source length, 8-byte timestamp, source text,
									// then payload and NUL; data "hi" gives size 3.
									app.ssSend("orbm");
								app.ssSend(choice);
								app.ssSend(-1);
								app.ssSendShort(str.length() + 1);
								app.ssSendShort(app._src.length());
								app.ssSend(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime() / 1000.0);
								app.ssSend(app._src);
								app.ssSend(str, str.length() + 1);
								break;
							case 2:
							case 7:
								System.out.print("Packet Code: ");
								packetCode = "";
								for(; packetCode.length() <= 0; packetCode = kbReadLine());
									app.ssSend("orbm");
								app.ssSend(choice);
								// The packet code is sent as a 4-byte integer converted by
								// Misc.atoi.
								app.ssSend(Misc.atoi(packetCode));
								break;
							case 12:
								System.out.print("Offset from current time in sec (minus = before): ");
								secFromCurrent = "";
								for(; secFromCurrent.length() <= 0; secFromCurrent = kbReadLine());
									app.ssSend("orbm");
								app.ssSend(choice);
								// The offset is added to the current time in seconds, so "-60"
								// asks for one minute before now.
								app.ssSend((Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime()
											/ 1000.0)
										+ Misc.atod(secFromCurrent));
								break;
							case 3:
								// Sends four integers after the ID: 0, 0, -1, -1.
								app.ssSend("orbm");
								app.ssSend(choice);
								app.ssSend(0);
								app.ssSend(0);
								app.ssSend(-1);
								app.ssSend(-1);
								break;
							case 9:
							case 10:
								System.out.print("Expression (blank to reset): ");
								str = "";
								byte nl[] = {'\0'};
								dataIn = kbReadLine();

								app.ssSend("orbm");
								app.ssSend(choice);
								// Unlike the 2-byte size of a put, this length field is 4 bytes;
								// it counts the NUL, so a blank expression sends 1 followed by a
								// single NUL.
								app.ssSend(dataIn.length() + 1);
								app.ssSend(dataIn);
								app.ssSend(nl);
								break;
							case 20:
								System.out.print("User name: ");
								_user = "";
								for(; _user.length() <= 0; _user = kbReadLine());
									System.out.print("Command line: ");
								cmdline = "";
								for(; cmdline.length() <= 0; cmdline = kbReadLine());
									System.out.print("User PID: ");
								userpid = "";
								for(; userpid.length() <= 0; userpid = kbReadLine());
									System.out.print("Permissions (r or w): ");
								rw = "";
								for(; rw.length() <= 0; rw = kbReadLine());

								// Open layout: marker, ID, "mbro", the user name padded with NULs
								// to 24 bytes, the command line padded to 128, the PID as a 4-byte
								// integer, then one permission character.
								app.ssSend("orbm");
								app.ssSend(choice);
								app.ssSend("mbro");
								app.ssSend(_user, 24);
								app.ssSend(cmdline, 128);
								app.ssSend(Misc.atoi(userpid));
								app.ssSend(rw.substring(0, 1));
								break;
							case 11:
								// The auto-generate thread is stopped before the close request so
								// it sends nothing more.
								if(app._agWorker != null) {
									app._agWorker.gracefulExit();
									app._agWorker.interrupt();
									app._agWorker = null;
								}

								app.ssSend("orbm");
								app.ssSend(choice);

								if(app._ss != null) {
									if(app._ss.isConnected()) {
										app._ss.disconnect();
									}
									app._ss = null;
								}

								System.exit(0);
								break;
							case 5:
							case 4:
							case 6:
							case 14:
							case 23:
							case 37:
							case 8:
								// These requests carry only the marker and the ID.
								app.ssSend("orbm");
								app.ssSend(choice);
								break;
							case 24:
								System.out.print("Thread to check: ");
								threadId = "";
								for(; threadId.length() <= 0; threadId = kbReadLine());

								app.ssSend("orbm");
								app.ssSend(choice);
								app.ssSend(Misc.atoi(threadId));
								break;
							case 96:
								System.out.print("Network (" + _nw + "): ");
								dataIn = kbReadLine();

								if(dataIn.length() > 0) {
									_nw = dataIn;
								}

								System.out.print("Station (" + _stnid + "): ");
								dataIn = kbReadLine();
								if(dataIn.length() > 0) {
									_stnid = dataIn;
								}

								System.out.print("Command (" + _cmd + "): ");
								dataIn = kbReadLine();
								if(dataIn.length() > 0) {
									_cmd = dataIn;
								}

								// The source is built from the network and station: "NA" and "NA"
								// give "NA_NA/pf/dlcm".
								app._src = _nw + "_" + _stnid + "/pf/dlcm";

								String pcl = "";
								pcl += "dsig 0000" + "\n";
								pcl += "command " + _cmd + "\n";
								pcl += "targets Q8ToORB" + "\n";
								pcl += "username " + _user + "\n";
								pcl += "hostname " + "orbclienttest" + "\n";
								// Post-increment: the first packet carries sequence 0, the next 1.
								// The username line uses the name from the last Open entry.
								pcl += "sequence " + _nw + "_" + _stnid + "_orbclienttest_" + _sequence++ + "\n";
								pcl += "ip 192.168.1.1" + "\n";
								pcl += "reply dlcmd/pf/dlcmr" + "\n";
								pcl += "types q8" + "\n";
								pcl += "dlnames " + _nw + "_" + _stnid + "\n";

								System.out.println("pkt: " + pcl);

								app.ssSend("orbm");
								app.ssSend(1);
								app.ssSend(-1);
								// The size counts the text, its NUL and the 8 bytes of the four
								// 2-byte values sent after the source: a 100-character text gives
								// 109.
								app.ssSendShort(pcl.length() + 1 + 8);
								app.ssSendShort(app._src.length());
								app.ssSend(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime() / 1000.0);
								app.ssSend(app._src);
								// Four 2-byte values are inserted between the source and the
								// payload, unlike the plain put in case 1; the size counts them.
								app.ssSendShort(0);
								app.ssSendShort(0);
								app.ssSendShort(3);
								app.ssSendShort(3);
								app.ssSend(pcl, pcl.length() + 1);
								break;
							case 97:
								// Each selection starts another sync thread; the field keeps only
								// the newest one.
								app._syWorker = new CltSyWorker(app, "ClSyThread", 5, 100);
								app._syWorker.start();
								break;
							case 98:
								// Sends a fixed source and a fixed text in the same put layout as
								// choice 1.
								app._src = "XX_00524/pf/dlcm";
								str = "command cfgrequest";
								app.ssSend("orbm");
								app.ssSend(1);
								app.ssSend(-1);
								app.ssSendShort(str.length() + 1);
								app.ssSendShort(app._src.length());
								app.ssSend(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime() / 1000.0);
								app.ssSend(app._src);
								app.ssSend(str, str.length() + 1);
								break;
							case 99:
								System.out.println("This is the auto-generation code for testing the RBServer.");
								System.out.println("Select a source for the data, then enter a generation interval");
								System.out.println("in ms. Finally, enter a string containing # as an incrementing");
								System.out.println("number. For example, A#B will create A1B, A2B, A3B, etc.");

								System.out.print("Source (" + app._src + "): ");
								dataIn = kbReadLine();
								if(dataIn.length() > 0) {
									app._src = dataIn;
								}

								System.out.print("Interval: ");
								str = "";
								app._interval = 0;
								// An empty line prompts again; the interval is whatever Misc.atoi
								// makes of the line.
								while(str.length() <= 0) {
									str = kbReadLine();
									app._interval = Misc.atoi(str);
								}

								System.out.print("Data: ");
								app._autoData = "";
								for(; app._autoData.length() <= 0; app._autoData = kbReadLine());

								// The new thread reads the fields just set, and it keeps running
								// after the menu closes until choice 11.
								app._agWorker = new CltAgWorker(app, "CltAgThread");
								app._agWorker.start();

								break;
							default:
								System.out.println("*** Unknown packet");
								break;
						}
					}
					// Cleared on every path after the menu, so the receive thread resumes
					// printing.
					app._rxThreadPause = false;
				} else {
					// With no key, the loop idles 500 ms between reads.
					try {
						Misc.sleep(500);
					}
					catch(Exception e) {
						System.out.println("OCTA6: " + e.toString());
					}
				}
			}
		}
	}
}
