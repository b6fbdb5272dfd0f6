/*
 * Runs a locator service. main reads the DNS app configuration and starts a TCP server thread for
 * unit reports. When a web port is set, it also starts an RxWorker thread that accepts browser
 * connections on a shared ServerSocket. RxWorker throttles each connection and filters it by
 * whitelist pattern and a loopback check, then hands it to a TxWorker and waits up to a minute for
 * it. TxWorker reads one request and either streams the banner or favicon or returns the home
 * page, which getHomePage builds from locator_all.cfg as a table of units. Configuration values,
 * the request-time table, the log file and the styling strings are shared through static fields.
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
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.UserMsg;

//------------------------------------------------------------------------------
// Main object for the RMDNSServer.
public class RMDNSServer {
	/**
	 * Window created in main; it is the parent of the web server startup error dialog.
	 */
	public static RMDNSUI ui = null;
    /**
     * Port for the built-in web page; a value of zero or less leaves the web server off.
     */
    public static int _webPort = -1;
	/**
	 * Port appended to every unit link unless a UnitPort_<id> entry overrides it; -1 means no port
	 * is added.
	 */
	public static int _unitPortAll = -1;
	/**
	 * Seconds between browser auto-refreshes; it also scales the window that suppresses repeated
	 * request logging.
	 */
	public static int _refresh = 30;
	/**
	 * Host patterns allowed to fetch pages; null means every non-loopback host is served.
	 */
	public static Vector _whiteList = null;
	/**
	 * Lock held by RxWorker across the whole accept, filter and serve cycle.
	 */
	public static Object _sync = new Object();
	/**
	 * Added as a query string to the banner image URL, so that URL differs each time the server
	 * starts.
	 */
	public static long _random;
	public static LogFile _logFile = null;
	public static int _logSize = 100;

	/**
	 * Maps each requesting host string to the Long millisecond time of its latest request.
	 */
	public static Hashtable _connections = null;
			
	public static void main(String[] args) {
		int portNumber;
        boolean success;

        try {

            // Both directories must exist before the log file and the unit list under METADIR are
            // used.
            RMUtil.mkCriticalDir(RMDNSGlobal.APPWORKDIR);
            RMUtil.mkCriticalDir(RMDNSGlobal.METADIR);

			portNumber = RMUtil.getDNSAppCfg().getInt("TCPPort", RMDNSGlobal.DEFAULTPORT);
            _webPort = RMUtil.getDNSAppCfg().getInt("WebPort", RMDNSGlobal.DEFAULTWEBPORT);
			_unitPortAll = RMUtil.getDNSAppCfg().getInt("UnitPort_ALL", -1);
			_refresh = RMUtil.getDNSAppCfg().getInt("Refresh", 30);
			String whiteList = RMUtil.getDNSAppCfg().getValue("WhiteList");
			int logSize = RMUtil.getDNSAppCfg().getInt("LogSize", 100);
			// Tokens are split on spaces, commas and semicolons; a value with no tokens leaves
			// _whiteList null, so no filtering happens.
			if(whiteList != null) {
				StringTokenizer stk = new StringTokenizer(whiteList, " ,;");
				if(stk.countTokens() > 0) {
					_whiteList = new Vector();
					while(stk.hasMoreTokens()) {
						_whiteList.add(stk.nextToken());
					}
				}
			}
            _logFile =new LogFile(RMDNSGlobal.METADIR+File.separator+"RockLocatorWebLog.txt");
			// LogSize is in kilobytes, so the default 100 gives a limit of 102400 bytes.
			_logFile.setMaxSize(logSize*1024, 100);

			logMsg("Startup of v"+RMDNSGlobal.VERMAJOR+"."+RMDNSGlobal.VERMINOR+" (c) 2017-2018 Acme");

			_connections = new Hashtable();
			_random = (new Random()).nextLong();


			ui = new RMDNSUI();

            //------------------------------------------------
            Misc.sleep(2000);
            ui.status("Waiting for units to report in...");
            //------------------------------------------------

            Thread tcpThread = new Thread(new TCPServer(
                                        new RMDNSServiceProvider(), portNumber),
                                        "RockLocatorServer");
            tcpThread.start();

            if( _webPort > 0 ) {
                success = true;
                try {
					// A failure here, either resolving the outside address or binding the port
					// with a backlog of 10, disables only the web server and leaves the TCP server
					// running.
					_localHost = Misc.getMyOutsideIPAddress(null);
                    _serverSocket = new ServerSocket(_webPort, 10);
					_localHostWithPort = _localHost+":"+_webPort;
                } catch (Exception e) {
                    success = false;
                    GUI.error(ui, "Failed to start RockLocator web server!");
					logMsg("Failed to start RockLocator web server!");
                }
				if (success && _rxWorker == null) {
					_rxWorker = new RxWorker("RockLocatorWeb", _webPort);
					_rxWorker.start();
				}
			}
			// Blocks main until the TCP server thread ends.
			tcpThread.join();
        } catch (Exception e) {
            // Any startup failure ends the process with status 1.
            System.err.println(e.getMessage());
			System.exit(1);
        }
    }

	/**
	 * Must only be called after main has created _logFile; each message goes to stdout and is
	 * flushed to the log right away.
	 */
	static void logMsg(String msg) {
		System.out.println(msg);
		_logFile.append("RockLocator", msg);
		_logFile.flush();
	}

	/**
	 * Accept loop for the web port: it records connection times for throttling, filters hosts, and
	 * runs each accepted connection through a TxWorker.
	 */
	private static class RxWorker extends Thread
	{
		int _port = 0;
		public RxWorker(String name, int port) {
			super(name);
			_port = port;
		}

		public void run() {
				DataConnection con;
				// Dropping the oldest entry when the size exceeds 65 and then adding one keeps at
				// most 66 timestamps in recentConnects.
				long now, then=0, recentLimit = 65;
				boolean rejected;
				int recentCount, tooMany;
				Vector recentConnects = new Vector();
				StringTokenizer stk;
			
				try
				{
					for (;;) 
					{
						// While everything is stopped, the loop idles in one-second steps instead
						// of accepting.
						if( !RMDNSServerConnection.EverythingStopped())
						{
						   // Holding the lock through the accept and the TxWorker join means
						   // connections are served one after another.
						   synchronized(_sync) {
								tooMany = 0;
								if(recentConnects.size() > recentLimit) {
									recentConnects.removeElementAt(0);
								}
								recentCount = 0;
								// The time is recorded before waiting for the next connection.
								// Example: if 61 stored times fall within the last 10000 ms,
								// recentCount is 61 and the pause after this request grows from 50
								// to 1000 ms.
								now = System.currentTimeMillis();
								recentConnects.add(new Long(now));
								for(int i=0; i<recentConnects.size(); i++) {
									if(((Long)recentConnects.get(i)) > (now - 10000)) {
										recentCount++;
									}
								}
								// allow up to 60 in any ten seconds
								if(recentCount > 60) {
									logMsg("Throttling connections");
									tooMany = 1;
								}
								con = waitForConnection(_port);
								// null means everything stopped while waiting, which ends this
								// thread.
								if ( con == null ) break;
								then = System.currentTimeMillis();
								String xHostName = "";
								String hostName = "";
								// Only the first whitespace-separated token of the remote address
								// string is used for the whitelist, loopback and logging checks.
								stk = new StringTokenizer(((SimpleSocket)con).getRemoteAddressString());
								if (stk.hasMoreTokens()) {
									hostName = stk.nextToken();
									xHostName = hostName;
								}
								if(_whiteList != null) {
									rejected = true;
									for(int i=0; i<_whiteList.size(); i++) {
										if(wildcardMatch((String)_whiteList.get(i), hostName) == true) {
											rejected = false;
											break;
										}
									}
									// A rejected connection goes straight back to the top without
									// the post-request pause.
									if(rejected) {
										UserMsg.debug(getName()
												+" Rejected HTTP request from: "+hostName);
										con.disconnect();
										con = null; 
										continue;
									}
								}
								if (!hostName.equals("127.0.0.1")) {
									// join(60000) bounds the wait; after it, the loop moves on
									// even if the worker is still running.
									TxWorker txw = new TxWorker(this.getName(), con);
									txw.start(hostName, xHostName, then);
									try {
										txw.join(60000);
									} catch (InterruptedException e2) {
										System.err.println("RockMonWeb (Tx) "+e2.getMessage());
									}
								} else {
									logMsg("Rejected HTTP request from: "+hostName);
									con.disconnect();
									con = null;
									continue;
								}
								if(tooMany > 0) {
									// extra pause
									Misc.sleep(1000);
								} else {
									Misc.sleep(50);
								}
							}
						} else {
							Misc.sleep(1000);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
		}

		/**
		 * Returns a connected DataConnection, or null once RMDNSServerConnection reports
		 * everything stopped.
		 */
		private DataConnection waitForConnection(int port)
		{
			DataConnection rv = null;
			
			while (!RMDNSServerConnection.EverythingStopped())
			{
				try
				{
					// Each attempt builds a new SimpleSocket over the shared _serverSocket; a
					// failure is printed and retried after one second.
					rv = new SimpleSocket(_serverSocket);
					rv.connect();
					// A connection that completes after a stop is dropped, so the caller gets null
					// and exits.
					if( RMDNSServerConnection.EverythingStopped())
					{
						rv.disconnect();
						rv = null;
					}
				}
				catch (Exception e)
				{
					if( rv != null )
					{
						rv.disconnect();
						rv = null;
					}
					System.err.println("RockMonWeb (Rx) "+e.getMessage());
					Misc.sleep(1000);
					continue;
				}
				break;
			}
			return rv;
		}
	};

	/**
	 * Serves a single HTTP request on one connection and always disconnects it when done.
	 */
	private static class TxWorker extends Thread
	{
		private DataConnection _dc = null;
		private long _then = 0;
		public TxWorker(String name, DataConnection dc)
		{
			super(name);
			_dc = dc;
		}
		/**
		 * Stores the requester names in the class-wide _hostname and _xhostname fields, where
		 * run() reads them, then starts the thread.
		 */
		public void start(String requestorName, String requestorNameX, long timeNow)
		{
			_hostname = requestorName;
			_xhostname = requestorNameX;
			_then = timeNow;
			super.start();
		}
		public void run() 
		{
			long lastConnect;
			Long thisConnection = (Long)_connections.get(_hostname);
			if(thisConnection != null) {
				lastConnect = thisConnection.longValue();
			} else {
				lastConnect = 0;
			}
			// Logs only when this host has been quiet for longer than five refresh periods; with
			// _refresh 30 the gap must exceed 150000 ms. The time is updated on every request, so
			// a page refreshing every 30 seconds is logged only on its first visit.
			if((lastConnect+_refresh*5000) < System.currentTimeMillis()) {
	    		logMsg("HTTP request from: "+_dc.toString()+" ("+_hostname+")");
			}
			_connections.put(_hostname, new Long(System.currentTimeMillis()));

            String msgRead = null;
            // Each read fills at most the first 16 KB of this buffer.
            byte byteRead[] = new byte[800000];
			String command = null;
            int bytesRead = 0;
			int idleLoop = 0;
			StringTokenizer stk;
			String response, html, path;
			File file;

			try {

            for (;;) 
            {
			   // Up to two polls, 100 ms apart, wait for request data. If nothing has arrived
			   // after about 200 ms, idleLoop reaches 2, the poll is skipped and the zero byte
			   // count breaks out.
			   if(idleLoop < 2) {
				  if (_dc.getInputStream().available() > 0) {
					bytesRead = _dc.getInputStream().read(byteRead, 0, 16 * 1024);
				  }
				  if (bytesRead <= 0) {
					Misc.sleep(100);
					idleLoop++;
					continue;
				  }
			   }

            if (bytesRead <= 0)
            {
                break;
            }

			msgRead = new String(byteRead, 0, bytesRead); 

			if( msgRead != null ) {

			   if(bytesRead > 0 ) {
				  // The first three bytes select the method; only GET is served, and the final
				  // break ends the connection after one request.
				  command = new String(byteRead, 0, 3); 
				  String request = new String(byteRead, 0, bytesRead);
				  stk = new StringTokenizer(request);

				  if( command.equalsIgnoreCase("GET")) {
					// Skips the method token; the next token is the request path.
					stk.nextToken();
					if(stk.hasMoreTokens()) {
   					   // Encoded backslashes and slashes become plain slashes before the last path
   					   // segment is taken.
   					   path = strReplace(stk.nextToken(),"%5C","/");
   					   path = strReplace(path,"%2F","/");
					   command = new String(byteRead, 0, 64);
					   // Only the banner and favicon are served as files; any other GET path,
					   // including the datastatN refresh targets, falls through to the home page.
					   if(path.startsWith("/RockLocatorBanner.png") ||
					      path.startsWith("/favicon.ico")) {
						int subPathIndex = path.lastIndexOf('\\');
						if (subPathIndex < 0) {
							subPathIndex = path.lastIndexOf('/');
						}
						if (subPathIndex >= 0) {
							String subPath = null;
							// Example: /RockLocatorBanner.png?123 loses ?123, leaving
							// RockLocatorBanner.png as the last segment, which maps to that file
							// in METADIR.
							int tokenIndex = path.lastIndexOf('?');
							if (tokenIndex > 0) {
								path = path.substring(0, tokenIndex);
							}
							subPath = path.substring(subPathIndex+1);
							String fragment = subPath;
							if (fragment.equalsIgnoreCase("favicon.ico"))
							{
								fragment = RMDNSGlobal.METADIR+File.separator+"favicon.ico";
							} 
							if (fragment.equalsIgnoreCase("RockLocatorBanner.png"))
							{
								fragment = RMDNSGlobal.METADIR+File.separator+"RockLocatorBanner.png";
							}
							file = new File(fragment);
							// If the file is missing or the segment fails securityCheckOK, the
							// request falls through to the home page.
							if ( file.exists() && securityCheckOK(path.substring(subPathIndex+1))) {
								// When the client's If-Modified-Since value starts with the file's
								// modification time in the same GMT format, only a 304 is sent.
								int dIdx = request.indexOf("If-Modified-Since:");
								if (dIdx >= 0) {
									String subCheck = request.substring(dIdx+18).trim();
									DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
									df.setTimeZone(TimeZone.getTimeZone("GMT"));
									if (subCheck.indexOf(df.format(new Date(file.lastModified()))) == 0) {
										txHTMLNotModified(_dc);
										break;
									}
								}
								response = null;
								// The content type comes from the extension; break skips the home
								// page and the finally block closes the connection.
								if (fragment.indexOf(".png") > 0) {
									txHTMLBinaryFile(_dc, fragment, file.lastModified(), "image/png");
									break;
								}
								if (fragment.indexOf(".ico") > 0) {
									txHTMLBinaryFile(_dc, fragment, file.lastModified(), "image/x-icon");
									break;
								}
							}
						}
					   }
					}
				    response = null;
					command = new String(byteRead, 0, 64);
					// The home page is built for the requester name that start() stored.
					html = getHomePage(_xhostname);
					if( html != null ) {
						txHTMLPage(_dc, html);
					}
				  } else {
					logMsg("Unknown HTTP request: "+command);
				  }
			   }
			   break;
			} 
            }
			} catch (java.io.IOException e2) {
				// obviously, don't care
			} finally { 
				// no matter what, get rid of the connection
            	_dc.disconnect();
			}
		}
	}
	/**
	 * Counts page builds; its value modulo 9 picks the refresh URL.
	 */
	private static int _whits = 0;
    /**
     * Synchronized so concurrent builds do not interleave their updates to _whits and DisableAll.
     */
    private static synchronized String getHomePage(String referrer) {
		String html;
		String path;
        File file;

		_whits++;

        // The meta refresh reloads after _refresh seconds at datastat0 to datastat8 in turn, e.g.
        // the tenth build points at datastat1; TxWorker answers each of these with this page
        // again.
        html = "<!DOCTYPE html><HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\r\n"+
	    	"<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n"+
	    	"<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n"+
	    	"<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n"+
	    	"<META http-equiv=\"Refresh\" content=\""+_refresh+
				"; URL=datastat"+(_whits%9)+"\">";
        httpBuffer bufHTML = new httpBuffer(html+"<TITLE>");

        bufHTML.append("Acme RockLocator");
		bufHTML.append("</TITLE></HEAD>");
        bufHTML.append("<BODY "+_stylingDetails+">");
        bufHTML.header();
        bufHTML.append("Acme Rock Locator");
        bufHTML.noheader();

		path = RMDNSGlobal.METADIR+File.separator+"RockLocatorBanner.png";
		file = new File(path);
		// The banner is only linked when its file exists.
		if (file.exists()) { 
        	bufHTML.append("<CENTER><IMG SRC=\"/RockLocatorBanner.png?"+_random+"\" galleryimg=\"no\"></CENTER>");
		}

        bufHTML.hr();
        bufHTML.center();

        bufHTML.append("<script> var buttonWidth = (window.innerWidth*4/5/"+1+")+\"px\" </script>");
        bufHTML.table();

		    bufHTML.trLeft();
    		bufHTML.th(_tableTitleBarColor);
    			bufHTML.font(_tableTitleFontColor);
    			bufHTML.fontsize();
    			bufHTML.append("Unit ID");
    		bufHTML.th(_tableTitleBarColor);
    			bufHTML.font(_tableTitleFontColor);
    			bufHTML.fontsize();
    			bufHTML.append("Host Name");
    		bufHTML.th(_tableTitleBarColor);
    			bufHTML.font(_tableTitleFontColor);
    			bufHTML.fontsize();
    			bufHTML.append("Host Addr");
    		bufHTML.th(_tableTitleBarColor);
    			bufHTML.font(_tableTitleFontColor);
    			bufHTML.fontsize();
    			bufHTML.append("Min Ago");

			// DisableAll is raised while the unit list is read and cleared before returning.
			RMDNSServerConnection.DisableAll = true;

			// Unit rows are only read when StatusList holds at least one entry.
			if(RMDNSGlobal.StatusList.size() > 0) {
				ConfigFile cfg = new ConfigFile(RMDNSGlobal.METADIR+File.separator+"locator_all.cfg");
				try {
					cfg.read();
					int i = 0;
					// Reads Unit0, Unit1 and so on, and stops at the first missing key, so a gap
					// in the numbering hides later units.
					while(true) {
						StringTokenizer stk;
						String unitId, hostName, hostAddr, lastSeen, entry;
						entry = cfg.getValue("Unit"+i);
						if(entry == null) {
							break;
						}
						// An entry shaped as id, name (address) seconds splits into four tokens;
						// any other count skips the row, but the index still advances.
						stk = new StringTokenizer(entry, ", ()");
						if(stk.countTokens() == 4) {
							unitId = stk.nextToken();
							hostName = stk.nextToken();
							hostAddr = stk.nextToken();
							lastSeen = stk.nextToken();
							int defPort = _unitPortAll;
							// A per-unit UnitPort_<id> overrides UnitPort_ALL; a positive port is
							// appended to both the name and the address links.
							int myPort = RMUtil.getDNSAppCfg().getInt("UnitPort_"+unitId, defPort);
							if(myPort > 0) {
								hostName = hostName+":"+myPort;
								hostAddr = hostAddr+":"+myPort;
							}
							bufHTML.trLeft();
							bufHTML.td(_tableBackgroundColor);
								bufHTML.font(_tableFontColor);
								bufHTML.fontsize();
								// Values from the file are escaped before they go into text and
								// attributes.
								bufHTML.append(htmlEscape(unitId));
							bufHTML.td(_tableBackgroundColor);
								bufHTML.font(_tableFontColor);
								bufHTML.fontsize();
								String hostNameHtml = htmlEscape(hostName);
								bufHTML.append("<a href=\"http://"+hostNameHtml+"\" target=\"new\" TITLE=\""+hostNameHtml+"\">"+hostNameHtml+"</a>");
							bufHTML.td(_tableBackgroundColor);
								bufHTML.font(_tableFontColor);
								bufHTML.fontsize();
								String hostAddrHtml = htmlEscape(hostAddr);
								bufHTML.append("<a href=\"http://"+hostAddrHtml+"\" target=\"new\" TITLE=\""+hostAddrHtml+"\">"+hostAddrHtml+"</a>");
							bufHTML.td(_tableBackgroundColor);
								bufHTML.font(_tableFontColor);
								bufHTML.fontsize();
								// lastSeen is in epoch seconds, and the difference is divided by
								// 60 with truncation, so 119 seconds ago shows 1.
								long minAgo = ((System.currentTimeMillis()/1000)-Misc.atol(lastSeen))/60;
								bufHTML.append(""+minAgo);
						}
						i++;
					}
				}catch(IOException e)  {
				}
			}
			bufHTML.tr();
		bufHTML.notable();

		bufHTML.br();
		bufHTML.append(""+RMDNSGlobal.StatusList.size()+" Stations Reported as of "+formatTimeString(System.currentTimeMillis()));

		bufHTML.nocenter();
        // End of document
        bufHTML.append("</body>");
        bufHTML.append("</html>");
		RMDNSServerConnection.DisableAll = false;
        return bufHTML.toString();
    }

    /**
     * Uses the default time zone and appends its display name.
     */
    private static String formatTimeString(long timeLong) {
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String tzString = sdf.getTimeZone().getDisplayName();
        return sdf.format(new Date(timeLong))+" "+tzString;
    }

    /**
     * Sends a complete 200 response with the given page; write failures are ignored.
     */
    private static void txHTMLPage(DataConnection dc, String html)
    {
		DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Last-Modified is reported as one minute before now.
		String lastModified = df.format(
									new Date(System.currentTimeMillis()-(60*1000)));
		String now = df.format(new Date());
		// Content-Length counts these bytes, encoded with the platform default charset, rather
		// than the string's characters.
		byte byteArray[] = html.getBytes();
        String header = "HTTP/1.1 200 OK\r\n"+
						"Server: Acme RockMonWeb HTTPConfig\r\n"+
						"Allow: GET\r\n"+
                        "Date: "+now+"\r\n"+
						"Cache-Control: no-cache\r\n"+
						"Last-Modified: "+lastModified+"\r\n"+
	   	            	"Content-Length: "+byteArray.length+"\r\n";
		header += "Content-Type: text/html\r\n\r\n";
        try
        {
	        dc.getOutputStream().write(header.getBytes());
			dc.getOutputStream().write(byteArray);
            dc.getOutputStream().flush();
        }
        catch (IOException e){}
    }

    /**
     * Sends a 200 header with the file's length and modification time, then the file body; I/O
     * errors are ignored.
     */
    private static void txHTMLBinaryFile(
							DataConnection dc, String fragment, long lastModifiedMs,
							String contentType)
    {
        PrintStream out = new PrintStream(dc.getOutputStream());
        BufferedInputStream fileIO = null;
        int filelength = 1, chunkLength = 1;
        int byteVal = 1;

		DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		String lastModified = df.format(new Date(lastModifiedMs));
		String now = df.format(new Date());
        String header = "HTTP/1.1 200 OK\r\n"+
						"Server: Acme RockMonWeb HTTPConfig\r\n"+
                        "Date: "+now+"\r\n"+
	   	            	"Content-Length: "+(int)(new File(fragment)).length()+"\r\n"+
						"Last-Modified: "+lastModified+"\r\n"+
						"Content-Type: "+contentType+"\r\n";
		header += "\r\n";
        try
        {
			// Example: a 25000-byte file is sent in chunks of 10000, 10000 and 5000 bytes, each
			// filled one byte at a time.
			filelength = (int)(new File(fragment)).length();
            fileIO = new BufferedInputStream(new FileInputStream(fragment));
            out.write(header.getBytes());
            while (filelength > 0) {
				chunkLength = filelength;
                if( chunkLength > 10000 ) {
                    chunkLength = 10000;
                }
                byte[] bFile = new byte[chunkLength];
                int byteRead = 0;
				byteVal = 1;
                while (byteRead < chunkLength && byteVal != -1 ) {
                        byteRead++;
                        byteVal = fileIO.read();
                        if (byteVal == -1) {
                            break;
                        }
                        bFile[byteRead-1] = (byte)byteVal;
                }
                out.write(bFile);
                filelength -= chunkLength;
           }
        }
        catch (IOException e){}
        finally
        {
            try { if (fileIO != null) fileIO.close(); } catch (IOException e){}
        }
    }

    /**
     * Writes only a 304 status line and flushes; the caller then closes the connection.
     */
    private static void txHTMLNotModified(DataConnection dc)
    {
        String header = "HTTP/1.1 304 Not Modified\r\n";
		try
		{
	        dc.getOutputStream().write(header.getBytes());
		
            dc.getOutputStream().flush();
        }
        catch (IOException e){}
    }

    /**
     * Wraps a StringBuffer with helpers that append single opening or closing tags, so callers
     * must pair them; colors and styling come from the class-wide fields.
     */
    private static class httpBuffer {
		StringBuffer buf;
		public httpBuffer(String message) {
			buf = new StringBuffer(message);
		}
		public void append(String str) {
			buf.append(str);
		}	
		public void append(StringBuffer strB) {
			buf.append(strB.toString());
		}	
		public String toString() {
			return(buf.toString());
		}	
		public StringBuffer toStringBuffer() {
			return(buf);
		}	
		public void center(){
			buf.append("<CENTER>");
		}
		public void nocenter(){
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
			buf.append("<FORM name=\""+name+"\">");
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
			buf.append("<TD bgcolor=\""+_tableBackgroundColor+"\">");
		}
		public void td(String color) {
			buf.append("<TD bgcolor=\""+color+"\">");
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
			buf.append("<TH bgcolor=\""+color+"\">");
		}
		public void body(String bgColor) {
			buf.append("<BODY "+_stylingDetails+" bgcolor=\""+bgColor+"\">");
			fontsize();
		}
		public void font(String bgColor) {
			buf.append("<FONT color=\""+bgColor+"\">");
		}
		public void nofont() {
			buf.append("</FONT>");
		}
		/**
		 * Appends nothing, so calls to it leave the markup unchanged.
		 */
		public void fontsize() {
		}

		public void table() {
			buf.append("<TABLE width=80%% style=\""+_tableStyling+"\" BORDER=\"1\" BGCOLOR=\""+_tableBackgroundColor+"\" BORDERCOLORLIGHT=\"#B0B0B0\" BORDERCOLORDARK=\"#000000\">");
		}
		public void tableLeft() {
			buf.append("<TABLE style=\""+_tableStyling+"\" ALIGN=\"LEFT\" BORDER=\"1\" BGCOLOR=\""+_tableBackgroundColor+"\" BORDERCOLORLIGHT=\"#B0B0B0\" BORDERCOLORDARK=\"#000000\">");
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
	 * A fragment passes only without ".." and when every character is a letter, a digit, or one of
	 * . _ - $ \ /; "favicon.ico" passes, "a b.png" fails on the space, and an empty string passes.
	 */
	static boolean securityCheckOK(String fragment)
	{
		boolean rval = true;
		if(fragment.indexOf("..") >= 0)
		{
			rval = false;
		} else {
			int len;
			len = fragment.length();
			char chr;
			for(int i=0; i<len; i++)
			{
				chr = fragment.charAt(i);
				if(	chr != '.'          &&
					chr != '_'          &&
					chr != '-'          &&
					chr != '$'          &&
					chr != '\\'         &&
					chr != '/'          &&
					!(chr >= 'a' && chr <= 'z') &&
					!(chr >= 'A' && chr <= 'Z') &&
					!(chr >= '0' && chr <= '9')
				)
				{
					rval = false; break;
				}
			}
		}
		return(rval);
	}

	/**
	 * Whole-string match by dynamic programming over text characters, with '*' for any run of
	 * characters; a null pattern matches everything. prev[0] is true only before the first
	 * character, so matches are anchored at the start.
	 */
	public static boolean wildcardMatch(String pattern, String text) {
		if (pattern == null) {
			return true;
		}
	    // A char 0 is appended to both strings so that the final column can only be reached when
	    // text and pattern end together.
	    text += (char) 0;
	    pattern += (char) 0;
	    int m = pattern.length();
	    boolean[] curr = new boolean[m+1];
	    boolean[] prev = new boolean[m+1];
	    prev[0] = true;     // string "" matches pattern ""
	    for (int i = 0; i < text.length(); i++) {
	        char c = text.charAt(i);
	        curr = new boolean[m+1];
	        // Columns are scanned left to right, so a prev[j+1] set in place for a '*' is seen
	        // when column j+1 is processed in the same pass; this lets a star match nothing before
	        // a literal.
	        for (int j = 0; j < m; j++) {
	            char d = pattern.charAt(j);
	            // * may match no characters at all
	            if (prev[j] && d == '*') prev[j+1] = true;
	            // a regular character matches if the previous index matched
	            //  and the characters are equal
	            if (prev[j] && d == c) curr[j+1] = true;
	            // ',' matches any single character
	            if (prev[j] && d == ',') curr[j+1] = true;
	            // * matches one or more characters
	            if (prev[j] && d == '*') curr[j] = true;
	            // Here the star takes just this one character and moves on to the next pattern
	            // position.
	            if (prev[j] && d == '*') curr[j+1] = true;
	        }
	        prev = curr;
	    }
	    // curr is the row for the sentinel, so curr[m] is true only when both sentinels lined up.
	    return curr[m];
	}

	//------------------------------------------------------------------------
	// Remove dashes, slashes spaces, colons, etc.
	//------------------------------------------------------------------------
	public static String squeeze(String fragment) {
        int idx;
        char chr;
        StringBuffer msgBuf = new StringBuffer();

        // Keeps letters and digits, uppercased; e.g. "ab-12:c" becomes "AB12C".
        for (idx=0; idx<fragment.length(); idx++)
        {
            chr = fragment.charAt(idx);
            if (Character.isLetterOrDigit(chr)) {
            	msgBuf.append(Character.toUpperCase(chr));
            }
        }
		return(msgBuf.toString());
	}

	//------------
	// Untangle the ' %27 % 27
	//		we're only dealing with two things that will be sent across politely as 'string'
	//		but not %27 %27 crossed up.
	//------------
	static String helpFix(String str)
	{
		String rval = null;
		
		// Trace: "it's" and "it\'s" both become "it%27s" after the first two steps and end as
		// "it\'s", so each quote is escaped once; a literal %27 in the input also comes out as \'.
		rval = strReplace(str, "\\'", "%27");
		rval = strReplace(rval, "'", "%27");
		rval = strReplace(rval, "%27", "\\'");

		return rval;
	}

	/**
	 * Replaces the five HTML-special characters with entities so unit values can sit inside text
	 * and quoted attributes.
	 */
	private static String htmlEscape(String str)
	{
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static String strReplace(String str, String find, String repl)
	{
		int idx = 0, length;
		length = find.length();

		// Each pass rescans from the start of the already-changed string, so occurrences formed by
		// a replacement are replaced too: "%%2F2F" with "%2F" to "/" gives "/". This needs a
		// non-empty find that repl does not contain.
		while(idx >= 0)
		{
			idx = str.indexOf(find);
			if( idx >= 0 )
			{
				str = str.substring(0, idx)+
						repl+str.substring(idx+length);
			}
		}
		return str;
	}

	/**
	 * Opened in main and shared by every waitForConnection attempt.
	 */
	public static ServerSocket _serverSocket = null;
	public static RxWorker _rxWorker = null;
	public static String _localHost = null;
	/**
	 * Set by TxWorker.start; _xhostname is what the home page is built for.
	 */
	public static String _hostname = null;
	public static String _xhostname = null;
	public static String _localHostWithPort = null;
	public static String _backgroundImage = "background_stripe.gif";
	/**
	 * Colors and styles written into the table and body markup.
	 */
	public static String _tableTitleFontColor = "#FFFFFF";
	public static String _tableTitleBarColor = "#000000";
	public static String _tableBackgroundColor = "#F0F0F0";
	public static String _tableFontColor = "#000000";
	public static String _pageBackgroundColor = "#E0E0E0";
	public static String _pageFontColor = "#000000";
	public static String _alertFontColor = "#E00000";
	public static String  _stylingDetails = "link=\"#0011CC\" alink=\"#FF3333\" vlink=\"#0011CC\" bgcolor=\"#E0E0E0\" "+
	 		"style=\"font-family: Tahoma, Arial, helvetica, sans-serif; font-size:13px; line-height: 18px;\"";
	public static String  _tableStyling = "font-family: Tahoma, Arial, helvetica, sans-serif; font-size:13px; line-height: 18px;";
}
