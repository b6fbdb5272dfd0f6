/*
 * Runs a monitoring server. At startup it creates the work directories, reads settings, runs a
 * license state machine through GUI dialogs, and then starts a TCP server thread for reporting
 * units and, optionally, a small HTTP status server. On the HTTP side, RxWorker accepts
 * connections one at a time and applies a rate check, a host whitelist and a loopback rejection.
 * It then hands each connection to a TxWorker and waits up to a minute for it to finish before
 * accepting the next. TxWorker either serves one of two image files from the metadata directory or
 * a status page that getHomePage builds from RMGlobal.StatusList and WidgetList. Shared state
 * lives in static fields: the current request's host names, per-host last-request times and the
 * log file, which main creates before anything calls logMsg.
 */
package kmi.rockmon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.LogFile;
import kmi.tools.MD5Calc;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.UserMsg;

public class RMServer {
	/**
	 * States of the license loop in main; each pass of the loop handles one state and picks the
	 * next.
	 */
	public static final int INITIAL_CHECK = 1;
	public static final int HAVE_A_LICENSE = 2;
	public static final int ENTER_YOUR_LICENSE1 = 3;
	public static final int ENTER_YOUR_LICENSE2 = 4;
	public static final int VALIDATION_CHECK = 5;
	public static final int DEMO_MODE = 6;
	public static final int NORMAL_OPERATION = 7;
	
	
	/**
	 * These three constants are concatenated with a squeezed customer name to form the input of
	 * the license digests.
	 */
	public static final int SECRET_SAUCE = 8781;
	public static final String SECRET_NAME = "RockMon";
	public static final String SECRET_FREE = "RockFree";
	
	/**
	 * Created in main before the license dialogs, which use it as their parent window.
	 */
	public static RMUI ui = null;
	public static RockMonDemoTimer demo = null;
	/**
	 * Stays -1 unless WebPort is configured; main starts the HTTP server only when it is above
	 * zero.
	 */
	public static int webPort = -1;
	/** rock statuses webpage refresh seconds */
	public static int _refresh = 30;
	public static int _buttonHeight = 100;
	/**
	 * Stays null when WhiteList is absent or has no tokens, in which case RxWorker accepts any
	 * host except 127.0.0.1.
	 */
	public static Vector _whiteList = null;
	
	/**
	 * RxWorker holds this lock around each accept-and-serve cycle.
	 */
	public static Object _sync = new Object();
	/**
	 * Chosen once per run and appended as a query to the banner image URL, so a browser's cached
	 * copy goes stale after each restart.
	 */
	public static long _random;
	public static LogFile _logFile = null;
	public static int _logSize = 100;
	/**
	 * Maps a client host string to the time of its last HTTP request as a Long, so repeat page
	 * refreshes are not all logged.
	 */
	public static Hashtable _connections = null;
	public static boolean _freeVersion = false;
	public static RxWorker _rxWorker = null;
	public static ServerSocket _serverSocket = null;
	/**
	 * Set by TxWorker.start just before its thread starts and read by its run method, so each
	 * request overwrites the previous one's values.
	 */
	public static String _hostname = null;
	public static String _xhostname = null;
	public static String _localHost = null;
	public static String _localHostWithPort = null;
	
	public static String _backgroundImage = "background_stripe.gif";
	public static String _tableTitleFontColor = "#FFFFFF";
	public static String _tableTitleBarColor = "#000000";
	public static String _tableBackgroundColor = "#F0F0F0";
	public static String _tableFontColor = "#000000";
	public static String _pageBackgroundColor = "#E0E0E0";
	public static String _pageFontColor = "#000000";
	public static String _alertFontColor = "#E00000";
	public static String _stylingDetails = "link=\"#0011CC\" " + 
		"alink=\"#FF3333\" vlink=\"#0011CC\" bgcolor=\"#E0E0E0\" " + 
		"style=\"font-family: Tahoma, Arial, helvetica, sans-serif; " +
		"font-size:13px; line-height: 18px;\"";
	public static String _tableStyling = 
		"font-family: Tahoma, Arial, helvetica, sans-serif; " +
		"font-size:13px; line-height: 18px;";

	/**
	 * Errors anywhere in startup are printed and end the process with status 1.
	 */
	public static void main(String[] args) 
	{
		try {
			RMUtil.mkCriticalDir(RMGlobal.APPWORKDIR);
			RMUtil.mkCriticalDir(RMGlobal.METADIR);
			RMUtil.mkCriticalDir(RMGlobal.STATIONSDIR);
			RMUtil.mkCriticalDir(RMGlobal.UPDATESDIR);
			RMUtil.mkCriticalDir(RMGlobal.ROCKTALKDIR);
			
			// Every setting below falls back to its default when the key is missing.
			int tcpPort = RMUtil.getAppCfg().getInt("TCPPort", RMGlobal.DEFAULTPORT);
			webPort = RMUtil.getAppCfg().getInt("WebPort", -1);
			_refresh = RMUtil.getAppCfg().getInt("Refresh", 30);
			_buttonHeight = RMUtil.getAppCfg().getInt("ButtonHeight", 100);
			String whstr = RMUtil.getAppCfg().getValue("WhiteList");
			int logSize = RMUtil.getAppCfg().getInt("LogSize", 100);
			
			if (whstr != null) {
				// Entries may be separated by spaces, commas or semicolons, e.g. "10.0.*,
				// 192.168.1.*" gives two patterns.
				StringTokenizer st = new StringTokenizer(whstr, " ,;");
				if (st.countTokens() > 0) {
					_whiteList = new Vector();
					while (st.hasMoreTokens()) {
						_whiteList.add(st.nextToken());
					}
				}
			}
			_logFile = new LogFile(RMGlobal.METADIR + File.separator + "RockMonWebLog.txt");
			// LogSize is given in KB, so the default of 100 allows about 102400 bytes.
			_logFile.setMaxSize(logSize * 1024, 100);
			logMsg("Startup of v" + RMGlobal.VERMAJOR + "." + RMGlobal.VERMINOR + " (c) 2017-2023 Acme");
			
			_connections = new Hashtable();
			_random = new Random().nextLong();
			ui = new RMUI();
			int status = INITIAL_CHECK;
			int ok = 1;
			String license = null;
			String custname = null;
			String custsqueeze = null;
			_freeVersion = false;
			
			// Unit connections stay disabled until the loop reaches NORMAL_OPERATION, or until the
			// demo timer enables them.
			RMServerConnection.disabled(true);

			// The loop ends only when ok is set to 0, which happens in DEMO_MODE and
			// NORMAL_OPERATION.
			while (ok != 0) {
				switch (status) {
				case INITIAL_CHECK:
					custname = RMUtil.getAppCfg().getValue("CustName");
					custsqueeze = RMUtil.getAppCfg().getValue("CustSqueeze");
					license = RMUtil.getAppCfg().getValue("Authentication");
					// A stored license needs all three values. The stored CustSqueeze is used as
					// is and is not recomputed from CustName.
					if (custname != null && custsqueeze != null && license != null)
					{
						status = VALIDATION_CHECK;
						break;
					}
					status = HAVE_A_LICENSE;
					break;
				case HAVE_A_LICENSE:
					if (GUI.getYesNo(ui, "Do you have a license code for the Acme Rock Monitor?", "Rock Monitor License Check"))
					{
						status = ENTER_YOUR_LICENSE1;
						break;
					}
					status = DEMO_MODE;
					break;
				case ENTER_YOUR_LICENSE1:
					custname = GUI.getString(ui, "Customer name (as specified in license)", "License entry");
					// Cancelling or entering nothing restarts from INITIAL_CHECK, which asks the
					// license question again unless a full stored license exists.
					if (custname == null || custname.equals("")) {
						status = INITIAL_CHECK;
						break;
					}
					custsqueeze = squeeze(custname);
					status = ENTER_YOUR_LICENSE2;
					break;
				case ENTER_YOUR_LICENSE2:
					license = GUI.getString(ui, "Authorization code (as sent)", "License entry");
					if (license == null || license.equals("")) {
						status = INITIAL_CHECK;
						break;
					}
					// The entered code is upper-cased before comparison, so the expected digest
					// string must match in that form.
					license = license.toUpperCase();
					// The paid check is tried first. Values are saved only after one of the two
					// checks passes, and VALIDATION_CHECK then repeats that check.
					if (validateLicensePaid(custname, custsqueeze, license))
					{
						RMUtil.getAppCfg().setValue("CustName", custname);
						RMUtil.getAppCfg().setValue("CustSqueeze", custsqueeze);
						RMUtil.getAppCfg().setValue("Authentication", license);
						status = VALIDATION_CHECK;
						_freeVersion = false;
						break;
					}
					if (validateLicenseFree(custname, custsqueeze, license))
					{
						RMUtil.getAppCfg().setValue("CustName", custname);
						RMUtil.getAppCfg().setValue("CustSqueeze", custsqueeze);
						RMUtil.getAppCfg().setValue("Authentication", license);
						status = VALIDATION_CHECK;
						_freeVersion = true;
						break;
					}
					GUI.error(ui, "INVALID LICENSE!\n\nYou entered:\nCustomer: " + custname + "\nCode: " + license);
					status = HAVE_A_LICENSE;
					break;
				case VALIDATION_CHECK:
					if (validateLicensePaid(custname, custsqueeze, license))
					{
						// The splash dialog is skipped only when the first argument is -nosplash,
						// in any letter case.
						if (args.length <= 0 || !args[0].equalsIgnoreCase("-nosplash"))
							GUI.info(ui, "Acme Rock Monitor\n\nLicensed to:\n" + custname);
						status = NORMAL_OPERATION;
						_freeVersion = false;
						break;
					}
					if (validateLicenseFree(custname, custsqueeze, license))
					{
						if (args.length <= 0 || !args[0].equalsIgnoreCase("-nosplash"))
							GUI.info(ui, "Acme Rock Monitor\n\nFREE VERSION Licensed to:\n" + custname);
						status = NORMAL_OPERATION;
						_freeVersion = true;
						break;
					}
					GUI.error(ui, "INVALID LICENSE!\n\nThis is NOT a valid license for:\nCustomer: " + custname + "\nCode: " + license);
					status = HAVE_A_LICENSE;
					break;
				case DEMO_MODE:
					GUI.info(ui, "Without a valid license, Acme Rock Monitor\n"
							+ "will operate in demo mode for approximately two hours,\n"
							+ "after which it will stop working.\n\nContact sales@acme.example to obtain a license.");
					ui.setCustomer(null);
					// The timer thread starts itself in its constructor; leaving the loop here
					// skips the connection enabling done in NORMAL_OPERATION.
					demo = new RockMonDemoTimer(2);
					ok = 0;
					_freeVersion = false;
					break;
				case NORMAL_OPERATION:
					ui.freeVersion(_freeVersion);
					ui.setCustomer(custname);
					RMServerConnection.disabled(false);
					RMServerConnection.freeVersion(_freeVersion);
					ok = 0;
				}
			}
			// The TCP server always starts. The web server also starts if WebPort is positive and
			// both the address lookup and the listening socket succeed.
			Misc.sleep(2000L);
			ui.status("Waiting for units to report in...");
			Thread tcpThread = new Thread(
				new TCPServer(new RMServiceProvider(), tcpPort), "RockMonServer");
			tcpThread.start();
			if (webPort > 0) {
				boolean trouble = false;
				try {
					_localHost = Misc.getMyOutsideIPAddress(null);
					// Backlog of 10 pending connections; the socket is shared with RxWorker
					// through _serverSocket.
					_serverSocket = new ServerSocket(webPort, 10);
					_localHostWithPort = _localHost + ":" + webPort;
				}
				catch (Exception ex) {
					GUI.error(ui, "Failed to start RockMon web server!");
					logMsg("Failed to start RockMon web server!");
					trouble = true;
				}
				// The null check on _rxWorker means at most one web worker is started per process.
				if (!trouble && _rxWorker == null)
				{
					_rxWorker = new RxWorker("RockMonWeb", webPort);
					_rxWorker.start();
				}
			}
			// Keeps main alive for as long as the TCP server thread runs.
			tcpThread.join();
		}
		catch (Exception ex) {
			System.err.println(ex.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Writes to stdout and to the web log, flushing each time; _logFile must already exist.
	 */
	static void logMsg(String aMsg) 
	{
		System.out.println(aMsg);
		_logFile.append("RockMon", aMsg);
		_logFile.flush();
	}

	/**
	 * Keeps only letters and digits, upper-cased; e.g. "Rock & Co., Ltd" becomes "ROCKCOLTD". An
	 * empty or all-punctuation name gives "".
	 */
	public static String squeeze(String input) 
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(Character.toUpperCase(c));
			}
		}
		return sb.toString();
	}

	/**
	 * check a paid license code
	 * @param customer customer name (not used in the check)
	 * @param custsqueeze squeezed customer name
	 * @param license authorization code
	 * @return true if the code matches
	 */

	public static boolean validateLicensePaid(String customer, String custsqueeze, String license) {

		// Digest input is the name constant, the squeezed name and the decimal number. The MD5
		// bytes become two hex digits each, and the whole string must equal the code exactly.
		String ms = new StringBuffer(SECRET_NAME + custsqueeze + SECRET_SAUCE)
				.toString();
		byte m[] = ms.getBytes();
		
		try {
			byte[] md5digest = MD5Calc.calc(m, 0, m.length);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < md5digest.length; i++) {
				sb.append(Misc.toHex(md5digest[i], 2));
			}
			if (!sb.toString().equals(license))
				return false;
		} catch (Exception e) {
			return false;
		}

		return true;		
	}
	
	/**
	 * Same check as validateLicensePaid but with SECRET_FREE as the prefix, so one squeezed name
	 * yields different paid and free codes.
	 */
	public static boolean validateLicenseFree(String customer, String custsqueeze, String license) {

		String ms = new StringBuffer(SECRET_FREE + custsqueeze + SECRET_SAUCE)
				.toString();
		byte m[] = ms.getBytes();
		
		try {
			byte[] md5digest = MD5Calc.calc(m, 0, m.length);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < md5digest.length; i++) {
				sb.append(Misc.toHex(md5digest[i], 2));
			}
			if (!sb.toString().equals(license))
				return false;
		} catch (Exception e) {
			return false;
		}

		return true;		
	}

	/**
	 * Matches value against pattern, where '*' stands for any run of characters, by tracking the
	 * set of pattern positions reachable after each character. A null pattern matches everything.
	 */
	public static boolean wildcardMatch(String pattern, String value) {
		int pLength;
		boolean p[];
		boolean p2[];
		
		if (pattern == null) return true;
		value += '\0';
		pattern += '\0';
		pLength = pattern.length();
		p = new boolean[pLength + 1];
		p2 = new boolean[pLength + 1];
		
		// p2 is the set of positions reached before the current character; position 0 starts
		// reachable.
		p2[0] = true;
		for (int i = 0; i < value.length(); i++) {
			char v = value.charAt(i);
			p = new boolean[pLength + 1];
			for (int j = 0; j < pLength; j++) {
				char a = pattern.charAt(j);
				// A '*' may match nothing, so the next position is reachable without consuming a
				// character. Because j increases, that position is examined in this same pass.
				if (p2[j] && a == '*') 
					p2[j + 1] = true;
				if (p2[j] && a == v) 
					p[j + 1] = true;
				if (p2[j] && a == ',') 
					p[j + 1] = true;
				// A '*' may also absorb the current character, staying on the star or moving past
				// it.
				if (p2[j] && a == '*') 
					p[j ] = true;
				if (p2[j] && a == '*') 
					p[j + 1] = true;
			}
			// After the last character, including the terminator, p holds the reachable set; the
			// result is whether the end position is in it.
			p2 = p;
		}
		return p[pLength];
	}
	
	/**
	 * Enforces the demo period: runs _hours one-minute sleeps, then disables unit connections,
	 * warns and exits the process.
	 */
	public static class RockMonDemoTimer extends Thread
	{
		private int _hours;
		
		public RockMonDemoTimer(int maxHours)
		{
			_hours = maxHours;
			start();
		}
		public void run() {
			int mins = _hours * 60;
			// Unit connections are enabled in demo mode only when the config file was modified
			// within the last 7 days; otherwise they remain disabled as main left them.
			long mod = new File(RMGlobal.APPCFGFILE).lastModified();
			if (Math.abs(System.currentTimeMillis() - mod) < 7 * 24 * 60 * 60 * 1000L) { //within 1 week
				RMServerConnection.disabled(false);
			}
			for (int i = 0; i < mins; i++)
			{
				long now = System.currentTimeMillis();
				Misc.sleep(60 * 1000L);
				// A one-minute sleep that finishes in under 30 seconds by the wall clock ends the
				// countdown at once.
				if (System.currentTimeMillis() - now < 30 * 1000L) break; //break if clock changed
			}
			RMServerConnection.disabled(true);
			GUI.warning(ui, "Rock Monitor Demo period expired.\n\nPlease contact sales@acme.example");
			System.exit(1);
		}
	}
	
	/**
	 * Accepts HTTP connections on _serverSocket and serves them one at a time until accepting
	 * returns null.
	 */
	private static class RxWorker extends Thread
	{
		int _port = 0;
		
		public RxWorker(String name, int port)
		{
			super(name);
			_port = port;
		}
		
		public void run() {
			boolean ok = true;
			// Holds recent accept timestamps; with the trim below it never exceeds 66 entries.
			Vector v = new Vector();
			
			try {
				while (ok) {
					// While everything is stopped, the worker polls once per second and accepts
					// nothing.
					if (!RMServerConnection.EverythingStopped()) {
						synchronized (_sync) {
							boolean doThrottle = false;
							// The current time is counted as well, so more than 60 stamps within
							// the last 10 seconds turns on the longer pause after this request.
							if (v.size() > 65) v.removeElementAt(0);
							int recentCount = 0;
							long now = System.currentTimeMillis();
							v.add(now);
							for (int i = 0; i < v.size(); i++) {
								long stamp = (Long)v.get(i);
								if (stamp > (now - 10 * 1000L)) 
									recentCount++;
							}
							if (recentCount > 60) {
								logMsg("Throttling connections");
								doThrottle = true;
							}
							DataConnection con = waitForConnection(_port);
							// A null connection means stopping began while waiting, and the worker
							// thread ends.
							if (con == null) break;
							long dt = System.currentTimeMillis();
							String hostname = "";
							String xhostname = "";
							
							// Only the first whitespace-separated token of the remote address
							// string is used as the host.
							StringTokenizer st = new StringTokenizer(
									((SimpleSocket)con).getRemoteAddressString());
							if (st.hasMoreTokens()) {
								hostname = st.nextToken();
								xhostname = hostname;
							}
	
							// With a whitelist, the host must match at least one pattern through
							// wildcardMatch, or the connection is dropped without any reply.
							if (_whiteList != null) {
								boolean allowed = false;
								for (int i = 0; i < _whiteList.size(); i++) {
									if (wildcardMatch((String)_whiteList.get(i), hostname))
									{
										allowed = true;
										break;
									}
								}
								if (!allowed) {
									UserMsg.debug(getName() + " " + "Rejected HTTP request from: " + hostname);
									con.disconnect();
									continue;
								}
							}
							// Loopback requests are always refused, whatever the whitelist holds.
							if (hostname.equals("127.0.0.1")) {
								logMsg("Rejected HTTP request from: " + hostname);
								con.disconnect();
								continue;
							}
							TxWorker txw = new TxWorker(getName(), con);
							txw.start(hostname, xhostname, dt);
							// Waits up to one minute for the response; after that the next
							// connection may be accepted while this one is still being served.
							try { txw.join(60 * 1000L); } catch(InterruptedException ex) {
								System.err.println("RockMonWeb (Tx) " + ex.getMessage());
							}
							// Pauses 1 second when throttling and 50 ms otherwise before the next
							// accept, which caps the serving rate.
							if (doThrottle) 
								Misc.sleep(1000L);
							else
								Misc.sleep(50L);
						}
					}
					else
						Misc.sleep(1000L);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Blocks until a connection is accepted. Accept failures are logged and retried after one
		 * second, and null is returned if stopping begins before or just after an accept.
		 */
		private DataConnection waitForConnection(int port) {
			DataConnection con = null;
			
			while (!RMServerConnection.EverythingStopped()) {
				try {
					con = new SimpleSocket(_serverSocket);
					con.connect();
					if (RMServerConnection.EverythingStopped()) {
						con.disconnect();
						con = null;
					}
					break;
				} catch (Exception ex)
				{
					if (con != null) {
						con.disconnect();
						con = null;
					}
					System.err.println("RockMonWeb (Rx) " + ex.getMessage());
					Misc.sleep(1000L);
				}
			}
			return con;
		}
	}
	
	/**
	 * Handles one HTTP connection: reads the request and replies with a file, a 304, or the status
	 * page. The connection is always closed at the end.
	 */
	private static class TxWorker extends Thread
	{
		private DataConnection _dataCon = null;
		private long _theTimeNow = 0;
		
		public TxWorker(String name, DataConnection con)
		{
			super(name);
			_dataCon = con;
		}
		
		/**
		 * Stores the host names in the shared statics before starting the thread, so run reads the
		 * values for this request.
		 */
		public void start(String localName, String xname, long start) {
			_hostname = localName;
			_xhostname = xname;
			_theTimeNow = start;
			super.start();
		}
		public void run() {
			long lastConnect = 0;
			
			Long lc = (Long)(_connections.get(_hostname));
			if (lc != null) 
				lastConnect = lc;
			// Logs only if this host's last request is older than five refresh intervals; with
			// _refresh 30, that is 150 seconds.
			if (lastConnect + (_refresh * 5 * 1000) < System.currentTimeMillis()) {
				logMsg("HTTP request from: " + _dataCon.toString() + " (" + _hostname + ")");
			}
			lc = new Long(System.currentTimeMillis());
			_connections.put(_hostname, lc);
			byte buf[] = new byte[800000];
			
			try {
				int bytes = 0;
				// Makes two attempts, 100 ms apart. Each reads up to 16384 bytes only if data is
				// already available, so a slow client gets no reply.
				for (int tries = 0; tries < 2; tries++) {
					if (_dataCon.getInputStream().available() > 0)
					{
						bytes = _dataCon.getInputStream().read(buf, 0, 16384);
					}
					if (bytes > 0) break;
					Misc.sleep(100L);
				}
				if (bytes <= 0) { // skip it
				}
				else {
					if (new String(buf, 0, bytes) != null) {
						if (bytes > 0) {
							// Only the first three bytes decide the method; anything other than
							// GET in any case is logged and gets no reply.
							String line = new String(buf, 0, 3);
							// line reported now:
							String rptline = new String(buf, 0, bytes);
							StringTokenizer st = new StringTokenizer(rptline);
							if (line.equalsIgnoreCase("GET"))
							{
								st.nextToken(); //skip GET
								if (st.hasMoreTokens()) {
									String fn = st.nextToken();
									// Encoded separators are turned into '/' before the file-name
									// checks, so they count when finding the last separator.
									fn = strReplace(fn, "%5C", "/");  // encoded backslash counts as a path separator
									fn = strReplace(fn, "%2F", "/");  // encoded slash counts as a path separator
									// Only these two path prefixes can return a file. The name
									// after the last separator, with any query removed, is mapped
									// to the fixed file in METADIR.
									if (fn.startsWith("/RockMonBanner.png") || fn.startsWith("/favicon.ico")) {
										int x = fn.lastIndexOf('\\');
										if (x < 0) x = fn.lastIndexOf('/');
										if (x >= 0) {
											File fs = null;
											int y = fn.lastIndexOf('?');
											if (y > 0) {
												fn = fn.substring(0, y);
											}
											String fn2 = fn.substring(x + 1);
											if (fn2.equalsIgnoreCase("favicon.ico")) {
												fn2 = RMGlobal.METADIR + File.separator + "favicon.ico";
											}
											if (fn2.equalsIgnoreCase("RockMonBanner.png")) {
												fn2 = RMGlobal.METADIR + File.separator + "RockMonBanner.png";
											}
											fs = new File(fn2);
											// The file must exist, and the requested name must
											// pass securityCheckOK.
											if (fs.exists() && securityCheckOK(fn.substring(x + 1)))
											{
												int offset;
												
												// Everything after the header name, to the end of
												// the request, is treated as the date. A 304 is sent
												// only if it begins with the file time formatted in
												// GMT.
												if ((offset = rptline.indexOf("If-Modified-Since:")) >= 0) {
													String date = rptline.substring(offset + 18).trim();
													
													SimpleDateFormat fmt = 
														new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
													fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
												    if (date.indexOf(fmt.format(new Date(fs.lastModified()))) == 0) {
														txHTMLNotModified(_dataCon);
														return;
													}
												}
												// The MIME type comes from the mapped file name's
												// extension.
												if (fn2.indexOf(".png") > 0) {
													txHTMLBinaryFile(_dataCon, fn2, fs.lastModified(), "image/png");
													return;
												}
												if (fn2.indexOf(".ico") > 0) {
													txHTMLBinaryFile(_dataCon, fn2, fs.lastModified(), "image/x-icon");
													return;
												}
											}
										}
									}
								}
								// every other GET is answered with the status page
								String page = getHomePage(_xhostname);
								if (page != null) txHTMLPage(_dataCon, page);
							} else {
								logMsg("Unknown HTTP request: " + line);
							}
						}
					}
				}
			} catch (IOException ie) {
			} finally {
				_dataCon.disconnect();
			}
		}
	}

	static private int _whits = 0;
	
	/**
	 * Synchronized so that _whits and the DisableAll flag are updated by one caller at a time
	 * while the page is built.
	 */
	private synchronized static String getHomePage(String host) {
		_whits++;
		
		// The refresh target cycles through datastat0 to datastat8. Any GET path that is not an
		// image yields this same page, so each value works.
		String refr = "<META http-equiv=\"Refresh\" content=\"" + _refresh + "; URL=datastat" + (_whits % 9) + "\">";
		String pager = 
			"<!DOCTYPE html><HTML><HEAD>" +
			"<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\r\n" +
			"<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n" +
			"<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n" +
			"<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n" +
			refr + "<TITLE>";
		
		httpBuffer rval = new httpBuffer(pager);
		rval.append("Acme RockMon");
		rval.append("</TITLE></HEAD>");
		rval.append("<BODY " + _stylingDetails + ">");
		rval.header();
		rval.append("Acme Rock Monitor");
		rval.noheader();
		
		String fn = RMGlobal.METADIR + File.separator + "RockMonBanner.png";

		if (new File(fn).exists()) {
			rval.append("<CENTER><IMG SRC=\"/RockMonBanner.png?" + _random + "\" galleryimg=\"no\"></CENTER>");
		}

		rval.hr();
		
		rval.center();
		// Columns are the square root of the widget count, clamped to 2..32; e.g. 10 widgets give
		// 3 columns and 2000 give 32.
		int xsize = (int)Math.sqrt(RMGlobal.WidgetList.size());
		if (xsize < 2) xsize = 2;
		if (xsize > 32) xsize = 32;
		
		rval.append("<script> var buttonWidth = (window.innerWidth*4/5/" + xsize + ")+\"px\" </script>");
	
		rval.table();
		rval.tr();
		int idx = 0; // buttons in the current row
		int ndx = 0; // button id
		String color = "DC6464";
		// Set for the whole page build and cleared just before returning.
		RMServerConnection.DisableAll = true;
		
		String names[] = new String[RMGlobal.StatusList.size()];
		String keys[] = new String[RMGlobal.StatusList.size()];
		
		int count = 0;
		Enumeration enu = RMGlobal.StatusList.keys();

		while (enu.hasMoreElements()) {
			String key = (String)enu.nextElement();
			ConfigFile config = (ConfigFile)RMGlobal.StatusList.get(key);
			String text = "Unk";
			
			if (config != null) {
				text = config.getValue("StationId", text);
			}
			names[count] = text;
			keys[count++] = key;
		}
		// Bubble sort on StationId keeps keys aligned with names, so buttons appear in station
		// order.
		boolean swapped = true;
		while (swapped) {
			swapped = false;
			
			for (int i = 0; i < RMGlobal.StatusList.size() - 1; i++) {
				if (names[i].compareTo(names[i + 1]) > 0) {
					String name = names[i];
					String nameKey = keys[i];
					names[i] = names[i + 1];
					names[i + 1] = name;
					keys[i] = keys[i + 1];
					keys[i + 1] = nameKey;
					swapped = true;
				}
			}
		}
		
		for (int i = 0; i < RMGlobal.StatusList.size(); i++) {
			String key = keys[i];
			JButton button = (JButton)RMGlobal.WidgetList.get(key);
			ConfigFile config = (ConfigFile)RMGlobal.StatusList.get(key);
			String text = "Unk";
			if (config != null) {
				text = config.getValue("StationId", text);
				// A station late by even one minute is shown in cyan whatever its SOHInfo says;
				// otherwise OK is green, RECENT_RESTART is yellow and anything else is red.
				if (calcLatenessMins(config) > 0)
					color = "00DCF0";
				else {
					String sInfo = config.getValue("SOHInfo", "Error");
					if (sInfo.equalsIgnoreCase("OK"))
						color = "64DC64";
					else if (sInfo.equalsIgnoreCase("RECENT_RESTART"))
						color = "F0F064";
					else
						color = "DC6464";
				}
			}
			rval.td();
			rval.fontsize();
			rval.append("<INPUT id=X" + ndx + " TYPE=BUTTON style=\"font-weight:bold;background-color:#" + color + "\" VALUE=\"" + htmlEscape(text) + "\"");
			// The alert text is first escaped for a single-quoted JavaScript string, then for the
			// HTML attribute. The browser decodes the attribute before running the script, so the
			// order matters.
			rval.append(" ONCLICK=\"alert('" +
					htmlEscape(helpFix(key) + "\\n\\n" + getTooltip(key, config)) + "')\"");
			rval.append(">");
			rval.append("<script> document.getElementById(\"X" + ndx +"\").style.width=buttonWidth;document.getElementById(\"X" + ndx +"\").style.height=\"" + _buttonHeight + "px\" </script>");
			// After xsize buttons a new row is started; a partly filled last row is followed by
			// one more row tag below.
			if (++idx >= xsize) {
				rval.tr();
				idx = 0;
			}
			ndx++;
		}

		if (idx > 0)
			rval.tr();
		rval.notable();
		rval.br();
		
		rval.append("<FORM ACTION=\"links\">");
		rval.noform();
		rval.append("" + RMGlobal.WidgetList.size() + 
			" Stations Reported as of " + formatTimeString(System.currentTimeMillis()));
		rval.nocenter();
		rval.append("</body>");
		rval.append("</html>");
		RMServerConnection.DisableAll = false;
		return rval.toString();
	}
	
	/**
	 * Escapes text for a single-quoted JavaScript string; e.g. O'Neil becomes O\'Neil and a
	 * newline becomes \n. Null stays null.
	 */
	static String helpFix(String s) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/** escape text for use inside a double-quoted HTML attribute */
	private static String htmlEscape(String s) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/** convert time field to readable format
	 * @return readable string form of timeField
	 */
	private static String formatTimeString(long timeField) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String abbrev = sdf.getTimeZone().getDisplayName();
		return sdf.format(new Date(timeField)) + " " + abbrev;	
	}

	/**
	 * Minutes since RxEpochSecs minus a grace of the interval plus 2 plus one percent of it. E.g.
	 * interval 60 with the last report 70 minutes ago gives 70 - 62 = 8, which is late; interval
	 * 300 allows 305.
	 */
	private static int calcLatenessMins(ConfigFile config) {
		long nowSecs = System.currentTimeMillis() / 1000;
		int rptIntervalMins = config.getInt("RptIntervalMins", 0);
		return (int)((nowSecs - config.getLong("RxEpochSecs", 0)) / 60 ) - 
			(rptIntervalMins + 2 + rptIntervalMins / 100);
	}
	
	/**
	 * Builds the alert body from the config's tags, sorted by name with their values, then SOHInfo
	 * and any lateness. It relies on the config having at least two tags.
	 */
	private static String getTooltip(String key, ConfigFile config)
	{
		StringBuffer sb = new StringBuffer();
		String[] names = new String[config.size()];
		
		Enumeration enu = config.getTags();
		for (int i = 0; i < names.length; i++) {
			String name = (String)enu.nextElement();
			// SOHInfo is blanked so that it sorts first and is skipped by starting at index 1. It
			// is then appended separately at the end.
			if (name.equalsIgnoreCase("SOHInfo"))
				names[i] = "";
			else
				names[i] = name;
		}
		Arrays.sort(names);
		sb.append(helpFix(names[1])); 
		sb.append(": "); 
		sb.append(helpFix(config.getValue(names[1])));
		for (int i = 2; i < names.length; i++) {
			sb.append("\\n"); // for JavaScript
			sb.append(helpFix(names[i])); 
			sb.append(": "); 
			sb.append(helpFix(config.getValue(names[i])));
		}
		
		sb.append("\\n\\nSOHInfo: ");
		String sInfo = config.getValue("SOHInfo", "");
		sb.append(helpFix(sInfo));

		int timelateMins = calcLatenessMins(config);
		if (timelateMins > 0)
			sb.append("\\n\\nLate reporting by " + timelateMins + " min.");
		
		return sb.toString();
	}

	private static void txHTMLPage(DataConnection dataCon, String msg) {

		SimpleDateFormat fmt = 
			new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Last-Modified is set one minute in the past, and Content-Length counts the page's bytes
		// in the platform default charset.
		String lm = fmt.format(new Date(System.currentTimeMillis() - (1 * 60 * 1000L)));
		String dat = fmt.format(new Date());
		byte[] msgreply = msg.getBytes();
		
		String head1 = 
			"HTTP/1.1 200 OK\r\n" + 
			"Server: Acme RockMonWeb HTTPConfig\r\n" +
			"Allow: GET\r\n" + 
			"Date: " + dat + "\r\n" + 
			"Cache-Control: no-cache\r\n" + 
			"Last-Modified: " + lm + "\r\n" + 
			"Content-Length: " + msgreply.length + "\r\n";
		String head = 
			head1 +
			"Content-Type: text/html\r\n\r\n";
		
		try {
			dataCon.getOutputStream().write(head.getBytes());
			dataCon.getOutputStream().write(msgreply);
			dataCon.getOutputStream().flush();
		} catch (IOException ie) {
		}
	}

	/**
	 * Streams a file after headers built from its length and the given modification time.
	 * Content-Length is fixed from the file size at the start.
	 */
	private static void txHTMLBinaryFile(DataConnection dataCon, String fn, long lastMod, String mimeType) {

		SimpleDateFormat fmt = 
			new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		String lm = fmt.format(new Date(lastMod));
		String dat = fmt.format(new Date());
	    PrintStream out = new PrintStream(dataCon.getOutputStream());
		File fs = new File(fn);
		
		int bytesToRead = (int)fs.length();
		final int blockSize = 10000;
		
		String head1 = 
			"HTTP/1.1 200 OK\r\n" + 
			"Server: Acme RockMonWeb HTTPConfig\r\n" +
			"Date: " + dat + "\r\n" + 
			"Content-Length: " + bytesToRead + "\r\n" + 
			"Last-Modified: " + lm + "\r\n" + 
			"Content-Type: " + mimeType + "\r\n";
	    String head = 
			head1 + 
			"\r\n";

		try (BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(fs))) {
			out.write(head.getBytes());
			
			// Sends the file in blocks of at most 10000 bytes; e.g. 25000 bytes go out as 10000,
			// 10000 and 5000.
			while (bytesToRead > 0) {
				int length = bytesToRead;
				
				if (length > blockSize) length = blockSize;
				byte[] abuff = new byte[length];
				int x = 0;
				for (int c = 0; (x < length && c != -1); x++) {
					if ((c = bis.read()) != -1)
						abuff[x] = (byte)c;
				}
				out.write(abuff);
				bytesToRead -= length;
			}
		} catch (IOException ie) {
		}
	}

	private static void txHTMLNotModified(DataConnection dataCon) {

		String head =
			"HTTP/1.1 304 Not Modified\r\n";
		try {
			dataCon.getOutputStream().write(head.getBytes());
			dataCon.getOutputStream().flush();
		} catch (IOException ie) {
		}
	}

	/**
	 * Accumulates the page in a StringBuffer. Helper methods append tags, taking colors and styles
	 * from the static fields; fontsize appends nothing.
	 */
	private static class httpBuffer
	{
		StringBuffer buf;
		
		public httpBuffer(String s)
		{
			buf = new StringBuffer(s);
		}
		public void append(String s) {
			buf.append(s);
		}
		public void append(StringBuffer s) {
			buf.append(s.toString());
		}
		public String toString() {
			return buf.toString();
		}
		public StringBuffer toStringBuffer() {
			return buf;
		}
		public void center() {
			buf.append("<CENTER>");
		}
		public void nocenter() {
			buf.append("</CENTER>");
		}
		public void p() {
			buf.append("<P>");
		}
		public void pcenter() {
			buf.append("<P align=\"center\">");
		}
		public void nop() {
			buf.append("</P>");
		}
		public void form() {
			buf.append("<FORM>");
		}
		public void form(String name) {
			buf.append("<FORM name=\"" + name + "\">");
		}
		public void noform() {
			buf.append("</FORM>");
		}
		public void hr() {
			buf.append("<HR>");
		}
		public void br() {
			buf.append("<BR>");
		}
		public void td() {
			buf.append("<TD bgcolor=\"" + _tableBackgroundColor + "\">");
		}
		public void td(String color) {
			buf.append("<TD bgcolor=\"" + color + "\">");
		}
		public void notd() {
			buf.append("</TD>");
		}
		public void tr() {
			buf.append("<TR>");
		}
		public void trLeft() {
			buf.append("<TR ALIGN=LEFT>");
		}
		public void th(String color) {
			buf.append("<TH bgcolor=\"" + color + "\">");
		}
		public void body(String bgcolor) {
			buf.append("<BODY " + _stylingDetails + " bgcolor=\"" + bgcolor + "\">");
			fontsize();
		}
		public void font(String color) {
			buf.append("<FONT color=\"" + color + "\">");
		}
		public void nofont() {
			buf.append("</FONT>");
		}
		public void fontsize() {
		}
		public void table() {
			buf.append("<TABLE width=80%% " + "style=\"" + _tableStyling + "\" " + "BORDER=\"1\" BGCOLOR=\"" + _tableBackgroundColor + "\" BORDERCOLORLIGHT=\"#B0B0B0\" BORDERCOLORDARK=\"#000000\">");
		}
		public void tableLeft() {
			buf.append("<TABLE style=\"" + _tableStyling + "\" ALIGN=\"LEFT\" " + "BORDER=\"1\" BGCOLOR=\"" + _tableBackgroundColor + "\" BORDERCOLORLIGHT=\"#B0B0B0\" BORDERCOLORDARK=\"#000000\">");
		}
		public void notable() {
			buf.append("</TABLE>");
		}
		public void noselect() {
			buf.append("</SELECT>");
		}
		public void header() {
			buf.append("<H3 align=\"center\">");
		}
		public void noheader() {
			buf.append("</H3>");
		}
	}
	
	/**
	 * Rejects any name containing ".." and any character outside letters, digits and . _ - $ \ /;
	 * e.g. "favicon.ico" passes and "a b.png" fails.
	 */
	static boolean securityCheckOK(String fn) {
		
		if (fn.indexOf("..") >= 0) 
			return false;
		for (int i = 0, len = fn.length(); i < len; i++)
		{
			char c = fn.charAt(i);
			if (c == '.') continue;
			if (c == '_') continue;
			if (c == '-') continue;
			if (c == '$') continue;
			if (c == '\\') continue;
			if (c == '/') continue;
			if (c >= 'a' && c <= 'z') continue;
			if (c >= 'A' && c <= 'Z') continue;
			if (c >= '0' && c <= '9') continue;
			return false;
		}
		
		return true;
	}

	/**
	 * do a string replace operation
	 * @param line the string to process
	 * @param orig the part of string that will be replaced
	 * @param repl the replacement text
	 * @return the processed string
	 */

	static String strReplace(String line, String orig, String repl) {
		// Each pass searches the whole result again from the start, so repl must not contain orig
		// or the loop never ends; e.g. "a%2Fb%2Fc" becomes "a/b/c" in two passes.
		int x = 0;
		int oLen = orig.length();
		
		while (x >= 0) {
			if ((x = line.indexOf(orig)) >= 0) 
				line = line.substring(0, x) + repl + line.substring(x + oLen);
		}
		return line;
	}
}
