package kmi.rockmon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import kmi.tools.ByteUtil;
import kmi.tools.DiskStringQueue;
import kmi.tools.MD5Calc;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

/**
 * Embeddable client for the client side of the KMI Rock Monitor protocol.
 */
public class RMClient
{
  public static boolean Debug = false;

  private SimpleSocket _ss;
  private InputStream _in;
  private OutputStream _out;
  private int _tagNo = 0;
  private int _rptIntervalMins = 0;
  private String _unitType = "";
  private String _stationId = "";
  private String _rmId = "";
  private String _socketInfo = "";
  private Parameters _sohParams; // SOH stats and metadata to upload to server
  private boolean _rhRestartReq = false;
  private boolean _rebootReq = false;
  private boolean _snsCalReq = false;
  private boolean _kbTriReq = false;
  // Allowable path prefixes for file info and upload.
  private String[] _allowedPrefix = {"/data", "/opt/kmi/updates/pending",
                                     "/usr/rock/SMARTSDist/injar",
                                     "/usr/rock/SMARTSDist/outjar"};
  // Where to search for previous data when requested.
  private String _dataSearchDir = "/data";
  private DiskStringQueue _newFileQueue;

  /**
   * Constructor.
   * @param host Server host name or IP address.
   * @param port Server TCP port.
   * @param unitType type of unit.
   * @param stationId station ID (code).
   * @param rptIntervalMins Set reporting period, in minutes
   * @param newFileQueue null if dir updates disabled.
   * @param sohParams State of health metadata.
   */
  public RMClient(String host, int port, String unitType, int tagNo,
                  String stationId, int rptIntervalMins,
                  DiskStringQueue newFileQueue, Parameters sohParams)
  {
    _ss = new SimpleSocket(host, port);
    _unitType = unitType;
    _tagNo = tagNo;
    _stationId = stationId;
    _rmId = _unitType + "_" + _tagNo;
    _rptIntervalMins = rptIntervalMins;
    _sohParams = sohParams;
    if(_rptIntervalMins < 5 || _rptIntervalMins > 1440)
      _rptIntervalMins = 20;
    _newFileQueue = newFileQueue;
  }

  /**
   * If debugging turned on, print message to stdout.
   */
  private void debug(String msg)
  {
    if(Debug)
      System.out.println("RMClientDBG: " + _rmId + " " + msg);
  }

  /**
   * Common output str.
   */
  private void writeStr(String str) throws Exception
  {
    _out.write(str.getBytes());
    _out.write(RMGlobal.NL);
    _out.flush();
  }

  /**
   * Attempt connection and run protocol.
   */
  public void connect() throws Exception
  {
    String line;
    int i;
    StringBuffer sb;
    Vector filePathVector;
    String filePath;
    long minEpochTime, maxEpochTime;
    boolean fileListSent = false;
    File f;

    try
    {
      debug("Attempting connection...");
      _ss.connect();
      _socketInfo = _ss.toString();

      _in = new BufferedInputStream(_ss.getInputStream());
      _out = new BufferedOutputStream(_ss.getOutputStream());

      String rand = null;

      // Login
      debug("Connected.");
      // Get server rand for authentication if any.
      rand = RMGlobal.readLine(_in, 512, RMDNSGlobal.RXTMOSECS);
      if(rand.length() < 4)
        throw new Exception("RMClient: Invalid server rand.");

      byte[] digest = (RMGlobal.GREETING_CLIENT +
         rand).getBytes();
      digest = MD5Calc.calc(digest, 0, digest.length);
      line = ByteUtil.toHexString(digest);
      writeStr(line);

      line = RMGlobal.readLine(_in, 512, RMDNSGlobal.RXTMOSECS);
      if(!line.equals(RMGlobal.GREETING_SERVER))
        throw new Exception("RMClient: Invalid server handshake.");

      // Handle commands.
      while(true)
      {
        line = RMGlobal.readLine(_in, 512, RMDNSGlobal.RXTMOSECS);
        debug("Cmd: " + line);
        if(line.equals(RMGlobal.CMD_GETSTATUS))
        {
          // Get and send station status Parms data.
          sb = new StringBuffer();
          sb.append("UnitType=");
          sb.append(_unitType);
          sb.append("~");
          sb.append("TagNo=");
          sb.append(_tagNo);
          sb.append("~");
          sb.append("StationId=");
          sb.append(_stationId);
          sb.append("~");
          sb.append("RptIntervalMins=");
          sb.append(_rptIntervalMins);
          sb.append("~");
          sb.append(_sohParams.toSingleLine("~"));
          writeStr(sb.toString());
          sb = null;
        }
        else if(line.equals(RMGlobal.CMD_FILEXFER))
        {
          // Send file.
          writeStr(RMGlobal.REPLY_OK);
          SimpleFXP fx = new SimpleFXP(_in, _out, _rmId);
          fx.respond(_allowedPrefix);
        }
        else if(line.equals(RMGlobal.CMD_GETFILESFORTPERIOD))
        {
          String minStr = RMGlobal.readLine(_in, 512, RMDNSGlobal.RXTMOSECS);
          String maxStr = RMGlobal.readLine(_in, 512, RMDNSGlobal.RXTMOSECS);
          debug("Min/Max T: " + minStr + "/" + maxStr);
          minEpochTime = Misc.atol(minStr);
          maxEpochTime = Misc.atol(maxStr);
          if(minEpochTime <= 0 || maxEpochTime <= minEpochTime)
          {
            writeStr(RMGlobal.REPLY_ERROR);
          }
          else
          {
            // Search for files which match criteria, send the paths up.
            FileFinder ff = new FileFinder(_dataSearchDir, 256, 8,
              minEpochTime, maxEpochTime, (long)80e6);
            writeStr(RMGlobal.REPLY_OK);
            filePathVector = ff.find();
            // List the filenames.
            while(!filePathVector.isEmpty())
            {
              filePath = (String)filePathVector.remove(0);
              debug("Found path: " + filePath);
              writeStr(filePath);
            }
            writeStr(".");
          }
        }
        else if(line.equals(RMGlobal.CMD_GETNEWFILES))
        {
          fileListSent = true;
          writeStr(RMGlobal.REPLY_OK);
          // Get paths from the new file queue.
          if(_newFileQueue != null)
          {
            for(i = 0; i < 100; i++)  // send up to 100 files
            {
              String nfName = _newFileQueue.peek();
              if(nfName == null)
                break;
              debug("New file: " + nfName);
              f = new File(nfName);
              if(!f.isFile())
              {
                _newFileQueue.get();
                UserMsg.warning("RMClient: File missing, " + nfName);
              }
              else if(f.length() > 80e6)
              {
                _newFileQueue.get();
                UserMsg.warning("RMClient: File too large, " + nfName);
              }
              else
              {
                writeStr(nfName);
                _newFileQueue.get();
              }
            }
          }
          writeStr(".");
        }
        else if(line.equals(RMGlobal.CMD_SNSCAL))
        {
          _snsCalReq = true;
          writeStr(RMGlobal.REPLY_OK);
        }
        else if(line.equals(RMGlobal.CMD_KBTRI))
        {
          _kbTriReq = true;
          writeStr(RMGlobal.REPLY_OK);
        }
        else
          break;
      }

      // Handle the terminating command.
      while(true)
      {
        if(line.equals(RMGlobal.CMD_DISCONNECT))
        {
          // Clean up queue if not already done.
          if(!fileListSent && _newFileQueue != null)
            _newFileQueue.purge();
          break;
        }
        else if(line.equals(RMGlobal.CMD_RHRESTART))
        {
          _rhRestartReq = true;
          writeStr(RMGlobal.REPLY_OK);
          break;
        }
        else if(line.equals(RMGlobal.CMD_REBOOT))
        {
          _rebootReq = true;
          writeStr(RMGlobal.REPLY_OK);
          break;
        }
        else
          throw new Exception("RMClient: Invalid cmd, " + line);
      }
    }
    finally
    {
      try
      {
        _in.close();
        _out.close();
      }
      catch(Exception e)
      {} // nop
      _ss.disconnect();
      debug("Disconnected.");
    }
  }

  public boolean isRHRestartReq()
  { return _rhRestartReq; }
  public boolean isRebootReq()
  { return _rebootReq; }
  public boolean isSNSCalReq()
  { return _snsCalReq; }
  public boolean isKBTriReq()
  { return _kbTriReq; }

} // End of class RMClient
