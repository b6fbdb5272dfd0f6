/*
 * An interactive console client opens a session with an orb server over a socket and selects the
 * dlcmd/pf/dlcmr source. It then asks once for a network and station, and repeatedly asks for a
 * command and sends each one as a packet. init reads host and port from a config file in the
 * user's home directory, lets the user override them, creates the socket and starts a receiving
 * thread and a sending thread. The two threads share _txState: the sender acts on it and enters a
 * wait state after each request, and the receiver moves any wait state on when a message arrives.
 * Outgoing bytes go through the ssSend overloads, and GetOrbMessage frames the incoming bytes.
 */
package kmi.orb;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.TimeZone;

import kmi.tools.ByteUtil;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

public class Q8dlcmdTest
{
	/**
	 * While true, the receiver holds each decoded message before printing it or advancing
	 * _txState.
	 */
	boolean 					_rxThreadPause = false;
	Q8dlcmdTest.CltRxWorker 	_rxWorker;
	Q8dlcmdTest.CltTxWorker 	_txWorker;
	SimpleSocket 				_ss = null;

	/**
	 * Set to a placeholder by the sender's constructor and rebuilt from network and station before
	 * each command packet.
	 */
	String _src;
	
	private String _cfgName = null;
	/**
	 * Static so the sender thread can store the network, station and command the user enters.
	 */
	public static ConfigFile _cfg = null;
	
	
	String		_orbHost;
	int			_orbPort;
	
	String      _orbNetwork;
    String      _orbStation;
    String      _orbCommand;

	/**
	 * Set by -sync; once _initialSync passes INIT_SYNCS, any byte that breaks an "orbm" header
	 * ends the program.
	 */
	static boolean			_testSyncMode = false;
	/**
	 * Counts framed messages but stops at INIT_SYNCS + 1, which is 6, the first value that arms
	 * the sync check.
	 */
	int						_initialSync = 0;
	static final int		INIT_SYNCS  = 5;
	
	/**
	 * Written by init, the sender and the receiver; TX_INIT keeps the sender idle until init
	 * finishes.
	 */
	int 				_txState = TX_INIT;
	static final int	TX_INIT = 1;
	static final int	TX_OPEN = 2;
	static final int    TX_WAITOPEN = 3;
	static final int	TX_SELECTDLCMR = 4;
	static final int	TX_WAITSELECT = 5;
	static final int	TX_ASKNWSTN = 6;
	static final int	TX_ASKCMD = 7;
	static final int    TX_SEND = 8;
	static final int	TX_DOREAP = 9;
	static final int	TX_WAITREAP = 10;
	protected static BufferedReader _keybReader = new BufferedReader(new InputStreamReader(System.in));
	
	public static void main(String argv[])
	{
		UserMsg.info("Q8 dlcmd Test App" + Misc.EOL);
		try
		{
			for (int i = 0; i < argv.length; i++)
			{
				// Only "-sync" is recognised; other arguments are ignored.
				if (argv[i].equals("-sync")) _testSyncMode = true;
			}
			new Q8dlcmdTest().init();
		} catch (Exception e) {
			System.out.println("OCTA1: " + e.toString());
			UserMsg.debug(e);
		}
	}

	public void init()
	{
		
		_cfgName = System.getProperty("user.home") + File.separatorChar + "Q8Dlcmd.cfg";
		try{ 
			_cfg = new ConfigFile(_cfgName); 
			_cfg.read(); 
		} catch (Exception e) { 
			// After a failed read, the defaults are stored in the config, the user is told to
			// restart, and the program exits once a line is entered.
			_cfg.setValue("Host", "192.168.1.10");
			_cfg.setValue("Port", "6510");
	        System.err.println("Created non-existant Q8Dlcmd.cfg. Restart the program.");
	        kbReadLine();
	        System.exit(0);
	    }
		// These defaults apply when a key is absent from the file.
		_orbHost = _cfg.getValue("Host", "192.168.1.1");
		_orbPort = _cfg.getInt("Port", 6510);
		_orbNetwork = _cfg.getValue("Network", "XX");
		_orbStation = _cfg.getValue("Station", "00000");
		_orbCommand = _cfg.getValue("Command", "ping abc");
		
		System.out.print("Host (" + _orbHost + "): ");
		String tmp = kbReadLine();
		// An empty reply keeps the current value, and either way the value is written back to the
		// config.
		if (tmp.length() > 0) _orbHost = tmp;
		_cfg.setValue("Host", _orbHost);
		
		System.out.print("Port (" + _orbPort + "): ");
		tmp = kbReadLine();
		if (tmp.length() > 0) _orbPort = Misc.atoi(tmp);			
		_cfg.setValue("Port", "" + _orbPort);
				
		_ss = new SimpleSocket(_orbHost, _orbPort);		
		
		if (_ss != null)
        {
			_rxWorker = new Q8dlcmdTest.CltRxWorker(this, "CltRThread");
			_rxWorker.start();
			_txWorker = new Q8dlcmdTest.CltTxWorker(this, "CltTThread");
			_txWorker.start();
			// During the two seconds the receiver runs GetOrbMessage, which reconnects a
			// disconnected socket; the loop then polls every half second, with no time limit.
			Misc.sleep(2000L);
			while (!_ss.isConnected()) Misc.sleep(500L);
		}
		// Set only after the workers have run for two seconds and the receiver has connected, so
		// the open request goes out on a running connection.
		_txState = TX_OPEN;
	}

	/**
	 * Returns the next decoded message, or null after a reconnect attempt, an end of stream or an
	 * error, so the receiver just calls it again. It holds the socket's lock for the whole read.
	 */
	private OrbMessage GetOrbMessage()
	{
		if (_ss == null) {	Misc.sleep(2000L);	return null;	}
		
		synchronized(_ss)
		{
			// On a reconnect the method returns null, leaving the next call to read from the fresh
			// connection.
			if (!_ss.isConnected())
			{
				_ss.disconnect();
				Misc.sleep(2000L);
				try
				{
		            _ss.connect();
		        } catch (Exception e) {
		        	System.out.println("OCTA2: " + e.toString());
		        }
				return null;
			}
			int		state = 0;
			int		mtype = 0;
			
			try
			{
				int b;
				// Bytes are skipped until "o", "r", "b", "m" arrive in order; the next four bytes
				// form the type.
				while (((b = _ss.getInputStream().read()) >= 0))
				{
					switch (state)
					{
					case 0:
						if (b == 'o') state = 1;
						else {
							state = 0;
							// The sync check fires only after more than five messages have been
							// framed cleanly.
							if ( (_initialSync > INIT_SYNCS ) && _testSyncMode ) {
								System.out.println("** Sync failure **");
								System.exit(0);
							}
						} break;
					case 1:
						if (b == 'r') state = 2;
						else {
							state = 0;
							if ( (_initialSync > INIT_SYNCS ) && _testSyncMode ) {
								System.out.println("** Sync failure **");
								System.exit(0);
							}
						}  break;
					case 2:
						if (b == 'b') state = 3;
						else {
							state = 0;
							if ( (_initialSync > INIT_SYNCS ) && _testSyncMode ) {
								System.out.println("** Sync failure **");
								System.exit(0);
							}
						}  break;
					case 3:
						if (b == 'm') { state = 4; mtype = 0; }
						else {
							state = 0;
							if ( (_initialSync > INIT_SYNCS ) && _testSyncMode ) {
								System.out.println("** Sync failure **");
								System.exit(0);
							}
						}  break;
					case 4: case 5: case 6: case 7:
						// Bytes 00 00 00 14 give mtype 0x14, which is 20, so an OrbOpenMsg is
						// returned.
						mtype = (mtype << 8) | (b & 0xff);
						state++;
						break;
					}
					if (state == 8)
					{
						if (_initialSync <= INIT_SYNCS) _initialSync++;
						
						// A status that is not OK is returned in place of the typed message.
						OrbMsgStatus stat = new OrbMsgStatus(_ss, mtype);
						if (!stat.isOK()) return stat;
						else switch (mtype)
						{
						case 2: 	    return new OrbGetMsg(	_ss, mtype);
						case 3: 	    return new OrbGetMsg(	_ss, mtype);
						case 4:	        return new OrbStatMsg(	_ss, mtype);
						case 5:  		return new OrbClientsMsg(_ss, mtype);  
						case 6:			return new OrbSourcesMsg(_ss, mtype);
						case 7:		    return new OrbSeekMsg(_ss, mtype);
						case 8:		    return new OrbTellMsg(_ss, mtype);		           
						case 9:		    return new OrbSelectMsg(_ss, mtype);		          
						case 10:		return new OrbRejectMsg(_ss, mtype);	           
						case 11:	    return new OrbCloseMsg(_ss, mtype);	            
						case 12:    	return new OrbAfterMsg(_ss, mtype); 
						case 14:   		return new OrbPingMsg(_ss, mtype);  
						case 20:   		return new OrbOpenMsg(_ss, mtype);  
						case 23:   		return new OrbIdMsg(_ss, mtype);  
						case 24:   		return new OrbRupMsg(_ss, mtype);  
						case 37:   		return new OrbDlIdMsg(_ss, mtype);  
						// Resetting state makes the scan look for the next "orbm" header.
						default:
							UserMsg.info("*** Unknown RBMessage: " + Misc.toHex(mtype, 8));
							state = 0;
							break;
						}
					}
				}
			} catch (Exception e) {
				System.out.println("OCTA3: " + e.toString());
				e.printStackTrace();
			}
			// Reached at end of stream or on an exception.
			_ss.quit();
			return null;
		}
	}

	protected void ssSend(byte[] b)
	{
		// Without a connection the bytes are dropped and the caller is not told.
		if (_ss == null || !_ss.isConnected()) return;
		try {
			_ss.getOutputStream().write(b);
		} catch (IOException e) {System.out.println("OCTA7: " + e.toString());}
	}
	
	
	protected void ssSend(String s)
	{
		ssSend(s.getBytes());
	}

    /**
     * Pads with zero bytes to size; "tester" with size 24 gives 6 characters and 18 zeros. A
     * longer string is sent whole without padding.
     */
    protected void ssSend(String s, int size)
    {
		ssSend(s);
    	byte[] b = new byte[1];
    	b[0] = 0;
    	int rem = size - s.length();
    	for (int i = 0; i < rem ; i++)
    		ssSend(b);
    }
	
	/**
	 * Four bytes in ByteUtil.stuffInt's layout; ssSendShort sends two bytes and the double
	 * overload sends eight.
	 */
	protected void ssSend(int n)
	{
		byte[] b = new byte[4];
		ByteUtil.stuffInt(n, b, 0);
		ssSend(b);
	}

	protected void ssSendShort(int n)
	{
		byte[] b = new byte[2];
		ByteUtil.stuff2ByteInt(n, b, 0);
		ssSend(b);
	}

	protected void ssSend(double d)
	{
		byte[] b = new byte[8];
		ByteUtil.stuffDouble(d, b, 0);
		ssSend(b);
	}

	
	/**
	 * Drops any extra input typed after the line; returns null on error or end of input.
	 */
	protected final static String kbReadLine()
	{
		try{ 
			String ret = _keybReader.readLine();
			kbFlush();
			return ret;
		}
		catch (Exception e) { System.out.println("OCTA8: " + e.toString());}
		return null;
	}

	protected static final int kbReadChar()
	{
		try { return _keybReader.read(); }
		catch (Exception e) { System.out.println("OCTA9: " + e.toString()); }
		return 0;
	}

	/**
	 * Repeats 200 ms waits, discarding everything available, until one pass finds nothing.
	 */
	protected final static void kbFlush()
	{
		while (true) {
			Misc.sleep(200);
			boolean any = false;
			try {
				while (System.in.available() > 0) {	any = true; kbReadChar(); }
			}
			catch (IOException e) { System.out.println("OCTA10: " + e.toString()); }
			if (!any) break;
		}
	}

	/**
	 * Runs the request side of the session, one _txState step per loop turn.
	 */
	private static class CltTxWorker extends Thread {
		private final Q8dlcmdTest owner;
		boolean _isRunning;
		/**
		 * These are the user, command line, id and permission sent in the open request.
		 */
		public CltTxWorker (Q8dlcmdTest arg, String name)
		{
			super(name);
	        _isRunning = true;
	        owner = arg;
			_cmdl = "open";
			_user = "tester";
			_upid = "1";
			_perm = "w";
			_sequence = 0;	
			owner._src = "SRCNAME";
        }

		/**
		 * The loop stops only after the current step finishes.
		 */
		public void gracefulExit()
		{
			_isRunning = false;
		}

		String wstr;
		String _cmdl;
		String _user;
		String _upid;
		String _perm;
		int _sequence;
		String data;
		public void run()
		{
			kbFlush();
			int idleCount = 0;
			while (_isRunning)
			{
				switch (owner._txState)
				{
				case TX_INIT:
					Misc.sleep(500L);
					break;
				case TX_OPEN:
					// The wait state is set before the request, so an early reply still moves it on.
		            owner._txState = TX_WAITOPEN;
					// The open request is type 20, then "mbro", user padded to 24, command padded
					// to 128, id as int and one permission character.
					owner.ssSend("orbm");
					owner.ssSend(20);
					owner.ssSend("mbro");
					owner.ssSend(_user, 24);
					owner.ssSend(_cmdl, 128);
					owner.ssSend(Misc.atoi(_upid));
					owner.ssSend(_perm.substring(0, 1));
					break;
				case TX_WAITOPEN:
					Misc.sleep(500L);
					break;
				case TX_SELECTDLCMR:
        	        String src = "dlcmd/pf/dlcmr";
        	        byte[] b = new byte[1]; b[0] = 0;  // terminating null
                    owner._txState = TX_WAITSELECT;
                    owner.ssSend("orbm");
                    // The select request is type 9, then the name's length including the null,
                    // then the name.
                    owner.ssSend(9);
                    owner.ssSend(src.length() + 1);
                    owner.ssSend(src);
                    owner.ssSend(b);			            
					break;
				case TX_WAITSELECT:
					Misc.sleep(500L);
					break;
				case TX_ASKNWSTN:
	                // This is asked once; after each command the state returns to TX_ASKCMD, not
	                // here.
	                System.out.print("Network (" + owner._orbNetwork + "): ");
	    			String tmp = kbReadLine();
	    			if (tmp.length() > 0) owner._orbNetwork = tmp;
	    			owner._cfg.setValue("Network", owner._orbNetwork);
	    			
	                System.out.print("Station (" + owner._orbStation + "): ");
	    			tmp = kbReadLine();
	    			if (tmp.length() > 0) owner._orbStation = tmp;
	    			owner._cfg.setValue("Station", owner._orbStation);
	    				
					owner._txState = TX_ASKCMD;
					break;
				
				case TX_ASKCMD:
	                System.out.print("Command (" + owner._orbCommand + "): ");
	    			String tmp2 = kbReadLine();
	    			if (tmp2.length() > 0) owner._orbCommand = tmp2;
	    			owner._cfg.setValue("Command", owner._orbCommand);
	    				
					owner._txState = TX_SEND;
					break;

				case TX_SEND:
				    owner._src = owner._orbNetwork + "_"+  owner._orbStation +"/pf/dlcm";
				    
				    data = "";
				    data +=   "dsig 0000\n";
				    data +=   "command "+ owner._orbCommand+ "\n";
				    data +=   "targets Q8ToORB\n";   
				    data +=   "username " + _user + "\n";
				    data +=   "hostname orbclienttest\n";   
				    // The sequence number increases after use, so the first command ends in _0 and
				    // the next in _1.
				    data +=   "sequence " + owner._orbNetwork + "_"+  owner._orbStation + "_orbclienttest_"+_sequence+++"\n";   
				    data +=   "ip 192.168.1.1\n";   
				    data +=   "reply dlcmd/pf/dlcmr\n";   
				    data +=   "types q8\n";   
				    data +=   "dlnames "+  owner._orbNetwork + "_"+  owner._orbStation + "\n"; 
				  
					owner.ssSend("orbm");
					owner.ssSend(1);
					owner.ssSend(-1);
					// The length includes the four 2-byte values and the terminating zero that are
					// sent below.
					owner.ssSendShort(data.length() + 1 + 8);
					owner.ssSendShort(owner._src.length());  
					// Current epoch milliseconds divided by 1000 give seconds with a fractional
					// part.
					owner.ssSend(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime()/1000.0);				
					owner.ssSend(owner._src);			
					owner.ssSendShort(0);
					owner.ssSendShort(0);
					owner.ssSendShort(3);
					owner.ssSendShort(3);
					// The size of length + 1 appends exactly one zero byte.
					owner.ssSend(data, data.length()+1);
		            owner._txState = TX_DOREAP;
					break;
				case TX_DOREAP:
					// The reap request follows every command packet and enters the reply wait.
					owner.ssSend("orbm");
					owner.ssSend(3);
					owner.ssSend(0);
					owner.ssSend(0);
					owner.ssSend(-1);
					owner.ssSend(-1);
					idleCount = 0;
		            owner._txState = TX_WAITREAP;
					break;

				case TX_WAITREAP:
					// Counts 0 to 20 each sleep 500 ms, so about 10.5 s pass before the timeout
					// returns to the command prompt.
					if (idleCount++ > 20) {
						System.out.println("** No response **");
						owner._txState = TX_ASKCMD;
					} else Misc.sleep(500L);
					break;
				}
			}
		}
		
	}

	/**
	 * Reads and prints incoming messages and advances the sender's wait states.
	 */
	private static class CltRxWorker extends Thread {
		private final Q8dlcmdTest owner;
		boolean _isRunning;
		public CltRxWorker(Q8dlcmdTest arg, String name)
		{
			super(name);
	        _isRunning = true;
	        owner = arg;
        }

		public void gracefulExit()
		{
			_isRunning = false;
		}
  		
		public void run()
		{
			while (_isRunning)
			{
				try
				{
					// After an IOException clears _ss, the next turn builds a socket from a
					// listening ServerSocket on the same port.
					if (owner._ss == null)	owner._ss = new SimpleSocket(new ServerSocket(owner._orbPort));
					
	            	// GetOrbMessage takes the same lock again, which Java's reentrant monitors
	            	// allow.
	            	synchronized (owner._ss) {
						OrbMessage m = owner.GetOrbMessage();
						if (m != null)
						{
							while (owner._rxThreadPause)  Misc.sleep(200L);	
							System.out.println(m.toString());
							// Any message, including a status that is not OK, advances a wait
							// state. Each step leaves the wait states, so a message moves at most
							// one step.
							if (owner._txState == TX_WAITOPEN)
								owner._txState = TX_SELECTDLCMR;
							if (owner._txState == TX_WAITSELECT)
								owner._txState = TX_ASKNWSTN;
							if (owner._txState == TX_WAITREAP)
								owner._txState = TX_ASKCMD;
								
						}
	            	}
				}
				catch (IOException e) { 
					// The socket is dropped and the loop pauses two seconds before rebuilding it;
					// other exceptions are only printed.
					System.out.println("OCTA4: " + e.toString());
					if (owner._ss != null) {
						if (owner._ss.isConnected()) owner._ss.disconnect();
						owner._ss = null;	 
						Misc.sleep(2000L);	
					}
				}
				catch (Exception e) { System.out.println("OCTA5: " + e.toString());	}
			}
		}
	}


	
}
