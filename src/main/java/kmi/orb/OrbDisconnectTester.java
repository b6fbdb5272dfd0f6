/*
 * Connects to an ORB server, using the host and port from the ORBHOST and ORBPORT system
 * properties, and runs a receive thread, a send thread and an exit thread against one shared
 * SimpleSocket. The send thread writes an open request and then a get request. The receive thread
 * keeps calling GetOrbMessage, which scans the stream for the "orbm" marker and a 4-byte type,
 * builds the matching message object, and prints it. All writes go through the ssSend overloads,
 * which drop data silently while the socket is absent or closed. The exit thread ends the whole
 * process after a random delay of under two minutes.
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

public class OrbDisconnectTester {

  /**
   * While this is true, the receive thread holds a decoded message and waits in 200 ms steps
   * before printing it.
   */
  boolean _rxThreadPause=false;

  CltRxWorker _rxWorker;
  CltTxWorker _txWorker;
  CltAgWorker _agWorker;
  ExitWorker _exWorker;

  /**
   * Shared by all workers: the receive thread locks it while reading, and builds a new listening
   * socket into it when it is null.
   */
  SimpleSocket _ss = null;
  int portNo = 0;
  String orbHost = "";

	// Auto-Send Parameters
  String _autoData;
  String _src;
  int _interval;

  /**
   * In the receive loop, polite mode also sets _ss to null after an I/O error so that a new socket
   * gets built.
   */
  boolean _polite=false;
    // If polite, then we close socket if we get IOExceptions...

  public static void main(String[] args) {
        UserMsg.info( "RB Disconnecter Test App" + Misc.EOL);
    // Any exception that escapes init is only logged through UserMsg.debug.
    try { (new OrbDisconnectTester()).init(); }
    catch (Exception ex) {
      UserMsg.debug(ex);
    }
  }

  public void init() {
    // The host loop runs once, because its default value is not empty.
    while (orbHost.length() == 0) {
        orbHost = System.getProperty("ORBHOST", "10.0.3.123");
    }
    while (portNo == 0) {
        String data = System.getProperty("ORBPORT", "9500");
        if (data != null) {
            portNo = Misc.atoi(data);
        }
    }
    _ss = new SimpleSocket(orbHost, portNo);
    
    if (_ss != null) {
    	
    	// RxWorker Thread
        _rxWorker = new CltRxWorker(this, "CltRThread");
        _rxWorker.start();
        
        // TxWorker Thread
        _txWorker = new CltTxWorker(this, "CltTThread");
        _txWorker.start();
        
        // Exit Thread
        _exWorker = new ExitWorker(this, "ExitWorker");
        _exWorker.start();
        
        // Gives the workers two seconds before init returns; the started threads keep the process
        // running afterwards.
        Misc.sleep(2000);
      }
      _agWorker = null;
  }  
  
  /**
   * Returns the next recognised message, or an OrbMsgStatus whose isOK() is false. It returns null
   * when there is no socket, after a reconnect attempt, at end of stream, or when reading fails,
   * so callers treat null as "try again".
   */
  private OrbMessage GetOrbMessage() {
    int state = 0;
    int cmd = 0;

    if (_ss == null) {
        Misc.sleep(2000);
        return null;
    }
    
    synchronized (_ss) {
    	
      // Reconnect if closed
      if (!_ss.isConnected()) {
        // A closed socket is torn down and reconnected after 2 s, with connect errors swallowed.
        // The call returns null even when the connect succeeds, so reading resumes on the next
        // call.
        _ss.disconnect();
        Misc.sleep(2000);
        try {
            _ss.connect();
        }
        catch (Exception ex) { }
        return null;
      }

      try {
      
	      // Magic read loop: "orbm" followed by a 4-byte message type
	      
	      while (true)
	      {
			// Reads one byte at a time; a negative result means end of stream, so the socket is
			// quit and null is returned.
			int inByte = _ss.getInputStream().read();
			if (inByte < 0) {
			    _ss.quit();
			    return null;
			}
			// States 0-3 count how much of "orbm" has matched. A byte that breaks the match sends
			// state back to 0, and that byte is not tested again as a new 'o'.
			if (state == 0 && inByte == 'o')
			    state++;
			else if (state == 1 && inByte == 'r')
			    state++;
			else if (state == 2 && inByte == 'b')
			    state++;
			else if (state == 3 && inByte == 'm') {
			    state++;
			    cmd = 0;
			}
			else if (state > 3){
			    // The four bytes after the marker build cmd most significant byte first. For
			    // example, 00 00 00 14 gives cmd 20 at state 8, which selects OrbOpenMsg.
			    cmd = (cmd << 8) + (inByte & 0xff);
			    if (++state >= 8) {
                                    // The status object is built from the socket before the type
                                    // switch, and a status that is not OK is returned in place of
                                    // the typed message.
                                    OrbMsgStatus status = new OrbMsgStatus(_ss, cmd);
                                    if (!status.isOK()) {
                                      return status;
                                    }
                                    // Types 2 and 3 both give OrbGetMsg. Any other unlisted type,
                                    // such as 1 or 13, is logged, and scanning starts again from
                                    // state 0.
                                    switch (cmd) {
                                        case 2:
                                        	return new OrbGetMsg(_ss, cmd);
                                        case 3:
                                        	return new OrbGetMsg(_ss, cmd);
                                        case 4:
                                        	return new OrbStatMsg(_ss, cmd);
                                        case 5:
                                        	return new OrbClientsMsg(_ss, cmd);
                                        case 6:
                                        	return new OrbSourcesMsg(_ss, cmd);
                                        case 7:
                                        	return new OrbSeekMsg(_ss, cmd);
                                        case 8:
                                        	return new OrbTellMsg(_ss, cmd);
                                        case 9:
                                        	return new OrbSelectMsg(_ss, cmd);
                                        case 10:
                                        	return new OrbRejectMsg(_ss, cmd);
                                        case 11:
                                        	return new OrbCloseMsg(_ss, cmd);
                                        case 12:
                                        	return new OrbAfterMsg(_ss, cmd);
                                        case 14:
                                        	return new OrbPingMsg(_ss, cmd);
                                        case 20:
                                        	return new OrbOpenMsg(_ss, cmd);
                                        case 23:
                                        	return new OrbIdMsg(_ss, cmd);
                                        case 24:
                                        	return new OrbRupMsg(_ss, cmd);
                                        case 37:
                                        	return new OrbDlIdMsg(_ss, cmd);
                                        default:
                                                UserMsg.info( "*** Unknown RBMessage: " + Misc.toHex(cmd, 8) );
                                                break;
                                    }
				    state= 0;
			    }
			}
			else
			    state = 0;
	      }
	  }
	  catch (Exception ex) 
	  { 
		  // A read or parse exception ends this call with null; the socket is quit only when
		  // _polite is set.
		  if (_polite) _ss.quit(); 
		  return null; 		
      }
   }
  } 
  
  /**
   * With no socket or a closed one, the bytes are discarded, and write errors are ignored, so
   * callers never learn whether the data went out.
   */
  protected void ssSend(byte[] b) {
      if (_ss == null)
          return;
      if (!_ss.isConnected())
          return;
	  try { _ss.getOutputStream().write(b); } catch (IOException e) {}
  }

  protected void ssSend(String s) {
    ssSend(s.getBytes());
  }

  /**
   * Sends s, then single zero bytes up to len. For example, ("dmp", 24) sends 3 bytes and then 21
   * zeros. When s has len or more characters, no padding is added, and the padding is counted in
   * characters of s.
   */
  protected void ssSend(String s, int len) {
    ssSend(s);
    byte[] bufz = new byte[1];
    bufz[0] = 0;
    for (int i = len-s.length(); i > 0; i--) ssSend(bufz);
  }

  /**
   * Encodes i into 4 bytes with ByteUtil.stuffInt; ssSendShort and the double overload do the same
   * with 2 and 8 bytes.
   */
  protected void ssSend(int i) {
    byte[] dataToSend = new byte[4];
    ByteUtil.stuffInt(i, dataToSend, 0);
    ssSend(dataToSend);
  }
    protected void ssSendShort(int i) {
            byte[] dataToSend = new byte[2];
            ByteUtil.stuff2ByteInt(i, dataToSend, 0);
            ssSend(dataToSend);
    }

  protected void ssSend(double d) {
    byte[] dataToSend = new byte[8];
    ByteUtil.stuffDouble(d, dataToSend, 0);
    ssSend(dataToSend);
  }

  /** The standard input reader, used for keyboard input. */
  protected static BufferedReader _keybReader =
    new BufferedReader(new InputStreamReader(System.in));

  /**
   * Read a line of text input from the keyboard.
   * This method blocks until a complete line is available.
   * @return the contents of the line read, not including newline.
   * If an exception occurs while reading, this method returns null.
   */
  protected static final String kbReadLine()
  {
    try {
      String line=_keybReader.readLine();
      // Flushing after the line discards any extra typed input, and it adds at least 200 ms to
      // each call.
      kbFlush();
      return (line);
    } catch (Exception ex) {
	return null;
    }
  }
    
  /**
   * Read a single character from the keyboard.
   * This method blocks until there is a character to read.
   */
  protected static final int kbReadChar()
  {
    try {
      return (_keybReader.read());
    } catch (Exception ex) {
	return (0);
    }
  }

  /**
   * Flush any pending keyboard input.
   * This method waits 200ms to allow the user to finish typing,
   * then discards any pending input.
   */
  protected static final void kbFlush()
  {
    // The 200 ms wait repeats whenever a character was drained, so input must stay quiet for one
    // full wait before the method returns.
    boolean again=true;
    while (again) {
	Misc.sleep(200);
	again=false;
	try {
  	    while (System.in.available()>0) {
		kbReadChar();
		again=true;
	    }
	} catch (IOException ex) {
	}
    }
  }

  /**
  * Class CltTxWorker - Worker sending a scripted open and get request
  */
  private static class CltTxWorker extends Thread { 

    boolean _isRunning;
    String wstr;
    private final OrbDisconnectTester outer;
    
    public CltTxWorker(OrbDisconnectTester tester, String name) {
      super(name);
      outer = tester;
      _isRunning = true;
      // Sets the shared _src, which the auto-send worker sends as its source name.
      tester._src = "SRCNAME";
    }
	
    public void gracefulExit() {
      _isRunning = false;
    }
    public void run() {
      // Sends one fixed script and then returns without checking _isRunning; the first request
      // goes out at least 2.2 s after start.
      kbFlush();
      
    	// Initialize client's ORB Open
        Misc.sleep(2000);
    	
    	// Open
    	outer.ssSend("orbm");
      	// The open request is the marker, type 20, "mbro", "dmp" padded to 24 bytes, "x" padded to
      	// 128, an int and the mode byte 'r', which makes 4+24+128+4+1 = 161 bytes after the type.
      	outer.ssSend(20);  // RBC_MSGTYPE_OPEN
      	outer.ssSend("mbro");
      	outer.ssSend("dmp", 24);
      	outer.ssSend("x", 128); 
      	outer.ssSend(1); // Filler 
      	outer.ssSend("r");  // open for read
        
        Misc.sleep(3000);
      	
    	// Get request
    	outer.ssSend("orbm");
      	// The get request is the marker, type 3 and the four ints 0, 0, -1 and -1.
      	outer.ssSend(3);
      	outer.ssSend(0);  
      	outer.ssSend(0);
      	outer.ssSend(-1);  
      	outer.ssSend(-1); 
    }
  }
    
  private static class CltRxWorker extends Thread { 

    boolean _isRunning;
    private final OrbDisconnectTester outer;

    public CltRxWorker(OrbDisconnectTester tester, String name) {
      super(name);
      outer = tester;
      _isRunning = true;
    }
	
    public void gracefulExit() {
      _isRunning = false;
    }
    
    public void run() {
      
      while (_isRunning) {
		
		try {

		  if (outer._ss == null) {
		      // With no socket, a SimpleSocket is built from a new ServerSocket on portNo rather
		      // than reconnecting to orbHost; a bind failure lands in the IOException handler.
		      outer._ss = new SimpleSocket(new ServerSocket(outer.portNo));
		  }
		  
	      // Locking _ss here and again inside GetOrbMessage works because Java monitors are
	      // reentrant; the lock stays held while the message is printed.
	      synchronized (outer._ss) {
	      	
	        OrbMessage rbm = outer.GetOrbMessage();

	        // Display message
	        
	        if (rbm != null) {
	          while (outer._rxThreadPause) { Misc.sleep(200); }
	          
	          System.out.println(rbm.toString());
	        }
	      }
	                        
		}
		catch (IOException ex) 
		{	
			// In polite mode an I/O error drops the socket and waits 2 s, and the next pass builds
			// a new one. Other exceptions are ignored, and the loop retries.
			if (outer._polite && outer._ss != null) {
              if (outer._ss.isConnected()) outer._ss.disconnect();
              outer._ss = null;
              Misc.sleep(2000);
            }
		}
		catch (Exception ex) { }
		
      }
	}
  }

  /**
  * Class CltAgWorker - Worker for Automatic Packet Generation
  */
  
  private static class CltAgWorker extends Thread { 

    boolean _isRunning;
    private final OrbDisconnectTester outer;

    public CltAgWorker(OrbDisconnectTester tester, String name) {
      super(name);
      outer = tester;
      _isRunning = true;
    }
	
    public void gracefulExit() {
      _isRunning = false;
    }
    
    /**
     * Each pass sends one type-1 packet built from _autoData and _src, sleeps _interval ms, and
     * then increments the counter used for '#' substitution.
     */
    public void run() {
      int num = 1;
      while (_isRunning) {
          String data = outer._autoData;
          String data2;
          
          // Replace all #'s with num
          while (true) {
              // Every '#' becomes the current count; for example, "pkt#-#" on pass 3 becomes
              // "pkt3-3".
              int x = data.indexOf("#");
              if (x == -1) break;
              data2 = data.substring(0, x) + "" + num;
              if (x+1 < data.length())
                data2 += data.substring(x+1);
              data = data2;
          }
          
          String src = outer._src;
          
      	// Must know message length before send...
      	  outer.ssSend("orbm");
		  outer.ssSend(1);
          outer.ssSend(-1);
          outer.ssSendShort(data.length()+1);
          outer.ssSendShort(src.length());
          // Dividing milliseconds by 1000.0 keeps the fraction, so 1500 ms since the epoch is sent
          // as 1.5.
          outer.ssSend(Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            .getTime().getTime()/1000.0);
          outer.ssSend(src);
          outer.ssSend(data, data.length()+1);
          Misc.sleep(outer._interval);
          num++;
      }
    }
  }
  
  /**
  * Class ExitWorker - Worker exiting the process after a random delay
  */
  private static class ExitWorker extends Thread { 

    private final OrbDisconnectTester outer;

    public ExitWorker(OrbDisconnectTester tester, String name) {
      super(name);
      outer = tester;
    }
	
    public void run() {
    	
    	// The cast truncates, so the delay is 0 to 119 whole seconds.
    	int kill_secs = (int)(Math.random() * 120);  // under 2 minutes
    	
      	Misc.sleep(kill_secs * 1000);
    
    	// Ends the process and closes the connection wherever the other threads happen to be.
    	System.exit(0);
    }
  }

}
