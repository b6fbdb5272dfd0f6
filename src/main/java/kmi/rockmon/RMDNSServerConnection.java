/*
 * Serves one accepted socket on its own thread. It sends a nonce and accepts the client only if
 * the reply is the hex MD5 of the client greeting plus that nonce. It then asks for the unit's
 * status, saves it as a config file under the meta directory, hands it to the UI and tells the
 * client to disconnect. The config object built in getStatus is the one passed to notifyConnect,
 * so later changes to it reach the UI's entry. A class-wide counter tracks live connections, and
 * static flags can refuse new ones.
 */
package kmi.rockmon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.tools.ByteUtil;
import kmi.tools.ConfigFile;
import kmi.tools.MD5Calc;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

/**
 * Handles one incoming client connection: handshake, status query, disconnect.
 */
public class RMDNSServerConnection extends Thread {
	public boolean Debug = false;
	
	/**
	 * Count of connections currently inside run. It is changed only under the class lock, and the
	 * finally block decrements it, so failed handshakes are counted back out.
	 */
	public static int ActiveCount = 0;
	public static boolean DisableAll = false;
	public static boolean StopEverything = false;
	
	public static void disabled(boolean disable){
		DisableAll = disable;
		StopEverything = DisableAll;
	}
	public static boolean EverythingStopped(){
		return StopEverything;
	}
	
	private SimpleSocket _ss = null;
	private String _socketInfo = "";

	private String _unitType = "";
	private String _tagNo = "";
	private String _stationId = "";
	private String _rmId = "";
	
	private InputStream _in = null;
	private OutputStream _out = null;
	private ConfigFile _statusCfg;
	
	private int _actionFlags = 0;
	
	public RMDNSServerConnection(SimpleSocket ss){
		_ss = ss;
		
		_statusCfg = new ConfigFile();
		_statusCfg.setDeferredWrite(true);
	}
	
	private void debug(String msg){
		if (!Debug) return;
		debugX(msg);
	}
	private void debugX(String msg){
		System.out.println(_rmId+" RMLocatorConnectionDBG: "+msg);
	}
	
	/**
	 * Sends the text, then the newline bytes, then flushes, since the buffered stream would
	 * otherwise hold the line while the peer waits for it.
	 */
	private void writeStr(String dat) throws Exception{
		_out.write(dat.getBytes());
		_out.write(RMDNSGlobal.NL);
		_out.flush();
	}
	

	
	/**
	 * Makes a value usable in a file name. Strings over 32 characters throw. Letters, digits and
	 * hyphens are kept and every other character becomes an underscore, so "St.1 A" gives
	 * "St_1_A".
	 */
	private String fileNameCleanStr(String s) throws Exception{
		StringBuffer sb = new StringBuffer();
		byte b;
		int maxLen=32;
		
		int n = s.length(); if (n > maxLen) throw new Exception(_socketInfo+": Unexpected long string.");
		
		for (int i=0; i < n; i++){
			b = (byte) s.charAt(i);
			if (Character.isLetterOrDigit(b) || b == '-'){
				sb.append((char)b);
			}else{
				sb.append('_');
			}
		}
		
		return sb.toString();
	}

	
	private void mkDirAsNeeded(String dirName) throws Exception{
		File dirFile = new File(dirName);
		if (!dirFile.exists()){
			if (!dirFile.mkdirs()) throw new Exception(_rmId+": Unable to make dir, "+dirFile.getPath());
		}
	}
	
	/**
	 * Reads the status as one line of up to 1024 bytes in which '~' stands for a line break. It
	 * parses the line as a config, stamps the receive time and peer name, and builds the RMId from
	 * the three cleaned fields. For example, StationId S1, UnitType R and TagNo 7 give "S1_R_7".
	 */
	private void getStatus() throws Exception{
		writeStr(RMDNSGlobal.CMD_GETSTATUS);
		String statusStr = RMDNSGlobal.readLine(_in,1024,RMDNSGlobal.RXTMOSECS);
		statusStr = statusStr.replace('~','\n');

		_statusCfg.load(statusStr);
		
		_statusCfg.setValue("RxEpochSecs", ""+(System.currentTimeMillis()/1000L));
		_statusCfg.setValue("NetInfo",_ss.getRemoteName());
		
		_stationId = fileNameCleanStr(_statusCfg.getValue("StationId","Unk"));
		_statusCfg.setValue("StationId",_stationId);
		_unitType = fileNameCleanStr(_statusCfg.getValue("UnitType","Unk"));
		_statusCfg.setValue("UnitType",_unitType);
		_tagNo = fileNameCleanStr(_statusCfg.getValue("TagNo","Unk"));
		_statusCfg.setValue("TagNo",_tagNo);
		// _rmId is part of the status file name below and prefixes later log lines, so it is set
		// before the file is written.
		_rmId = _stationId+"_"+_unitType+"_"+_tagNo;
		_statusCfg.setValue("RMId",_rmId);
		
		_statusCfg.setValue("RHUptimeHrs", null);
		_statusCfg.setValue("SOHInfo", null);
		_statusCfg.setValue("NStartups",null);
		
		_statusCfg.setValue("RHVersion", null);
		_statusCfg.setValue("RptIntervalMins", null);
		
		// Save status for query by RockTalk
		_statusCfg.setFileName(RMDNSGlobal.METADIR+File.separator+"status_"+_rmId+".cfg");
		_statusCfg.write();
	}
	
	/**
	 * Returns the text after the last platform separator, or "__UNK" when there is none or the
	 * path ends with one; with '/' as separator, "a/b/c.txt" gives "c.txt".
	 */
	private String extractFileName(String filespec){
		int i;
		
		i = filespec.lastIndexOf(File.separatorChar);
		if (i==-1 || filespec.endsWith(File.separator)) return "__UNK";
		
		return filespec.substring(i+1);
	}
	
	
	/**
	 * A path counts as stable once two length readings two seconds apart match. A non-file returns
	 * false at once, and a file that keeps growing returns false after ten tries, about twenty
	 * seconds.
	 */
	private boolean isStableFile(String filespec){
		File testFile;
		int i,n;

		testFile = new File(filespec);
		if (!testFile.isFile()) return false;
		n=10;
		for (i=0; i < n; i++){
			long len0 = testFile.length();
			Misc.sleep(2000L);
			if (testFile.length() == len0){
				return true;
			}
		}
		System.err.println("isStableFile timeout, "+filespec);
		return false;
	}

	
	/**
	 * Refreshes only the in-memory receive time on the config that notifyConnect stored; nothing
	 * is written to disk here.
	 */
	private void checkPendingOperations() throws Exception{
		_statusCfg.setValue("RxEpochSecs", ""+(System.currentTimeMillis()/1000L));
	}
	
	public void run(){
		String nonce = "";
		byte[] challenge;
		
		String expectedReply="";
		
		if (DisableAll){
			_ss.disconnect();
			return;
		}

		synchronized(RMDNSServerConnection.class){ ActiveCount++; }
		try{

			_socketInfo = _ss.toString();
			
			RMDNSUI.info("Connect "+_socketInfo);
			
			_in = new BufferedInputStream(_ss.getInputStream());
			_out= new BufferedOutputStream(_ss.getOutputStream());
			
			// Generate an augmented nonce.
			nonce = "K"+((System.currentTimeMillis()/1000L)*(long)(Math.random()*100.0+5.0));
			// The nonce is "K" followed by the epoch seconds times a factor from 5 to 104, so 1000
			// seconds with factor 42 gives "K42000". The expected reply is the hex MD5 of the
			// client greeting followed by this nonce.
			challenge = new String(RMDNSGlobal.GREETING_CLIENT+nonce).getBytes();
			expectedReply = ByteUtil.toHexString(MD5Calc.calc(challenge,0,challenge.length));
			
			// Issue challenge.
			writeStr(nonce);
			
			// Authenticate challenge.
			if (!RMDNSGlobal.readLine(_in,512,RMDNSGlobal.RXTMOSECS).equals(expectedReply)){
				throw new Exception(_socketInfo+": Invalid client handshake.");
			}

			// If we reach this point, the client has been authenticated (ie; vetted).			
			writeStr(RMDNSGlobal.GREETING_SERVER);
			
			// Order matters: notifyConnect needs the RMId that getStatus sets, and DISCONNECT is
			// sent only after the status is stored.
			getStatus();
			
			RMDNSUI.notifyConnect(_statusCfg);
			
			checkPendingOperations();
			
			writeStr(RMDNSGlobal.CMD_DISCONNECT);
			
		}catch(Exception ex){
			// A bad handshake or a read timeout is only logged here; _rmId is still empty if the
			// failure came before getStatus.
			RMDNSUI.info(_rmId+" "+ex.getMessage());
			return;
		}finally{
			synchronized(RMDNSServerConnection.class){ ActiveCount--; }
			RMDNSUI.info("Disconnect "+_socketInfo+" "+_rmId);
			
			try{ _in.close(); _out.close(); }catch(Exception ex2){}
			_ss.disconnect();
		}
	}
	
}
