/*
 * Holds the protocol strings, working directories and shared unit tables, plus a line reader with
 * a byte limit and a timeout for the socket protocol.
 */
package kmi.rockmon;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

public class RMGlobal {
	public static String VERMAJOR = "0";
	public static String VERMINOR = "8";
	
	public static final int DEFAULTPORT = 8050;
	public static final int RXTMOSECS = 30;
	
	public static String CMD_GETSTATUS = "GETSTATUS";
	public static String CMD_FILEXFER = "FILEXFER";
	public static String CMD_DISCONNECT = "DISCONNECT";
	
	public static String CMD_REBOOT = "REBOOT";
	public static String CMD_RHRESTART = "RHRESTART";
	
	public static String CMD_GETFILESFORTPERIOD = "GETFILESFORTPERIOD";
	public static String CMD_GETNEWFILES = "GETNEWFILES";
	
	public static String CMD_SNSCAL = "SNSCAL";
	public static String CMD_KBTRI = "KBTRI";
	
	public static String REPLY_OK = "OK";
	public static String REPLY_ERROR = "ERROR";
	public static String REPLY_DECLINED = "DECLINED";
	
	/**
	 * Both greetings take the major version when the class loads, so a later change to VERMAJOR
	 * does not change them.
	 */
	public static String GREETING_SERVER = "KMIRMServer "+VERMAJOR;
	public static String GREETING_CLIENT = "KMIRMClient "+VERMAJOR;
	
	public static byte[] NL = new String("\n").getBytes();
	
	public static String APPWORKDIR = System.getProperty("user.home")+File.separator+"RockMon";
	public static String METADIR = APPWORKDIR+File.separator+".meta";
	public static String STATIONSDIR = APPWORKDIR+File.separator+"Stations";
	public static String UPDATESDIR = APPWORKDIR+File.separator+"Updates";
	public static String ROCKTALKDIR = METADIR+File.separator+"rocktalk";
	
	public static String APPCFGFILE = METADIR+File.separator+"rockmon.cfg";
	public static String ROCKTALKJAR = ROCKTALKDIR+File.separator+"RockTalk.jar";
	
	public static String REBOOTTAG = "Reboot";
	public static String SNSCALTAG = "SNSCal";
	public static String KBTRITAG = "KBTri";
	public static String DATADLTAG = "DataDownload";
	
  // Status of each reporting unit, keyed by RMId.
  public static Hashtable StatusList = new Hashtable();
  public static Hashtable WidgetList = new Hashtable();

	// Reads a line delimited by CR or LF; empty lines are skipped.
	// maxLen ... max acceptable len for the line, its terminator included (exception if exceeded)
	// timeoutSecs ... time to wait for a complete line
	public static String readLine(InputStream in, int maxLen, int timeoutSecs) throws Exception{
		StringBuffer sb = new StringBuffer();
		// The timeout counts only time spent sleeping while no byte is available: 5 ms on the
		// first idle wait, then 50 ms, reset to 5 after each byte.
		int rxTmo = timeoutSecs*1000;
		int napTmo=5;
		int b;
		
		while (rxTmo > 0){
			if (in.available() >= 1){
				napTmo=5;
				// A read of zero or -1 (end of stream) is an error, so a NUL byte aborts the line.
				b = in.read(); if (b <= 0) throw new Exception("readLine error.");
				// Every byte counts toward maxLen, the terminator too: with maxLen 3, "AB\r"
				// returns "AB", while maxLen 2 throws on the CR.
				if (--maxLen < 0) throw new Exception("readLine length limit exceeded.");
				if (b==13 || b==10){
					// A CR or LF with nothing buffered is skipped, so the LF after a CR that ended
					// the previous line is consumed by the next call.
					if (sb.length() > 0) return sb.toString();
				}else{
					sb.append((char)b);
				}
			}else{
				Thread.sleep(napTmo);
				rxTmo -= napTmo;
				napTmo=50;
			}
		}
		throw new Exception("readLine timeout.");
	}
	
}
