package kmi.rockmon;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The client and server sides have some fixed-up requirements and similarities.
 * Here it is.
 */

public class RMDNSGlobal
{
  public static String VERMAJOR = "0";
  public static String VERMINOR = "1";

  public static final int DEFAULTPORT = 8050;
  // Default web server interface port.
  public static final int DEFAULTWEBPORT = 8080;
  public static final int RXTMOSECS = 30;

  public static String CMD_GETSTATUS = "GETSTATUS";
  public static String CMD_DISCONNECT = "DISCONNECT";
  public static String REPLY_OK = "OK";
  public static String REPLY_ERROR = "ERROR";
  public static String REPLY_DECLINED = "DECLINED";
  public static String GREETING_SERVER = "KMIRMServer " + VERMAJOR;
  public static String GREETING_CLIENT = "KMIRMClient " + VERMAJOR;
  public static byte[] NL = new String("\n").getBytes();


  public static String APPWORKDIR = System.getProperty("user.home") +
    File.separator + "RockLocator";

  public static String METADIR = APPWORKDIR + File.separator + ".meta";

  public static String APPCFGFILE = METADIR + File.separator +
    "rocklocator.cfg";

  /**
   * The station status list.
   */
  public static Hashtable StatusList = new Hashtable();



  /**
   * Read one line from the input stream.  Lines are terminated by CR or LF.
   * @param in Input stream.
   * @param maxLen maximum allowable line length, its terminator included.
   * @param timeoutSecs Time in seconds to wait for completion.
   * @return The received line, no NL.
   * @throws Exception On major failure.
   */
  public static String readLine(InputStream in, int maxLen, int timeoutSecs)
  throws Exception
  {
    StringBuffer sb = new StringBuffer();
    int ch;
    // Time is decremented continuously, so convert to millis.
    int timeLeftMs = timeoutSecs * 1000;
    // Polling interval in millis.
    int pollMillis = 5;

    while(true)
    {
      // Give up if time elapsed.
      if(timeLeftMs <= 0)
        throw new Exception("readLine timeout.");

      // Nothing available now?
      if(in.available() < 1)
      {
        Thread.sleep(pollMillis);
        timeLeftMs -= pollMillis;
        pollMillis = 50;
        continue;
      }
      pollMillis = 5;

      // Poll for single chars, error if none read here.
      ch = in.read();
      if(ch <= 0)
        throw new Exception("readLine error.");

      // Stop if limit reached.
      maxLen--;
      if(maxLen < 0)
        throw new Exception("readLine length limit exceeded.");

      // Don't accumulate NLs/CRs.
      if(ch == 13 || ch == 10)
      {
        // Stop reading at end of line, skip leading CR/LF.
        if(sb.length() > 0)
          break;
        else
          continue;
      }

      // Append accepted ASCII data.
      sb.append((char)ch);
    }

    return sb.toString();
  }


}
