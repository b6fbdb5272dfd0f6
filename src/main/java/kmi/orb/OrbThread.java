/*
 * Serves one client connection to a packet ring buffer. A receiver thread parses framed commands
 * from the socket and queues them on _outList, and a transmitter thread takes them from that list
 * one at a time and runs each one. An optional timeout thread ends idle sessions, and an optional
 * reaper thread streams ring buffer records that pass the select and reject filters. The threads
 * share _currentPacketId, the filters, _tmoSeekMode and the timeout deadline. Replies are written
 * through ssSend while holding a lock on this object, so frames from different threads do not
 * interleave. Whichever worker stops first calls showThreadTerminated, which shuts down every
 * worker once.
 */
package kmi.orb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import kmi.tools.ByteUtil;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RingBufferFile;
import kmi.tools.UserMsg;

import org.apache.regexp.RE;
import org.apache.regexp.RECompiler;
import org.apache.regexp.REProgram;

public class OrbThread {

  static final int THR_TERM     = 0;
  static final int THR_CONNECTED= 1;
  static final int THR_OPENED   = 2;


  /** packet direction for transfer statistics */
  static final int PKT_READ   =0;
  static final int PKT_WRITE  =1;

// orb requests with negative buffer IDs
  public static final int ORBCURRENT  = -10; //will get current packet id.
  public static final int ORBNEXT     = -11; //will get next packet id.
  public static final int ORBPREV     = -12;
  public static final int ORBOLDEST   = -13;
  public static final int ORBNEWEST   = -14;
  public static final int ORBNEXT_WAIT= -15;

  /**
   * Static, so it is shared by every connection: terminate pushes it forward, and the workers of
   * any new connection wait in waitNewConnection until it passes.
   */
  static long _nextRestartAllowed  =0; //no restart will be attempted until this time

  OrbServer _server;
  int _threadNo;
  int _portNo;
  int _userPid;
  Parameters _p = null;
  byte[] _who;      // stored as byte arrays
  byte[] _cmdLine;

  byte  _permissions;
  int  _state=THR_CONNECTED;

  /**
   * Lock object for whole reply frames, shared by errorMsg and the reaper's packet sends.
   */
  OrbThread _thr=null;  //copy local copy of this for internal use.
  OrbRxWorker _rxWorker=null;
  OrbTxWorker _txWorker=null;
  OrbReapWorker _rpWorker=null;
  OrbTmoWorker _tmoWorker=null;
  /**
   * Queue of parsed commands waiting to be run. It also serves as the monitor on which the
   * receiver notifies and the transmitter waits.
   */
  ArrayList _outList;

  /**
   * Id of the packet last reached by this connection; -1 after init. The relative codes in
   * decodePacketCode are computed from it.
   */
  int _currentPacketId;

  String _selectString;
  String _rejectString;
  RE selRegExp;
  RE rejRegExp;
  RECompiler compiler;

  int _opens;
  int _closes;
  int _failopens;
  int _errors;
  long _connectionEstablished;
  /** transfer statistics **/
  int _packetCount;
  int _packetBytes;
  int _packetReads;
  int _readBytes;
  int _packetWrites;
  int _writeBytes;
  long _lastPacketTime;


  /** orb state **/
  long _orbTimeout;
  /**
   * Absolute deadline in milliseconds, pushed forward by resetTimeout whenever a command arrives,
   * a command finishes or a packet is streamed.
   */
  long _orbTimeoutExpiration;
  /**
   * While true, the timeout worker does not expire the session, so a long command or a reaper seek
   * is not cut off.
   */
  boolean _tmoSeekMode;

  boolean _debug;
  int _requestCount;
  int _lastRequest;
  int _messagesFlag=0;
  int _clientErrors;
  boolean _gapChecks=false;
  boolean _endSeekMode=false;
  boolean _isAntelope=false;
  boolean _iAmARock=false;
  /**
   * Ring buffer offset at which the reaper starts when it is not -1, taking precedence over
   * seeking by packet id.
   */
  long _rbPointer=-1;
  /**
   * Maps each gap-checked source name to the generation time in milliseconds of its last streamed
   * packet.
   */
  Hashtable gapTestTimes=null;

  private DataConnection _dataCon=null;
  private InputStream _inStream=null;
  private OutputStream _outStream=null;
  private int _remoteHost;
  private int _remotePort;

  /**
   * The session runs with millisecond timestamps. The timeout worker is started only for a
   * positive timeout, and the reaper is started later, on request.
   */
  public OrbThread(DataConnection dataCon, OrbServer server,
                   int threadNo, int portNo, Parameters p, long orbTimeout,
                   boolean antelope,boolean isRock,boolean debug,boolean gapChecks) {
    //-- initialize
    _dataCon=dataCon;
    _inStream = _dataCon.getInputStream();
    _outStream = _dataCon.getOutputStream();

    _server=server;
    _threadNo=threadNo;
    _portNo=portNo;
    _p=p;
    _orbTimeout=orbTimeout;
    _isAntelope=antelope;
    _iAmARock=isRock;
    _debug=debug;
    _gapChecks=gapChecks;
    _outList= new ArrayList();
    _connectionEstablished=Calendar.getInstance().getTime().getTime();
    _state=THR_CONNECTED;
    _endSeekMode=false;
    _rbPointer=-1;

    _thr=this;

    //-- start timeout worker thread
    resetTimeout();
    if(_orbTimeout>0) {
      _tmoWorker=new OrbTmoWorker(this,"OrbTmoThread"+threadNo);
      _tmoWorker.start();
    }

    //--start receiver worker thread
    _rxWorker=new OrbRxWorker(this,"OrbRThread"+threadNo);
    _rxWorker.start();

    //--start transmitter worker thread
    _txWorker=new OrbTxWorker(this,"OrbTThread"+threadNo);
    _txWorker.start();

    gapTestTimes=new Hashtable();
    _rpWorker=null;

    // Clears the per-session statistics, identity and filters. The open, close and error counters
    // below are zeroed only here, so they add up over repeated open and close calls.
    init();
    _opens=0;
    _closes=0;
    _failopens=0;
    _errors=0;

    _messagesFlag=0;



  }

  /**
   * Resets everything that belongs to one open session: it stops any running reaper, zeroes the
   * statistics, and sets read permission with filters that select every source and reject none.
   */
  protected void init(){

    _currentPacketId=-1;
    stopReaper();

    // transfer statistics
    _packetCount=0;
    _packetBytes=0;
    _packetReads=0;
    _readBytes=0;
    _packetWrites=0;
    _writeBytes=0;
    _lastPacketTime=0;

    // command statistics
    _requestCount=0;
    _lastRequest=0;
    _clientErrors=0;

    // accounting stuff
    _userPid=0;
    _who= new byte[1];
    _who[0]=0;
    _cmdLine= new byte[1];
    _cmdLine[0]=0;
    _permissions='r';

    // selection filters
    selRegExp= new RE();
    rejRegExp=new RE();
    compiler = new RECompiler();
    // Empty strings compile without error, and the match methods treat "" as select all and reject
    // none.
    setSelectString("");
    setRejectString("");


  }

  public void setRemoteHostAndPort(int remoteHost, int remotePort) {
    _remoteHost=remoteHost;
    _remotePort=remotePort;
  }

  public int getRemoteHost() {
    return _remoteHost;
  }

  public int getRemotePort() {
    return _remotePort;
  }

  /**
   * set flag for orbm messages
   */
  public void setMessagesFlag(int i) {
    _messagesFlag=i;

  }

  public int getMessagesFlag() {
    return _messagesFlag;
  }

  public String getName() {
    return ("OrbThread"+_threadNo);
  }

  public InputStream getInputStream() {
    return _inStream;
  }

  public OutputStream getOutputStream() {
    return _outStream;
  }

  public int getThreadNo() {
    return _threadNo;
  }

  public int getPortNumber(){ return _portNo;}

  public int getCurrentPacketId() {
    return _currentPacketId;
  }

  public OrbServer getServer() {
    return _server;
  }

  /**
   * records name of connected client (whois)
   * @param who byte[] - whois
   */
  public void setWho(byte[] who) {
  _who=who;

  }

  /**
   * returns name of connected client (whois)
   * @return byte[] - whois
   */
  public byte[] getWho() {
  return _who;

  }

  /**
   * records command line of connected client
   * @param cmdLine byte[] - command line
   */
  public void setCmdLine(byte[] cmdLine) {
  _cmdLine=cmdLine;

  }

  /**
   * returns command line of connected client
   * @return byte[] - command line
   */
  public byte[] getCmdLine() {
  return _cmdLine;

  }


  public void setUserPID(int pid) {
    _userPid=pid;

  }

  public int getUserPID() {
    return _userPid;

  }


  /**
   * Compiles a new select pattern under the selRegExp lock, which the reaper also takes before it
   * matches. If compiling fails, the string falls back to "" and the program is cleared, so
   * afterwards every source is selected.
   */
  public void setSelectString(String selStr) {
    synchronized(selRegExp) {
      _selectString=selStr;
      try {
        selRegExp.setProgram(compiler.compile(_selectString));
      }catch(Exception e) {
        UserMsg.error("select err1: "+e.toString());
        _selectString="";
        selRegExp.setProgram((REProgram)null);
      }catch(Throwable e) {
        UserMsg.error("select err2: "+e.toString());
        _selectString="";
        selRegExp.setProgram((REProgram)null);
      }
    }
  }
  public String getSelectString() {
    return _selectString;
  }

  public RE getSelRegExp() {
    return selRegExp;
  }

  /**
   * Returns true for every source while no select pattern is set; otherwise the answer comes from
   * the compiled pattern.
   */
  public boolean sourceSelectMatch(String src) {
    synchronized(selRegExp) {
      // An empty select string matches every source, as in the reaper.
      if(_selectString.equals("")) return true;
      else return selRegExp.match(src);
    }
  }

  /**
   * Same scheme as setSelectString: a pattern that fails to compile resets the reject string to
   * "", which rejects nothing.
   */
  public void setRejectString(String rejStr) {
    synchronized(rejRegExp) {
      _rejectString=rejStr;
      try {
        rejRegExp.setProgram(compiler.compile(_rejectString));
      }catch(Exception e) {
        rejRegExp.setProgram((REProgram)null);
        UserMsg.error("reject err1: "+e.toString());
        _rejectString="";
      }catch(Throwable e) {
        rejRegExp.setProgram((REProgram)null);
        UserMsg.error("reject err2: "+e.toString());
        _rejectString="";
      }
    }
  }
  public String getRejectString() {
    return _rejectString;
  }

  public RE getRejRegExp() {
    return rejRegExp;
  }

  public boolean sourceRejectMatch(String src) {
    synchronized(rejRegExp) {
      // No reject pattern means no source is rejected.
      if(_rejectString.equals("")) return false;
      else return rejRegExp.match(src);
    }
  }

  /**
   * Starts a fresh session: init discards any earlier filters and statistics. The permission byte
   * is stored as given, and a value of 'w' is what allows remote puts.
   */
  public void open(byte permissions) {
    init();
    if(_isAntelope){
    }

    _permissions=permissions;
    _opens++;
    _state=THR_OPENED;
  }

  public int openCount() {
    return _opens;
  }

  /**
   * Resets the session, closes both streams and drops the connection, then returns to the
   * connected but not opened state. Errors while closing the streams are ignored so that the
   * disconnect still takes place.
   */
  public void close() {
    init();
    try {
      if(_inStream != null) {
        _inStream.close();
        _inStream=null;
      }
      if(_outStream != null ) {
        _outStream.close();
        _outStream=null;
      }
    }catch(java.io.IOException e) {}
    if(_dataCon != null && _dataCon.isConnected()) {
      _dataCon.disconnect();
      _dataCon=null;
      _inStream=null;
      _outStream=null;
    }
    _closes++;
    _state=THR_CONNECTED;
  }

  public int closeCount() {
    return _closes;
  }

  public void failOpen() {
    _failopens++;
  }

  public int failCount() {
    return _failopens;
  }

  public int errorCount() {
    return _errors;
  }

  /**
   * Reads a two-byte value at offset 4 of the packet and adds it as the packet's size. For
   * example, a value of 100 on a read adds 100 to both _packetBytes and _readBytes and adds 1 to
   * _packetReads.
   */
  public void countPacket(byte[] packet, int putOrGet) {
    _packetCount++;
    int pktsz=ByteUtil.toInt2(packet,4);
    _packetBytes+=pktsz;
    if(putOrGet == PKT_READ) {
      _packetReads++;
      _readBytes+=pktsz;
    }else {
      _packetWrites++;
      _writeBytes+=pktsz;
    }
    _lastPacketTime=Calendar.getInstance().getTime().getTime();
  }

  public int getPacketCount() {
    return _packetCount;
  }

  public int getPacketBytes() {
  return _packetBytes;
  }

  public int getReadCount() {
    return _packetReads;
  }

   public int getBytesRead() {
     return _readBytes;
   }

  public int getWriteCount() {
    return _packetWrites;
  }

   public int getBytesWritten() {
     return _writeBytes;
   }


  public long getLastPacketTime() {
    return _lastPacketTime;
  }

  protected void countRequest(int cmd) {
     _requestCount++;
     _lastRequest=cmd;
  }

  public int getRequestCount() {
  return _requestCount;

  }

  public int getLastRequest() {
  return _lastRequest;

  }

  /**
   * Starts at most one reaper: a second call while one is running does nothing.
   */
  public void startReaper() {
    if(_rpWorker == null) {
      _rpWorker=new OrbReapWorker(this,"OrbReapThread"+_threadNo);
      _rpWorker.start();
    }
  }
  /**
   * Clears the run flag and also interrupts, so a reaper that is sleeping between records wakes up
   * and finishes.
   */
  public void stopReaper() {
    if(_rpWorker != null) {
      _rpWorker.gracefulExit();
      _rpWorker.interrupt();
      _rpWorker=null;
    }
  }
  public boolean getRemotePutsAllowed() {
    return (_permissions=='w');

  }

  public byte getPermissions() {
  return _permissions;

  }

  /**
   * Last time this connection was established
   */
  public long getConnectionTime() {
    return _connectionEstablished;
  }

  public void holdOffConnections() {
  // Blocks new worker start-ups on every connection for 5000 ms from now.
  _nextRestartAllowed=System.currentTimeMillis()+5000;
  }


  /**
   * Polls in 500 ms steps, so a worker can start up to half a second after the hold-off ends.
   */
  public void waitNewConnection() {
  while(System.currentTimeMillis()<_nextRestartAllowed)
    Misc.sleep(500);
  }

  /**
   * Disconnects first, so a receiver blocked in read fails and leaves its loop. Each worker then
   * gets its flag cleared and an interrupt to break out of sleep or wait. The hold-off is renewed
   * after the 2 s pause, so it still runs for 5 s after the workers are dropped.
   */
  public void terminate() {
  holdOffConnections();
  if(_dataCon != null)_dataCon.disconnect();
  if(_rxWorker != null) {
    _rxWorker.gracefulExit();
    _rxWorker.interrupt();
  }
  if(_txWorker != null) {
    _txWorker.gracefulExit();
    _txWorker.interrupt();
  }
  if(_rpWorker != null) {
    _rpWorker.gracefulExit();
    _rpWorker.interrupt();
  }
  if(_tmoWorker != null) {
    _tmoWorker.gracefulExit();
    _tmoWorker.interrupt();
  }
  holdOffConnections();
  Misc.sleep(2000);
  _rxWorker=null;
  _txWorker=null;
  _rpWorker=null;
  _tmoWorker=null;
  holdOffConnections();
  }

  public boolean isTerminated() {
    if (_state == THR_TERM) return true;
    else return false;
  }

  /**
   * Every worker calls this from its finally block. Because the method is synchronized and checks
   * the state, terminate and the disconnect log run only for the first caller.
   */
  protected synchronized void showThreadTerminated() {
    if(! isTerminated()){
      // clean shut down
      terminate();
      _state = THR_TERM;
      UserMsg.log("RB Client Disconnected ("+_threadNo+") "+_packetReads+"/"+_packetWrites);
    }

  }

  public boolean isOpen() {
    if(_state == THR_OPENED) return true;
    else return false;
  }

    /**
     * Scans the input byte by byte for the ASCII prefix "orbm" and a 4-byte big-endian command
     * number, then returns a command object for that number. For example, the bytes o r b m 00 00
     * 00 17 build cmd = 0x17 = 23, which returns an OrbIdCmd. Any byte that does not fit the
     * prefix sends the scan back to state 0. End of stream returns null. An I/O error disconnects,
     * counts an error if the session was open, and terminates the whole connection.
     */
    private OrbCommand getOrbCommand() {
    // cmd processing state machine
    if(!_dataCon.isConnected()) return null;
    OrbCommand cmdObj;
    int n;
    int cmdState=0;
    int cmd=0;
    try {
      while( (n=_inStream.read()) >=0 ) {
        switch(cmdState) {
        case 0:
          if(n=='o') cmdState=1;
          else cmdState=0;
          break;
        case 1:
          if(n=='r') cmdState=2;
          else cmdState=0;
          break;
        case 2:
          if(n=='b') cmdState=3;
          else cmdState=0;
          break;
        case 3:
          if(n=='m') {
            cmdState=4;
            cmd=0;
          } else {
            cmdState=0;
          }
          break;
        case 4:
        case 5:
        case 6:
        case 7:
          // Shifts earlier bytes up and adds the new one, so after four bytes cmd holds them in
          // big-endian order.
          cmd=(cmd<<8)+(n&0xff);
          cmdState++;
          // After the fourth byte cmdState reaches 8 and control falls through into case 8 to
          // dispatch.
          if(cmdState<8) break;
        case 8:
          /* got it!*/
          countRequest(cmd);
          if(_debug)UserMsg.debug(getName()+" cmd: "+cmd);
          switch(cmd) {
          case 23:
            cmdObj=new OrbIdCmd(this);
            return cmdObj;
          case 14:
            cmdObj=new OrbPingCmd(this);
            return cmdObj;
          case 9:
            cmdObj=new OrbSelectCmd(this);
            return cmdObj;
          case 10:
            cmdObj=new OrbRejectCmd(this);
            return cmdObj;
          case 4:
            cmdObj=new OrbStatCmd(this);
            return cmdObj;

          case 20:
            cmdObj=new OrbOpenCmd(this);
            return cmdObj;
          case 11:
            cmdObj=new OrbCloseCmd(this);
            return cmdObj;

          case 2:
             cmdObj=new OrbGetCmd(this);
            return cmdObj;
          case 5:
            cmdObj=new OrbClientsCmd(this);
            return cmdObj;
          case 6:
            cmdObj=new OrbSourcesCmd(this);
            return cmdObj;

          case 7:
            cmdObj=new OrbSeekCmd(this);
            return cmdObj;
          case 8:
            cmdObj=new OrbTellCmd(this);
            return cmdObj;


          case 3:

            cmdObj=new OrbReapCmd(this);
            return cmdObj;

          case 12:
            cmdObj=new OrbAfterCmd(this);
            return cmdObj;

          case 24:
            cmdObj=new OrbRupCmd(this);
            return cmdObj;

          case 1:
            cmdObj=new OrbPutCmd(this);
            return cmdObj;

          case 30:
            cmdObj=new OrbPutXCmd(this);
            return cmdObj;
          case 37:
            cmdObj=new OrbDlIdCmd(this,_p);
            return cmdObj;

          // An unknown number is reported to the client and the scan restarts at state 0 instead
          // of ending the connection.
          default:
            UserMsg.log(getName()+": *** Unknown RBCommand: "+Misc.toHex(cmd,8));
            errorMsg(cmd,"Unknown RBCommand");
            cmdState=0;
          }
        default:
        }
      } // end of while
      return null;
    }catch(java.io.IOException e) {
      if(_debug)UserMsg.debug(getName()+" exception: "+e.toString());
    }
    _dataCon.disconnect();
    if(_state == THR_OPENED) _errors++;
    showThreadTerminated();

    return null;
  }

  /**
   * Turns a requested packet code into a packet id. The negative ORB constants are resolved
   * against the server or _currentPacketId, and any other value is returned unchanged. ORBOLDEST
   * reads the first 4 bytes of the oldest record as its id, and gives -1 if that read fails or
   * returns nothing. ORBNEXT_WAIT gives one past the newest id, which is a packet not yet written.
   */
  public int decodePacketCode(int pktCode) {
    int pId;
    pId=-1;

    switch(pktCode) {
    case OrbThread.ORBOLDEST:
      // start at the oldest packet in ring buffer
      RingBufferFile rbFile;
      rbFile=_server.getRingBuffer();
      long oldestOffset=rbFile.getOldestDataOffset();
      byte[] hdr;
      hdr=null;
      try {
        hdr=rbFile.sneakPeek(oldestOffset,4);
      }
      catch (java.io.IOException e) {
        break;
      }
      if(hdr==null) break;
      pId=ByteUtil.toInt4(hdr, 0);
      break;
    case OrbThread.ORBNEWEST:
      pId=_server.latestPacketId();
      break;
    case OrbThread.ORBNEXT:
      pId=_server.incrPacketId(_currentPacketId);
      break;
    case OrbThread.ORBPREV:
      pId=_server.decrPacketId(_currentPacketId);
      break;
    case OrbThread.ORBCURRENT:
      pId=_currentPacketId;
      break;
    case OrbThread.ORBNEXT_WAIT:

      pId=_server.latestPacketId()+1;
      break;
    default:
      pId=pktCode;
      break;
    }
    return pId;
  }

  public void setPacketCode(int pktCode) {
    _currentPacketId=pktCode;

  }

  public void setEndSeek(boolean val){ _endSeekMode=val;}
  public void setRBPointer(long val){_rbPointer=val;}

  /**
   * Moves the deadline a full timeout ahead and leaves seek mode, which makes the timeout worker
   * active again.
   */
  private void resetTimeout() {
      _orbTimeoutExpiration = System.currentTimeMillis()+_orbTimeout;
      _tmoSeekMode=false;

  }


  /**
   * Sends an error frame: "orbm", the command number, -1, the text length, then the text bytes.
   * The lock on _thr keeps the five writes together.
   */
  protected void errorMsg(int cmd, String text) {
   /* message: "orbm", cmd, -1, text length, text */
    if(_debug)UserMsg.debug(this.getName()+" cmd error: "+cmd+": "+text);
    /* lock the caller so sends don't interfere */
    synchronized(_thr) {
      ssSend("orbm");
      ssSend(cmd);
      ssSend(-1);
      ssSend(text.length());
      ssSend(text);
    }
    _clientErrors++;

  }

  public int getClientErrorCount() {
   return _clientErrors;
  }

  protected void ssSend(String s) {
    ssSend(s.getBytes());

  }

  /**
   * Each int takes 4 bytes, laid out by ByteUtil.stuffInt. The long and double overloads below
   * take 8 bytes in the same way.
   */
  protected void ssSend(int i) {
    byte[] bIn= new byte[4];
    ByteUtil.stuffInt(i,bIn,0);
    ssSend(bIn);
  }

  protected void ssSend(long l) {
    byte[] bIn= new byte[8];
    ByteUtil.stuffLong(l,bIn,0);
    ssSend(bIn);
  }

  protected void ssSend(double d) {
    byte[] bIn= new byte[8];
    ByteUtil.stuffDouble(d,bIn,0);
    ssSend(bIn);
  }



  /**
   * Writes nothing while disconnected and ignores write errors, so callers never see a send
   * failure.
   */
  protected void ssSend(byte[] b) {
    if(_dataCon.isConnected()) try {
      _outStream.write(b);
    }catch(java.io.IOException e) {
    }
  }


  //------------------------------------------------------------
    private static class OrbRxWorker extends Thread {
      boolean _isRunning;
      OrbThread outer=null;

      public OrbRxWorker(OrbThread thr,String name) {
        super(name);
        outer=thr;
        _isRunning=true;
      }

      public void gracefulExit() {
        _isRunning=false;
      }

      /**
       * Waits out any hold-off from an earlier terminated connection before it reads anything.
       */
      public void run() {
        try {
          outer.waitNewConnection();

          while(_isRunning && outer._dataCon.isConnected()) {
          OrbCommand c= outer.getOrbCommand();
          if(c != null) {
            // synchronize with timeout thread
            synchronized(outer._outList) {
              outer.resetTimeout();
              outer._outList.add(c);
              outer._outList.notify();
            }
          }
        }

      }catch(Exception e) {
      }finally {
        outer.showThreadTerminated();
      }
      }
    }

  //------------------------------------------------------------
    private static class OrbTxWorker extends Thread {
      boolean _isRunning;
      OrbThread outer=null;

      public OrbTxWorker(OrbThread thr,String name) {
        super(name);

        outer=thr;
        _isRunning=true;
      }

      public void gracefulExit() {
        _isRunning=false;
      }
      public void run()  {
  try {
    outer.waitNewConnection();

    while(_isRunning && outer._dataCon.isConnected()) {

      synchronized(outer._outList) {

        // Blocks until the receiver adds a command and calls notify.
        if(outer._outList.size() <= 0) outer._outList.wait();
        // Seek mode during process keeps the timeout worker from ending the session in the middle
        // of a command.
        outer._tmoSeekMode=true;
        ((OrbCommand) outer._outList.get(0)).process();
        // The command is removed only after it has run, so a command that throws stays on the list
        // and the exception ends the session.
        outer._outList.remove(0);
        outer._tmoSeekMode=false;

        outer.resetTimeout();
      }
    }
  }catch(Exception e) {
  }finally {
    outer.showThreadTerminated();
  }
      }
    }

  //------------------------------------------------------------
    private static class OrbTmoWorker extends Thread {
      boolean _isRunning;
      OrbThread outer;

      public OrbTmoWorker(OrbThread thr,String name) {
        super(name);
        outer=thr;
        _isRunning=true;
      }

      public void gracefulExit() {
        _isRunning=false;
      }
      public void run() {
  try {
    outer.waitNewConnection();
    while(_isRunning && outer._dataCon.isConnected()) {
      if(outer._tmoSeekMode == false && System.currentTimeMillis()>outer._orbTimeoutExpiration){
        UserMsg.log("RB Client Timeout ("+outer._threadNo+")");
        break;
    } else {
      Misc.sleep(2000);
    }
  }
        }catch(Exception e) {

        }finally {

          outer.showThreadTerminated();
        }
      }
    }

      //------------------------------------------------------------
  private static class OrbReapWorker extends Thread {
  boolean _isRunning;
  OrbThread outer=null;

  public OrbReapWorker(OrbThread thr,String name) {
    super(name);
    outer=thr;
    _isRunning=true;
  }

  public void gracefulExit() {
    _isRunning=false;
  }


  public void run() {
    boolean match;
    try {

      RingBufferFile rbFile=outer.getServer().getRingBuffer();
      long readOffset=0;
      int seekPacketId=outer._currentPacketId; // to seek packet
      // Seek mode stays on for the life of the reaper, because this method never clears it, so the
      // idle timeout is suspended until a reply or command resets it.
      outer._tmoSeekMode=true;
      synchronized (rbFile) {
        // Start positions: end seek begins at the next write offset, so only new data is sent. A
        // set pointer begins at that offset. Otherwise reading starts at the oldest record and
        // seeks toward _currentPacketId. A seekPacketId of -1 means every record read is a candidate
        // to send.
        if(outer._endSeekMode) {
          readOffset=rbFile.getNextDataOffset();
          seekPacketId=-1;
        } else if ( outer._rbPointer!=-1) {
          readOffset=outer._rbPointer;
          seekPacketId=-1;
        } else {
          readOffset=rbFile.getOldestDataOffset();
        }
      }
      // Only the oldest-start case still has a target id, and the server finds the offset of that
      // id from there.
      if(seekPacketId!=-1) {
        int oldestPacketId=outer.decodePacketCode(OrbThread.ORBOLDEST);
        readOffset=outer.getServer().getSeekByPktCode(readOffset, seekPacketId,oldestPacketId);
      }
      while(_isRunning && outer._dataCon.isConnected()) {
        long currentOffset=0;
        long newOffset;
        byte[] msg=null;
        int sendCount=0;
        boolean sleepNow=true;
        // leaving this block early skips sending and keeps the idle pause
        step: {
        // Holding the ring buffer lock across the whole read and advance keeps the offsets
        // consistent while records are read.
        synchronized(rbFile) {
          int newestPacketId=outer.decodePacketCode(OrbThread.ORBNEWEST);
          int oldestPacketId=outer.decodePacketCode(OrbThread.ORBOLDEST);
          // then we are seeking again -- overtaking connection
          if(newestPacketId>oldestPacketId) {
            if(outer._currentPacketId<oldestPacketId) {
              currentOffset=rbFile.getOldestDataOffset();

              readOffset=outer.getServer().getSeekByPktCode(currentOffset, oldestPacketId,oldestPacketId);
              outer._currentPacketId=oldestPacketId;
              seekPacketId=-1;
            }
          } else {
            // When ids do not increase from oldest to newest, a jump happens only when the current
            // id lies just below the oldest one, and this connection's packet count sets how far
            // below. For example, with oldest 1000 and a count of 50, ids 951 to 999 jump.
            if(outer._currentPacketId<oldestPacketId &&
                 outer._currentPacketId>(oldestPacketId-outer.getPacketCount())) {
              currentOffset=rbFile.getOldestDataOffset();
              readOffset=outer.getServer().getSeekByPktCode(currentOffset, oldestPacketId,oldestPacketId);
              outer._currentPacketId=oldestPacketId;
              seekPacketId=-1;
            }
          }

          currentOffset=readOffset;
          try {
            msg=rbFile.readRecord(currentOffset);
          }catch(java.io.IOException e) {
            msg=null;
            outer.errorMsg(3,"RB I/O Error");
            break step;
          }
          if(msg == null) {
            break step;
          }
          // Bytes 0 to 3 of the record hold the packet id, which becomes the current packet.
          int pktId=ByteUtil.toInt4(msg,0);
          outer.setPacketCode(pktId);

          // Records before the seek target are read but not sent. Reaching the target id switches
          // to sending, and seekPacketId stays -1 from then on.
          if(seekPacketId!=-1 && seekPacketId == pktId) {
            seekPacketId=-1;
          }
          if(seekPacketId==-1) {
            // The source name starts at byte 16, and its length is the two-byte value at offset 6.
            String srcName=new String(msg, 16,ByteUtil.toInt2(msg,6));
            boolean selMatch=false;
            boolean rejMatch=false;
            // The same empty-string rules as sourceSelectMatch and sourceRejectMatch. A match
            // error leaves the flag false, so that record is skipped or is not rejected.
            if(!outer._selectString.equals(""))try{
              synchronized(outer.selRegExp){
                selMatch=outer.selRegExp.match(srcName);
              }
            }catch(Throwable e){  }
            else selMatch=true;
            if(!outer._rejectString.equals(""))try {
              synchronized(outer.rejRegExp){
                rejMatch=outer.rejRegExp.match(srcName);
              }
            }catch(Throwable e){ }
            match=(selMatch && !rejMatch);
            if(match) {
              outer.countPacket(msg, OrbThread.PKT_READ);
              sendCount=1;
              // Gap checks apply only to sources whose name contains "/GENC" after the first
              // character.
              if(outer._gapChecks && srcName.indexOf("/GENC")>0){
                // The 8 bytes at offset 8 are read as a double and multiplied by 1000, giving
                // milliseconds.
                double genTime =
                    Double.longBitsToDouble(ByteUtil.toLong(msg,8,8))*1000.0 ;

                long gentimei=(long)genTime;
                  Long lastTime=(Long) outer.gapTestTimes.get(srcName);
                  if (lastTime!=null){
                    long lti=lastTime.longValue();
                    // A gap is logged when the new time is more than 1000 ms after the last one.
                    // For example, 5000 followed by 6500 is logged, while 5000 followed by 5800 is
                    // not.
                    if (gentimei>lti+1000) {
                          UserMsg.debug(getName()+": reap gap ("+srcName+") "+lti+" vs "+gentimei);
                    }
                  }
                  outer.gapTestTimes.put(srcName,new Long(gentimei));
              }
            }
          }
          // a record was handled, no idle pause needed
          sleepNow=false;
          newOffset=currentOffset;
          try {
            currentOffset=rbFile.getNextRecordOffset(currentOffset);
          }catch(java.io.IOException e) {
            currentOffset=-1;
            outer.errorMsg(3,"RB I/O Error");
            break step;
          }
          // Advance only when a next record exists; otherwise readOffset stays on the current
          // record.
          if(currentOffset != -1) {
            readOffset=currentOffset;
            outer._currentPacketId=outer._server.incrPacketId(outer._currentPacketId);
          }
        }
        if(sendCount>0 && msg != null ) {
          outer.resetTimeout();
          // Sends the frame header and the raw record as one unit under _thr, so it cannot
          // interleave with an error frame from the transmitter.
          synchronized(outer._thr) {
            outer.ssSend("orbm");
            outer.ssSend(3);
            outer.ssSend(0);
            outer.ssSend(msg);
          }
          if(outer._iAmARock || !outer._isAntelope) {
            // Pauses 10 ms after every tenth counted packet to pace the stream.
            if(outer.getPacketCount()%10==0)Misc.sleep(10);
          }
            // Under rock mode, while the server's data vector holds more than 200 entries, waits
            // in 200 ms steps for at most nine steps, which is 1.8 s.
            for (int i=1; outer._iAmARock && outer._server.getDataVectorSize()>200 && i<10;i++) {
              Misc.sleep(200);
            }
        }
        }
        // The pause happens only when no record was handled in this pass, which includes an empty
        // read or a read error.
        if(sleepNow) Misc.sleep(10);

      }

    }catch(Exception e) {

    }finally {

        outer.showThreadTerminated();

    }
  }


 }

}
