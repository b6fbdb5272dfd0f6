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

//
// OrbConnectionHammer	Test app that connects to an Orb server, sends a few
//			requests and exits after a random delay.
//
public class OrbConnectionHammer
{
 boolean _rxThreadPause = false;
 CltRxWorker _rxWorker;
 CltTxWorker _txWorker;
 CltAgWorker _agWorker;
 ExitWorker _exWorker;

 SimpleSocket _ss = null;
 int portNo = 0;
 String orbHost = "";
 String _autoData;
 String _src;
 int _interval;

 volatile boolean _openDone = false;
 volatile boolean _after1Done = false;
 volatile boolean _after2Done = false;
 volatile boolean _seekDone = false;

 protected static BufferedReader _keybReader = new BufferedReader(new InputStreamReader(System.in));

 static boolean _poundIt = false;
 boolean _polite = false;

 //
 // main() - create "this" and start it
 //
 public static void main(String[] argv)
 {
  UserMsg.info("RB Connection Hammer Test App" + Misc.EOL);
  if(argv.length > 0) {
    if(argv[0].equalsIgnoreCase("BAM")) {
      _poundIt = true;
    }
  }
  try {
    OrbConnectionHammer hammer = new OrbConnectionHammer();
    hammer.init();
  } catch (Exception e) {
    UserMsg.debug(e);
  }
 }

 //
 // init() - create connection to Orb process and start the worker threads
 //
 public void init()
 {
  while(orbHost.length() == 0) {
    orbHost = System.getProperty("ORBHOST", "10.0.3.159");
  }

  while(portNo == 0) {
    String portText = System.getProperty("ORBPORT", "9500");
    if(portText != null) {
      portNo = Misc.atoi(portText);
    }
  }

  _ss = new SimpleSocket(orbHost, portNo);

  if(_ss != null) {
    System.out.println("Connection made");
    /*
     * Start the input thread to read the orb msg's...
     */
    _rxWorker = new CltRxWorker(this, "CltRThread");
    _rxWorker.start();

    /*
     * Start the transmit thread...
     */
    _txWorker = new CltTxWorker(this, "CltTThread");
    _txWorker.start();

    /*
     * Start the exit worker thread...
     */
    _exWorker = new ExitWorker(this, "ExitWorker");
    _exWorker.start();
    Misc.sleep(2000);
  }
  _agWorker = null;
 }

 /*
 * Routine: GetOrbMessage
 *
 * Construct an OrbMessage object from the KSRB Server.  This should create
 * the correct message depending on what was pulled off the inputStream.
 * If an OrbMessage cannot be created, return a null.
 * @return OrbMessage
 */
 private OrbMessage GetOrbMessage()
 {
  int msgId=0;
  int state;
  int c;
//
/*
 * Loop picking up the four initial, static chars of our message header...
 */
  if(_ss == null) {
    Misc.sleep(2000);
    return(null);
  }

  synchronized(_ss) {
    if(! _ss.isConnected()) {
      // Close up, wait and try to reconnect
      _ss.disconnect();
      Misc.sleep(2000);
      try {
        _ss.connect();
      } catch(Exception ee) {
        // Ignore error now.
      }
      return(null);
    }

/*
 * This is the header sync code:  listen for "orbm" from the server, if found
 * create the service object and pass it in...  otherwise loop in this and do
 * it again and again until another event occurs (client exit).
 */
    state = 0;
    try {
      while(true) {
        c = _ss.getInputStream().read();
        if(c < 0) {		// Exit on EOF/disconnect
          _ss.quit();
          return(null);
        }
/*
 * State machine here just waits for the message header, and the message type
 * (4 bytes), using a simple counting state machine.
 */
        switch (state) {
          case 0:	
            if(c == 'o') {
              state = 1;
            } else {
              state = 0;
            }
            break;
          case 1:	
            if(c == 'r') {
              state = 2;
            } else {
	      state = 0;	// reload state
            }
            break;
          case 2:	
            if(c == 'b') {
              state = 3;
            } else {
	      state = 0;	// reload state
            }
	    break;
          case 3:	
            if(c == 'm') {
              state = 4;
	      msgId = 0;
            } else {
	      state = 0;	// reload state
            }
	    break;
          case 4:		// byte 0
          case 5:		// byte 1
          case 6:		// byte 2
          case 7:		// byte 3
            msgId = (msgId << 8) + (0xff & c);	// this is the orbmsg code
	    state++;
            if(state < 8) break;			// get more if not full
            //!!!! Fall through to 8 !!!! - done, found both.

          case 8:
/*
 * Create the concrete class to handle this message type.
 *
 * First thing all these do is read in a standard status message...
 */
            OrbMsgStatus msgStatus;
	    msgStatus = new OrbMsgStatus(_ss, msgId);
	    if(msgStatus.isOK() == false) {
	      return(msgStatus);	// Distinct detail logged in msgStatus
	    }
/*
 * To avoid returning an aborted msgStatus (non OK), drive the creation of the 
 * real message via the message type.
 */
            switch(msgId) {
              case 2:	
                return(new OrbGetMsg(_ss, msgId));
              case 3:	
                return(new OrbGetMsg(_ss, msgId));
              case 4:	
                return(new OrbStatMsg(_ss, msgId));
              case 5:	
                return(new OrbClientsMsg(_ss, msgId));
              case 6:
                return(new OrbSourcesMsg(_ss, msgId));
              case 7:	
                return(new OrbSeekMsg(_ss, msgId));
              case 8:	
                return(new OrbTellMsg(_ss, msgId));
              case 9:	
                return(new OrbSelectMsg(_ss, msgId));
              case 10:	
                return(new OrbRejectMsg(_ss, msgId));
              case 11:
                return(new OrbCloseMsg(_ss, msgId));
              case 12:	
                return(new OrbAfterMsg(_ss, msgId));
              case 14:
                return(new OrbPingMsg(_ss, msgId));
              case 20:	
                return(new OrbOpenMsg(_ss, msgId));
              case 23:
                return(new OrbIdMsg(_ss, msgId));
              case 24:	
                return(new OrbRupMsg(_ss, msgId));
	      case 37:	
	        return(new OrbDlIdMsg(_ss, msgId));
              default:
	        UserMsg.info("*** Unknown RBMessage: " + Misc.toHex(msgId,8));
                state = 0;
	        break;		// Bad header in stream - just loop back for next one
            }

          default:
            continue;
        }
      }
    } catch (Exception e) {
      if(_polite) _ss.quit();
      return(null);
    }
  }
 }

 /**
  * Sends a byte array to the server using the client
  * socket currently defined in _ss.
  * @param b Array of byte data to send.
  */
 protected void ssSend(byte b[])
 {
  if(!(_ss == null) && _ss.isConnected()) {
    try {
      _ss.getOutputStream().write(b);
    } catch (IOException e) {
    }
  }
 }

 /**
  * Sends a string to the server using the client socket
  * defined in _ss.
  * @param s String to send.
  */
 protected void ssSend(String s)
 {
  ssSend(s.getBytes());
 }

 protected void ssSend(String s, int size)
 {
  ssSend(s);
  byte xb[] = new byte[1];
  xb[0] = 0;
  int pad = size - s.length();
  for(int i=0; i<pad; i++) {
    ssSend(xb);
  }
 }

/**
 * Write out one 4 byte integer to the server using the
 * client socket defined in _ss.
 * @param i int to write to the server.
 */
 protected void ssSend(int i)
 {
  byte t[] = new byte[4];
  ByteUtil.stuffInt(i, t, 0);
  ssSend(t);
 }

/**
 * Write out one 2 byte integer to the server using the
 * client socket defined in _ss.
 * @param i int to write to the server.
 */
 protected void ssSendShort(int i)
 {
  byte t[] = new byte[2];
  ByteUtil.stuff2ByteInt(i, t, 0);
  ssSend(t);
 }

/**
 * Write out one 8 byte double to the server using the
 * client socket defined in _ss.
 * @param d double to write to the server.
 */
 protected void ssSend(double d)
 {
  byte t[] = new byte[8];
  ByteUtil.stuffDouble(d, t, 0);
  ssSend(t);
 }

 //
 // kbReadLine(), kbReadChar() -	abstract keyboard read
 //
 protected final static String kbReadLine()
 {
  try {
    String s = _keybReader.readLine();
    kbFlush();
    return s;
  } catch (Exception e) {
    return(null);		// End of file, interrupted, whatever
  }
 }

 protected final static int kbReadChar()
 {
  try {
    return(_keybReader.read());
  } catch (Exception e) {
    return(0);		// End of file, interrupted, whatever
  }
 }

 //
 // kbFlush() - Flush the keyboard
 //
 protected final static void kbFlush()
 {
  boolean reflush = true;
  while(reflush) {
    Misc.sleep(200);
    reflush = false;
    try {
      while(System.in.available() > 0) {
        kbReadChar();
	reflush = true;
      }
    } catch (IOException e) {
    }
  }
 }

//////////////////////////////////////
// CltTxWorker() -	Transmit thread handler
//////////////////////////////////////
 private static class CltTxWorker extends Thread {
  boolean _isRunning;
  String wstr;
  private final OrbConnectionHammer outer;

  public CltTxWorker(OrbConnectionHammer o, String s)
  {
   super(s);
   outer = o;			// this
   _isRunning = true;
   outer._src = "SRCNAME";
  }

  public void gracefulExit()
  {
   _isRunning = false;		// Tell this thread to gracefully exit
  }

  public void run()
  {
//
// Flush pending keyboard input before starting.
//
   OrbConnectionHammer.kbFlush();
   if(OrbConnectionHammer._poundIt) {
     Misc.sleep(2000);		// 2 sec more...
     System.exit(0);
   }
   Misc.sleep(2000);
//
// Send OPEN
//   
   System.out.println("Send open");

   outer.ssSend("orbm");
   outer.ssSend(20);
   outer.ssSend("mbro");
   outer.ssSend("dmp", 24);
   outer.ssSend("x", 128);
   outer.ssSend(1);
   outer.ssSend("r");
   while(!outer._openDone) Misc.sleep(100);
//
// send AFTER
//
   System.out.println("Send after 1");
   outer.ssSend("orbm");
   outer.ssSend(12);
   outer.ssSend(0.);
   while(!outer._after1Done) Misc.sleep(100);
   System.out.println("Send after 2");
   outer.ssSend("orbm");
   outer.ssSend(12);
   outer.ssSend((System.currentTimeMillis() - 30000)/1000.);
   while(!outer._after2Done) Misc.sleep(100);
//
// REAP
//
   System.out.println("Send reap");
   outer.ssSend("orbm");
   outer.ssSend(3);
   outer.ssSend(0);
   outer.ssSend(0);
   outer.ssSend(-1);
   outer.ssSend(-1);
 }
}

//////////////////////////////////////
// CltRxWorker() -	Receive thread handler
//////////////////////////////////////
 private static class CltRxWorker extends Thread {
  boolean _isRunning;
  private final OrbConnectionHammer outer;

  public CltRxWorker(OrbConnectionHammer o, String s)
  {
   super(s);
   outer = o;			// this
   _isRunning = true;
  }

  public void gracefulExit()
  {
   _isRunning = false;		// Tell this thread to gracefully exit
  }

  public void run()
  {
   OrbMessage msg;
//
// Loop until told to stop
//
   while(_isRunning) {
     try {
       if(outer._ss == null) {
         outer._ss = new SimpleSocket(new ServerSocket(outer.portNo));
       }
       synchronized(outer._ss) {

        msg = outer.GetOrbMessage();

/*
 * Track the replies to the requests sent by the transmit thread.
 */
	 if(msg != null) {
           switch(msg.messageID()) {
            case 7:
              outer._seekDone = true;
              break;
            case 12:
              if(!outer._after1Done) {
                outer._after1Done = true;
              } else {
                outer._after2Done = true;
              }
              break;
            case 20:
              outer._openDone = true;
              break;
            default:
	      break;
           }
           while(outer._rxThreadPause) Misc.sleep(200);				// when user is interacting
           System.out.println(msg.toString()); // Print output
         }
       }
     } catch(IOException e) {
       if(outer._polite) {
         if(outer._ss != null) {
           if(outer._ss.isConnected()) {
             outer._ss.disconnect();
	   }
	   outer._ss = null;
           Misc.sleep(2000) ;			// Wait for server to call
         }
       }
     }catch (Exception e3) {	// Any other exception is ignored
     }
   }
  }
 }

//
//////////////////////////////////////
// CltAgWorker() -	Generate source
//////////////////////////////////////
//
//	Not currently launched.
//
 private static class CltAgWorker extends Thread {
  boolean _isRunning;
  private final OrbConnectionHammer outer;

  public CltAgWorker(OrbConnectionHammer o, String s)
  {
   super(s);
   outer = o;			// this
   _isRunning = true;
  }

  public void gracefulExit()
  {
   _isRunning = false;		// Tell this thread to gracefully exit
  }

  public void run()
  {
   int seqno = 1;
   String x = "#";

   while(_isRunning) {
     String autoDataCopy = outer._autoData;
     do {
       int off = autoDataCopy.indexOf(x);
       if(off == -1) {
         outer.ssSend("orbm");
         outer.ssSend(1);
         outer.ssSend(-1);			// no tag data
         outer.ssSendShort(autoDataCopy.length() + 1);	// add 1 for 0 byte terminator
         outer.ssSendShort(outer._src.length());		// source length
         outer.ssSend(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime()/1000.0);		// timecard
         outer.ssSend(outer._src);
         outer.ssSend(autoDataCopy, autoDataCopy.length() + 1);
         Misc.sleep(outer._interval);
         seqno++;
         break;
       }
       // Replace each "#" with the sequence number
       String rep = autoDataCopy.substring(0,off) + "" + seqno;
       if((off + x.length()) < autoDataCopy.length()) {
         rep = rep + autoDataCopy.substring(off + x.length());
       }
       autoDataCopy = rep;
     } while (true);
   }
  }
 }

//
//////////////////////////////////////
// ExitWorker() -	End this body by a timer exit
//////////////////////////////////////
//
 private static class ExitWorker extends Thread
 {
  private final OrbConnectionHammer outer;

  public ExitWorker(OrbConnectionHammer o, String s)
  {
   super(s);
   outer = o;			// this
  }

  public void run()
  {
   int i;

   i = (int)(Math.random() * 120);
   Misc.sleep(i*1000);
   System.exit(0);
  }
 }
}
