/*
 * A console client for a packet server. It connects over TCP, requests a packet stream, prints
 * decoded samples to standard output and prints latency figures to standard error. init takes the
 * host, port and options from the arguments or the keyboard, builds the SimpleSocket _ss, and
 * starts two threads that both lock on _ss. CltTxWorker steps _txState through open, seek and
 * reap, writing requests through the ssSend overloads. CltRxWorker repeatedly calls GetOrbMessage,
 * which connects, parses replies and advances _txState when the expected reply arrives.
 * _reaperTimeout and _orbSeekPoint are also shared between the two threads.
 */
package kmi.orb;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.StringTokenizer;

import kmi.tools.ByteUtil;
import kmi.tools.GenPacket;
import kmi.tools.GencPacket;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

public class OrbDataDemoApp
	{
	/**
	 * Receive loop: keeps pulling parsed messages from GetOrbMessage and echoes their text,
	 * rebuilding _ss after an IOException.
	 */
	private static class CltRxWorker extends Thread
		{
		boolean _isRunning;
		private final OrbDataDemoApp app;
		
		public CltRxWorker( OrbDataDemoApp app, String pName )
			{
			super( pName );
			this.app = app;
			_isRunning = true;
			}

		public void gracefulExit()
			{
			_isRunning = false;
			}

		public void run()
			{
			ServerSocket ss;
			while (_isRunning)
				{
				try
					{
					// _ss is only null here after the catch below cleared it; the replacement
					// wraps a ServerSocket bound to portNo on the local machine.
					if (app._ss == null)
						{
						ss = new ServerSocket( app.portNo );
						app._ss = new SimpleSocket( ss );
						}
					// Holding the _ss monitor keeps a read or reconnect in GetOrbMessage from
					// interleaving with the transmit thread's requests.
					synchronized ( app._ss )
						{
						OrbMessage m = app.GetOrbMessage();
						if (m != null)
							{
							// While _rxThreadPause is set, the parsed message is held and the flag
							// is polled every 200 ms.
							while (app._rxThreadPause)
								Misc.sleep( 200 );
							if (m.messageID() != 3)
								{
								// Multi-line message text is printed one line per "> " prefix,
								// splitting on CR and LF.
								StringTokenizer st = new StringTokenizer( m.toString(), "\r\n" );
								while (st.hasMoreTokens())
									{
									System.err.println( "> " + st.nextToken() );
									} // while st
								} // data packets are already printed
							} // if m
						else
							app._ss.wait( 10 ); // pauses without the lock, so the send thread gets it
						} // synchronized
					} // try
				catch (IOException e)
					{
					// On an IOException, such as failing to bind the ServerSocket, the socket is
					// dropped so the next pass rebuilds it after 2 s; other exceptions are ignored
					// and the loop simply retries.
					if (app._ss != null)
						{
						if (app._ss.isConnected())
							app._ss.disconnect();
						app._ss = null;
						Misc.sleep( 2000 );
						} // if server socket open.
					} // catch
				catch (Exception ignored)
					{
					}
				} // while
			} // run
		} // CltRxWorker

	/**
	 * Transmit loop: about once per second, plus any wait for the lock, it acts on app._txState,
	 * which is changed only here and in GetOrbMessage.
	 */
	private static class CltTxWorker extends Thread
		{
		boolean     _isRunning;
		/**
		 * Absolute deadline in milliseconds for the pending open or seek reply; -1 until the first
		 * request is sent.
		 */
		long        operationTimeout;
		String      wstr;
		private final OrbDataDemoApp app;
		
		public CltTxWorker( OrbDataDemoApp app, String pName )
			{
			super( pName );
			this.app = app;
			_isRunning = true;
			operationTimeout = -1;
			}

		public void gracefulExit()
			{
			_isRunning = false;
			}

		public void run()
			{
			while (_isRunning)
				{
				if (app._ss != null && app._ss.isConnected())
					{
					synchronized ( app._ss )
						{
						// Rechecked under the lock because the receive thread may have
						// disconnected between the outer test and acquiring the monitor.
						if (app._ss.isConnected())
							{
							switch (app._txState)
								{
								// Open request: header, int 20, "mbro", "me" and "cmd" zero-padded
								// to 24 and 128 bytes, int 1, then "r".
								case TX_OPEN:
									app.ssSend( "orbm" );
									app.ssSend( 20 );
									app.ssSend( "mbro" );
									app.ssSend( "me", 24 ); // originator ID.
									app.ssSend( "cmd", 128 ); // originator location.
									app.ssSend( 1 );
									app.ssSend( "r" );
									// GetOrbMessage moves TX_WAIT_OPEN to TX_SEEK when a message
									// with ID 20 arrives; with no reply within 30 s, the wait case
									// below disconnects and starts over at TX_OPEN.
									operationTimeout = System.currentTimeMillis() + 30000;
									app._txState = TX_WAIT_OPEN;
									break;
								case TX_WAIT_OPEN:
								case TX_WAIT_SEEK:
									if (System.currentTimeMillis() > operationTimeout)
										{
										app._ss.disconnect();
										app._txState = TX_OPEN;
										}
									break;
								// A message with ID 7 moves TX_WAIT_SEEK to TX_REAP; a non-OK
								// status while waiting resets _orbSeekPoint to ORBNEWEST and
								// returns here to resend.
								case TX_SEEK:
									app.ssSend( "orbm" );
									app.ssSend( 7 );
									app.ssSend( app._orbSeekPoint );
									operationTimeout = System.currentTimeMillis() + 30000;
									app._txState = TX_WAIT_SEEK;
									break;
								// After this request nothing else is sent; data then arrives as ID
								// 3 messages, each of which zeroes _reaperTimeout in
								// GetOrbMessage.
								case TX_REAP:
									System.err.println( "* Start reaping..." );
									app.ssSend( "orbm" );
									app.ssSend( 3 );
									app.ssSend( 0 );
									app.ssSend( 0 );
									app.ssSend( -1 );
									app.ssSend( -1 );
									app._txState = TX_REAPING;
									app._reaperTimeout = 0;
									break;
								}
							}
						// _reaperTimeout counts passes without data. With REAPER_TIMEOUT 60 the
						// old values 0 to 60 pass, and the 62nd pass, roughly 62 s after the last
						// ID 3 message, disconnects and restarts at TX_OPEN.
						if (app._txState == TX_REAPING)
							{
							if (app._reaperTimeout++ > app.REAPER_TIMEOUT)
								{
								if (app._orbSeekPoint < 0)
									app._ss.disconnect();
								else
									app._ss.disconnect();
								app._txState = TX_OPEN;
								app._reaperTimeout = 0;
								}
							}
						} // synchronized
					Misc.sleep( 1000 );
					} // isConnected
				else
					Misc.sleep( 1000 );
				} // while
			} // run
		} // CltTxWorker

	public static void main( String[] args )
		{
		System.err.println( "* RB Data Demo App v1.2" );
		
		try {
			new OrbDataDemoApp().init( args );
		} catch (Exception e) {
			System.err.println( "* " + e.toString() );
		}
		}

	/**
	 * While true, the receive thread holds each parsed message before echoing it.
	 */
	boolean _rxThreadPause = false;
	CltRxWorker _rxWorker;
	CltTxWorker _txWorker;
	SimpleSocket _ss = null;
	/**
	 * Zero means no port was given, so init prompts for one.
	 */
	int portNo = 0;
	String orbHost = "";
	boolean reportLatency = false;
	boolean reportRawLatency = false;
	/**
	 * Minimum gap in milliseconds between raw-latency reports.
	 */
	long howOften = 0;
	/**
	 * Earliest time, in milliseconds, at which the next raw-latency report may print.
	 */
	long lastReport = 0;
	/**
	 * When not null, raw-latency reports only cover sources starting with this prefix.
	 */
	String selection = null;

	// -----------------------------------------------------------------
	// transmitter constants
	private static final int TX_OPEN = 0;
	private static final int TX_WAIT_OPEN = 1;
	private static final int TX_SEEK = 3;
	private static final int TX_WAIT_SEEK = 4;
	private static final int TX_REAP = 5;
	private static final int TX_REAPING = 6;
	private int _txState = TX_OPEN;
	/**
	 * Number of transmit-loop passes allowed without data while reaping; init sets it to half of
	 * args[2].
	 */
	private int REAPER_TIMEOUT = 60;

	// -----------------------------------------------------------------
	// transmitter state/timer variables.
	int _reaperTimeout = 0;
	/**
	 * Seek target for the next TX_SEEK. Each GENC or GEN packet sets it to that packet's ID, so
	 * after a reconnect the stream resumes from the last packet seen.
	 */
	int _orbSeekPoint = OrbThread.ORBNEWEST;
	
	/**
	 * Arguments in order: host, port, reaper timeout, latency mode "L" or "R", report gap and
	 * source prefix.
	 */
	public void init( String[] args )
		{
		if (args.length > 0)
			{
			orbHost = args[0];
			if (args.length > 1)
				portNo = Misc.atoi( args[1] );
			if (args.length > 2)
				REAPER_TIMEOUT = Misc.atoi( args[2] ) / 2;
			if (args.length > 3)
				{
				if (args[3].equalsIgnoreCase( "L" ))
					reportLatency = true;
				if (args[3].equalsIgnoreCase( "R" ))
					reportRawLatency = true;
				}
			if (args.length > 4)
				{
				howOften = Misc.atol( args[4] );
				}
			if (args.length > 5)
				{
				selection = args[5];
				}
			}
		while (orbHost.length() == 0)
			{
			System.err.print( "Host: " );
			orbHost = kbReadLine();
			}
		// An entry that Misc.atoi turns into 0 falls back to 9500; a null read keeps prompting.
		while (portNo == 0)
			{
			System.err.print( "Port (9500): " );
			String s = kbReadLine();
			if (s != null)
				{
				portNo = Misc.atoi( s );
				if (portNo == 0)
					portNo = 9500;
				}
			}
		// The connection itself is opened by GetOrbMessage when isConnected reports false.
		_ss = new SimpleSocket( orbHost, portNo );
		if (_ss != null)
			{
			_txState = TX_OPEN;
			_rxWorker = new CltRxWorker( this, "CltRThread" );
			_rxWorker.start();
			_txWorker = new CltTxWorker( this, "CltTThread" );
			_txWorker.start();
			// init returns after 2 s; the two worker threads keep the process running.
			Misc.sleep( 2000 );
			} // if ss
		} // init

	/**
	 * Reads a bits-wide field, most significant bit first, starting at bit "from" (7 is the top
	 * bit) of the byte at the stream position, and ORs it into d[p]. It returns the bit where the
	 * next field starts; 7 means the current byte was consumed.
	 */
	int bitunpackGENC( int[] d, int p, DataInputStream f, int from, int bits ) throws IOException
		{
		// p    - position in array
		// f    - input stream
		// from - where to start reading
		// bits - how many bits to read
		int l = 0, i = 0, mask = 0;
		int ret = 0;
		int bi = from - bits + 1; // right shift; negative when the word spills into the next byte
		int m1;
		
		if (bi < 0)
			{
			/* The word continues onto the next byte. */
			m1 = from + 1;
			// Example: from 2 and bits 5 give bi -2 and m1 3, so the low 3 bits of this byte land
			// in bits 4 to 2. The recursive call then takes 2 bits from the top of the next byte
			// and returns 5.
			mask = ((1 << m1) - 1) << -bi;
			l = f.readUnsignedByte();
			d[p] = d[p] | ((l << -bi) & mask);
			ret = bitunpackGENC( d, p, f, 7, bits - m1 );
			}
		else
			{
			/* The word is entirely contained in this byte. */
			mask = (1 << bits) - 1;
			// A field ending exactly at bit 0 consumes the byte, so the next field starts at bit 7
			// of the following byte.
			if (bi == 0)
				{
				d[p] = d[p] | (f.readUnsignedByte() & mask);
				ret = 7;
				}
			else
				{
				// The byte is only peeked with mark and reset, so it stays current for the next
				// field.
				f.mark( 1 );
				i = f.readUnsignedByte();
				d[p] = d[p] | ((i >> bi) & mask);
				f.reset();
				ret = from - bits;
				}
			}
		return ret;
		} // bitunpackGENC()
		
	//////////////////////////////////////////////////////

	int uncompressMGENC( int[] data, DataInputStream f, int olen ) throws IOException
		{
		// Decodes groups of bit-packed values into data and returns the number of samples in
		// completed groups. A group is an int count npack and a byte n, followed by blocks that
		// each hold a width byte and up to n values.
		int i, n, npack, bits;
		int bi, p = 0, t0, base;
		
		// stream position (as bytes remaining) where the compressed block ends
		base = f.available() - olen;
		npack = f.readInt();
		n = f.readUnsignedByte();
		p = 0;
		t0 = 0;
		
		while (f.available() - base > 0)
			{
			// The width byte stores the width minus one, so 0 means 1-bit values.
			bits = f.readUnsignedByte() + 1;
			bi = 7;
			for (i = 0; (i < n); i++)
				{
				data[p] = 0;
				bi = bitunpackGENC( data, p, f, bi, bits );
				// sign-extend the unpacked value
				data[ p ]= (( data[p] << (32 - bits)) >> (32 - bits));
				p++;
				if (p >= (t0 + npack)) break;
				}
			// A block that ends partway through a byte skips the rest of that byte, so the next
			// width byte is byte-aligned.
			if (bi != 7) f.skip( 1 );
			// Once npack values are written, the next group's header is read, unless olen bytes
			// are already used up.
			if (p >= (t0 + npack))
				{
				t0 = t0 + npack;
				if (f.available() - base < 1) return (t0);
				npack = f.readInt();
				n = f.readUnsignedByte();
				}
			}
			return (t0);
		}
	// uncompressMGENC


	private OrbMessage GetOrbMessage()
		{
		// Returns the next parsed message, or null when nothing complete is available or the
		// connection was reset; the caller retries.
		int d, messageID, state = 0;
		
		if (_ss == null)
			{
			Misc.sleep( 2000 );
			return null;
			}
		synchronized ( _ss )
			{
			// When not connected, the method reconnects, waiting 2 s before the attempt, and
			// returns null; reading starts on a later call.
			if (!_ss.isConnected())
				{
				System.err.println( "* Connecting..." );
				_ss.disconnect();
				Misc.sleep( 2000 );
				try
					{
					_ss.connect();
					}
				catch (Exception ignored)
					{
					}
				return null;
				}
			try
				{
				// At least 9 bytes must be buffered before parsing, one more than the 4-byte
				// header plus the 4-byte ID.
				if (_ss.getInputStream().available() <= 8)
					return null;
				}
			catch (IOException ignored)
				{
				return null;
				}
			messageID = 0;
			try {
				while (true) {
					d = _ss.getInputStream().read(); // IOExpt/Exception
					// End of stream closes the socket; the next call then reconnects.
					if (d < 0)
					{
						_ss.quit();
						return null;
					}
					// scan for the "orbm" header, then a 4-byte message type
					switch (state)
					{
					case 0:
						if (d == 'o')
							state++;
						else
							state = 0;
						break;
					case 1:
						if (d == 'r')
							state++;
						else
							state = 0;
						break;
					case 2:
						if (d == 'b')
							state++;
						else
							state = 0;
						break;
					case 3:
						if (d == 'm')
							{
							state++;
							messageID = 0;
							}
						else
							state = 0;
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						// The ID is built big-endian: bytes 00 00 00 03 give 3. Once state reaches
						// 8, execution falls through into case 8.
						messageID = (messageID << 8) + (d & 0xff);
						state++;
						if (state < 8)
							break;
					case 8:
						// The status is read right after the ID; a non-OK status is returned as
						// the message itself.
						OrbMsgStatus msgStatus = new OrbMsgStatus( _ss, messageID );
						if (!msgStatus.isOK())
							{
							if (_txState == TX_WAIT_SEEK)
								{
								System.err.println( "*** Invalid SEEK specified, reverting to latest data" );
								_orbSeekPoint = OrbThread.ORBNEWEST;
								_txState = TX_SEEK;
								return null;
								} // if invalid seek
							return msgStatus;
							}
						switch (messageID)
							{
							case 23:
								return new OrbIdMsg( _ss, messageID );
							case 8:
								return new OrbTellMsg( _ss, messageID );
							case 4:
								return new OrbStatMsg( _ss, messageID );
							case 12:
								return new OrbAfterMsg( _ss, messageID );
							case 11:
								return new OrbCloseMsg( _ss, messageID );
							case 24:
								return new OrbRupMsg( _ss, messageID );
							case 3:
								{
								OrbGetMsg orbgetmsg = null;
								// Any data message proves the stream is alive, which resets the
								// reaping count.
								_reaperTimeout = 0;
								orbgetmsg = new OrbGetMsg( _ss, messageID );
								if (orbgetmsg != null)
									{
									StringBuffer mb = new StringBuffer();

									// /MGENC handler
									if (orbgetmsg.packetSource().toUpperCase().indexOf( "/MGENC" ) > 0)
										{
										byte data[] = orbgetmsg.packetData();
										String s;
										int k, i;
										// Layout: sub-packet count at offset 2, then sub-packets
										// from offset 4, each with a location code at +20, sample
										// count at +50, rate at +52 and samples from +64.
										int NPackets = ByteUtil.toInt2( data, 2 );
										int buffOffset = 4;
										for (i = 0; i < NPackets; i++)
											{
											int NLocOff = buffOffset + 20;
											s = "";
											// Takes up to 3 location bytes. The index only
											// advances on a non-zero byte, so the first zero ends
											// the name.
											for (k = 0; k < 3; k++)
												{
												if (data[NLocOff] != 0)
													s = s + (char) data[NLocOff++];
												}
											int NSamp = ByteUtil.toInt2( data, buffOffset + 50 );
											float NRate = ByteUtil.toFloat4( data, buffOffset + 52 );
											int nlen = 0;
											int realLen = 0;
											// Five or more samples are compressed: the length is
											// at +64 and the data at +66. Fewer samples are raw
											// 4-byte ints at +64.
											if (NSamp >= 5)
												{
												nlen = ByteUtil.toInt2( data, buffOffset + 64 );
												realLen = nlen;
												}
											else
												nlen = 2 + (NSamp * 4);

											int samples[];
											if (NSamp >= 5)
												{
												byte[] tmp = new byte[realLen];
												for (k = 0; k < realLen; k++)
													tmp[k] = data[buffOffset + 66 + k];

												// every sample takes at least one bit of the compressed block
												int sampleCount = ByteUtil.toInt4( data, buffOffset + 66 );
												// sampleCount comes from the same four bytes
												// uncompressMGENC reads as its first group count.
												// The long arithmetic keeps realLen * 8 from
												// overflowing, and the thrown exception ends in the
												// outer catch, which closes the socket.
												if (sampleCount < 0 || (long) sampleCount > (long) realLen * 8)
													throw new IOException( "Invalid MGENC sample count: " + sampleCount );
												samples = new int[sampleCount];
												// The decoded values are differences; the running
												// sum turns, for example, 10, 2, -1 into 10, 12, 11.
												uncompressMGENC( samples, new DataInputStream( new ByteArrayInputStream( tmp ) ),
														realLen );

												// undo differentials
												for (k = 1; k < NSamp; k++)
													samples[k] += samples[k - 1];
												}
											else
												{
												samples = new int[NSamp];

												for (k = 0; k < samples.length; k++)
													samples[k] = ByteUtil.toInt4( data, buffOffset + 64 + k * 4 );
												}
											boolean last = false;
											if (i == NPackets - 1)
												last = true;
											// Output line: source, "/", location, packet time
											// scaled by 1000 to match System.currentTimeMillis,
											// then the samples.
											mb.append( orbgetmsg.packetSource() + "/" + s + " " + (long)(orbgetmsg.packetTime() * 1E3) );
											for (k = 0; k < samples.length; k++)
												mb.append( " " + samples[k] );
											// Report of all the data
											if (!reportRawLatency)
												System.out.println( mb.toString() );
											if ( !last )
												mb = new StringBuffer();
											if (reportLatency && last)
												{
												long rate=(long)NRate;
												if (NRate >= 1)
													{
													// Half the packet's duration in milliseconds: 100
													// samples at rate 50 give 1000 * 100 / 50 / 2 =
													// 1000. Rates below 1 would truncate to 0, which is
													// why the guard skips them.
													long groupDelay = (1000L * samples.length/(rate))/2;
													long packetTime = (long)(orbgetmsg.packetTime() * 1E3);
													System.err.println( "* Latency: " + (System.currentTimeMillis() - packetTime 
															- groupDelay) + "ms" );
													}
												}
											// For raw sub-packets nlen is 2 + 4 * NSamp; for
											// example, NSamp 3 gives 14, so the next sub-packet
											// starts 80 bytes on.
											buffOffset += nlen + 66;
											} // For each NPackets
										return orbgetmsg;
										} // if MGENC

									// /GENC handler
									if (orbgetmsg.packetSource().toUpperCase().indexOf( "/GENC" ) > 0)
										{
										// This test must come before the "/GEN" test, since every
										// "/GENC" source also contains "/GEN".
										mb.append( orbgetmsg.packetSource() + " " + (long)(orbgetmsg.packetTime() * 1E3) );
										mb.append( " " + orbgetmsg.packetID() );
										_orbSeekPoint = orbgetmsg.packetID();
										GencPacket genc = new GencPacket( orbgetmsg.packetData() );
										for (int j = 0; j < genc.getSamples().length; j++)
											mb.append( " " + genc.getSamples()[j] );
										
										// Report of the first sample
										if (!reportRawLatency)
											System.out.println( mb.toString() );
										
										if (reportLatency)
											{
											long rate=(long)genc.getSampleRate();
											if (rate >= 1)
												{
												long groupDelay = (1000L * genc.getSamples().length/rate)/2;
												long packetTime = (long)(orbgetmsg.packetTime() * 1E3);
												System.err.println( "* Latency: " + (System.currentTimeMillis() - packetTime
												        - groupDelay) + "ms" );
												}
											}
										if ( reportRawLatency )
											{
											// Throttling: with howOften 5000, each printed report
											// pushes the next one at least 5 s later.
											if ( System.currentTimeMillis() > lastReport ) {
												if ( selection == null || 
														( selection != null &&
															orbgetmsg.packetSource().startsWith( selection ) ) ) {
	
													long packetTime = (long)(orbgetmsg.packetTime() * 1E3);
													System.err.println( orbgetmsg.packetSource() + " " +
															(System.currentTimeMillis() - packetTime ) );
													lastReport = System.currentTimeMillis() + howOften;
												}

											}
										}
										return orbgetmsg;
										} // if GENC

									// /GEN handler
									if (orbgetmsg.packetSource().toUpperCase().indexOf( "/GEN" ) > 0)
										{
										// Same as the GENC branch, but decoded with GenPacket and
										// without latency reporting.
										mb.append( orbgetmsg.packetSource() + " " + (long)(orbgetmsg.packetTime() * 1E3) );
										mb.append( " " + orbgetmsg.packetID() );
										_orbSeekPoint = orbgetmsg.packetID();
										GenPacket gen = new GenPacket( orbgetmsg.packetData() );
										for (int j = 0; j < gen.getSamples().length; j++)
											mb.append( " " + gen.getSamples()[j] );
										
										// Report of the first sample
										if (!reportRawLatency)
											System.out.println( mb.toString() );
										}
										return orbgetmsg;
									}
								return orbgetmsg;
								}
							case 2:
								return new OrbGetMsg( _ss, messageID );
							case 20:
								{
								OrbOpenMsg openMsg = new OrbOpenMsg( _ss, messageID );
								// The open reply moves the transmit thread on to seeking only
								// while it is waiting for this reply.
								if (_txState == TX_WAIT_OPEN)
									_txState = TX_SEEK;
								return openMsg;
								}
							case 14:
								return new OrbPingMsg( _ss, messageID );
							case 7:
								if (_txState == TX_WAIT_SEEK)
									_txState = TX_REAP;
								return new OrbSeekMsg( _ss, messageID );
							case 9:
								return new OrbSelectMsg( _ss, messageID );
							case 10:
								return new OrbRejectMsg( _ss, messageID );
							case 5:
								return new OrbClientsMsg( _ss, messageID );
							case 6:
								return new OrbSourcesMsg( _ss, messageID );
							default:
								System.err.println( "*** Unknown RBMessage: " + Misc.toHex( messageID, 8 ) );
								// Unknown IDs reset the scanner so parsing resumes at the next
								// "orbm" header in the stream.
								state = 0;
							} // switch
						break; // case 8
					}
				}
			}
			catch (Exception e)
				{
				// Any parse or read failure closes the socket and returns null; the next call
				// reconnects.
				_ss.quit();
				return null;
				}
			} // synchronized
		} // GetOrbMessage

	
	// -----------------------------------------------------------------
	// simplesocket wrappers.
	protected void ssSend( byte[] bytes )
		{
		// Writes are dropped silently when the socket is down or the write fails; the transmit
		// thread's reply timeouts then restart the exchange.
		if (_ss != null)
			if (_ss.isConnected())
				try
					{
					_ss.getOutputStream().write( bytes );
					}
				catch (IOException ignored)
					{
					}
		}

	// -----------------------------------------------------------------
	protected void ssSend( String s )
		{
		// Encodes with the platform default charset.
		byte[] b = s.getBytes();
		ssSend( b );
		}

	// -----------------------------------------------------------------
	protected void ssSend( String s, int len )
		{
		ssSend( s );
		byte[] zero = new byte[1];
		zero[0] = 0;

		// Pads with zero bytes up to len, counting s.length() characters; a string longer than len
		// is sent whole with no padding.
		for (int rem = len - s.length(), i = 0; i < rem; i++)
			ssSend( zero );
		}

	// -----------------------------------------------------------------
	protected void ssSend( int i )
		{
		byte[] b = new byte[4];
		// Four bytes, laid out by ByteUtil.stuffInt.
		ByteUtil.stuffInt( i, b, 0 );
		ssSend( b );
		}

	// -----------------------------------------------------------------
	protected void ssSendShort( int i )
		{
		byte[] b = new byte[2];
		// Two bytes, laid out by ByteUtil.stuff2ByteInt.
		ByteUtil.stuff2ByteInt( i, b, 0 );
		ssSend( b );
		}

	// -----------------------------------------------------------------
	protected void ssSend( double d )
		{
		byte[] b = new byte[8];
		// Eight bytes, laid out by ByteUtil.stuffDouble.
		ByteUtil.stuffDouble( d, b, 0 );
		ssSend( b );
		}

	// -----------------------------------------------------------------
	// keyboard stream management.
	protected static BufferedReader _keybReader = new BufferedReader( new InputStreamReader( System.in ) );

	// -----------------------------------------------------------------
	protected static final String kbReadLine()
		{
		try
			{
			// readLine returns null at end of input. kbFlush then discards anything typed ahead,
			// so the next prompt starts fresh.
			String s = _keybReader.readLine();
			kbFlush();
			return s;
			}
		catch (Exception ignored)
			{
			}
		return null;
		}

	// -----------------------------------------------------------------
	protected static final int kbReadChar()
		{
		try
			{
			return _keybReader.read();
			}
		catch (Exception ignored)
			{
			}
		return 0;
		}

	// -----------------------------------------------------------------
	protected static final void kbFlush()
		{
		// Keeps draining System.in in 200 ms rounds until one whole round finds no bytes waiting.
		boolean morejunk = true;

		while (morejunk)
			{
			Misc.sleep( 200 );
			morejunk = false;
			try
				{
				while (System.in.available() > 0)
					{
					kbReadChar();
					morejunk = true;
					}
				}
			catch (IOException ignored)
				{
				}
			}
		}
	}
