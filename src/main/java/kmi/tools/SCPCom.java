package kmi.tools;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.SCPClient;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** This class is used to transfer, a local file to a remote file or receive
 * a remote file to a local file.
 */
public class SCPCom {

    static boolean _isLinux =
	System.getProperty("os.name").toLowerCase().indexOf("linux") >= 0;

    private static boolean authenticate(Connection conn, String usr,
					String pwfile)
	throws IOException {
	boolean isAuthenticated = false;
	if ((pwfile.indexOf('\\') != -1) || (pwfile.indexOf('/') != -1)) {
	    File pwf = new File(pwfile);
	    if (pwf.exists()) {
		isAuthenticated =
		    conn.authenticateWithPublicKey(usr, pwf, null);
	    } else {
		isAuthenticated =
		    conn.authenticateWithPassword(usr, pwfile);
	    }
	} else {
	    isAuthenticated =
		conn.authenticateWithPassword(usr, pwfile);
	}
	return(isAuthenticated);
    }

    /** Accepts only a server whose host key is in ~/.ssh/known_hosts,
     * as the system's ssh in batch mode does.
     */
    private static ServerHostKeyVerifier knownHosts() throws IOException {
	final KnownHosts kh = new KnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts"));
	return((h, p, alg, key) -> kh.verifyHostkey((p == 22) ? h : "[" + h + "]:" + p, alg, key)
	       == KnownHosts.HOSTKEY_IS_OK);
    }

    /** Escape a value for use inside single quotes in a shell command. */
    private static String shellEscape(String s) {
	return(String.valueOf(s).replace("'", "'\\''"));
    }
    
    /** create the remoteDir.
     * @param timeout Number of seconds to wait before quitting.</br>
     * @param host The hostname.</br>
     * @param port Host port number.</br>
     * @param userName The username that will be used when logging in.</br>
     * @param pWord The password for the account, or the path to
     *   a private key file used to automatically log in.</br>
     * @param remoteDir Name and path of the remote directory</br> 
     * @return 0 upon success, otherwise -1 or the exit code of the
     *   external command.
     */
    public static int mkdir(int timeout, String host, int port,
			    String userName, String pWord,
			    String remoteDir) {
	if (_isLinux && ((pWord == null) || (pWord.length() == 0) ||
			 (pWord.equals("0")) || (pWord.indexOf('/') != -1))) {
	    // need to use the ssh public key authentication method
	    String cmd[] = new String[3];
	    cmd[0] = "/bin/bash";
	    cmd[1] = "-c";
	    StringBuffer cmdBuf = new StringBuffer();
	    // sftp reads the path in double quotes, with \ and " escaped
	    cmdBuf.append("echo 'mkdir \"");
	    cmdBuf.append(shellEscape(remoteDir.replace("\\", "\\\\").replace("\"", "\\\"")));
	    cmdBuf.append("\"'");
	    cmdBuf.append(" | ");
	    cmdBuf.append("sftp -b-");
	    if (port > 0) {
		cmdBuf.append(" -oPort=");
		cmdBuf.append(port);
	    }
	    if (timeout > 0) {
		cmdBuf.append(" -oConnectTimeout=");
		cmdBuf.append(timeout);
	    }
	    if (pWord != null && pWord.indexOf('/') != -1) {
		cmdBuf.append(" -i '" + shellEscape(pWord) + "'");
	    }
	    cmdBuf.append(" '");
	    cmdBuf.append(shellEscape(userName));
	    cmdBuf.append("'@'");
	    cmdBuf.append(shellEscape(host));
	    cmdBuf.append("'");
	    cmd[2] = cmdBuf.toString();
	    String env[] = { "PATH=/sbin:/usr/sbin/:/bin:/usr/bin/" };
	    try {
		Process proc = Runtime.getRuntime().exec(cmd, env);
		proc.waitFor();
		int ret = proc.exitValue();
		return(ret);
	    } catch (Exception e) {
		return(-1);
	    }
	} 
	int retVal = -1;
	Connection conn = null;
	try {
	    conn = new Connection(host, port);
	    conn.connect(knownHosts(),
			 timeout * 1000,
			 timeout * 1000);
	    boolean isAuthenticated =
		authenticate(conn, userName, pWord);
		
	    if (!isAuthenticated) {
		return(retVal);
	    }
	    SFTPv3Client sftp = new SFTPv3Client(conn);
	    int permissions = 0755;
	    try {
		sftp.mkdir(remoteDir, permissions);
		retVal = 0;
	    } catch (Exception e) {

	    }
	    sftp.close();
	} catch (IOException e) {
	    System.err.println(e.toString());
	} finally {
	    if (conn != null) {
		conn.close();
	    }
	}
	return(retVal);
    }

    /** Send files to the remote host using scp.
     * @param timeout Number of seconds to wait before quitting.</br>
     * @param host The hostname.</br>
     * @param port Host port number.</br>
     * @param userName The username that will be used when logging in.</br>
     * @param pWord The password for the account, or the path to
     *   a private key file used to automatically log in.</br>
     * @param localFile Name and path of the local source file</br> 
     * @param remoteDir Name and path of the remote directory to contain
     *   a <tt>remoteFile</tt> that is a copy of <tt>localFile</tt>.</br> 
     * @param remoteFile Name of the output remote file.
     * @return 0 upon success, otherwise -1 or the exit code of the
     *   external command.
     */
    public static int put(int timeout, String host, int port,
			    String userName, String pWord, String localFile,
			    String remoteDir, String remoteFile) {
	if (_isLinux && ((pWord == null) || (pWord.length() == 0) ||
			 (pWord.equals("0")) || (pWord.indexOf('/') != -1))) {
	    // need to use the ssh public key authentication method
	    // one argument each, so that paths may hold spaces
	    ArrayList<String> cmd = new ArrayList<String>();
	    cmd.add("scp");
	    cmd.add("-B");
	    cmd.add("-q");
	    if (port > 0) {
		cmd.add("-P");
		cmd.add("" + port);
	    }
	    if (timeout > 0) {
		cmd.add("-oConnectTimeout=" + timeout);
	    }
	    if (pWord != null && pWord.indexOf('/') != -1) {
		cmd.add("-i");
		cmd.add(pWord);
	    }
	    cmd.add(localFile);
	    StringBuffer cmdBuf = new StringBuffer();
	    cmdBuf.append(userName);
	    cmdBuf.append("@");
	    cmdBuf.append(host);
	    cmdBuf.append(":");
	    cmdBuf.append(remoteDir);
	    if (!remoteDir.endsWith("/")) {
		cmdBuf.append("/");
	    }
	    cmdBuf.append(remoteFile);
	    cmd.add(cmdBuf.toString());
	    String env[] = { "PATH=/sbin:/usr/sbin/:/bin:/usr/bin/" };
	    try {
		Process proc = Runtime.getRuntime().exec(cmd.toArray(new String[0]), env);
		proc.waitFor();
		int ret = proc.exitValue();
		return(ret);
	    } catch (Exception e) {
		return(-1);
	    }
	} 
	int retVal = -1;
	Connection conn = null;
	try {
	    conn = new Connection(host, port);
	    conn.connect(knownHosts(),
			 timeout * 1000,
			 timeout * 1000);
	    boolean isAuthenticated =
		authenticate(conn, userName, pWord);
	    if (!isAuthenticated) {
		return(retVal);
	    }
	    SCPClient scpClient = new SCPClient(conn);
	    // parms: local dir file, remote filename, remote directory
	    // path, and access mode. 
	    // the remote scp command goes through the remote shell: the path is quoted
	    scpClient.put(localFile, remoteFile, "'" + shellEscape(remoteDir) + "'", "0644");
	    retVal = 0;
	} catch (IOException e) {
	    System.err.println(e.toString());
	} finally {
	    if (conn != null) {
		conn.close();
	    }
	}
	return(retVal);
    }

    /** Receive files from the remote host using scp.
     * @param timeout Number of seconds to wait before quitting.</br>
     * @param host The hostname.</br>
     * @param port Host port number.</br>
     * @param userName The username that will be used when logging in.</br>
     * @param pWord The password for the account, or the path to
     *   a private key file used to automatically log in.</br>
     * @param remoteFile The remote file to copy to the local store.</br>
     * @param localDir Path to the local storage file.</br>
     * @return 0 upon success, otherwise -1 or the exit code of the
     *   external command.
     */
    public static int get(int timeout, String host, int port,
			    String userName, String pWord, String remoteFile,
			    String localDir) {
	if (_isLinux && ((pWord == null) || (pWord.length() == 0) ||
			 (pWord.equals("0")) || (pWord.indexOf('/') != -1))) {
	    // need to use the ssh public key authentication method
	    // one argument each, so that paths may hold spaces
	    ArrayList<String> cmd = new ArrayList<String>();
	    cmd.add("scp");
	    cmd.add("-B");
	    cmd.add("-q");
	    if (port > 0) {
		cmd.add("-P");
		cmd.add("" + port);
	    }
	    if (timeout > 0) {
		cmd.add("-oConnectTimeout=" + timeout);
	    }
	    if (pWord != null && pWord.indexOf('/') != -1) {
		cmd.add("-i");
		cmd.add(pWord);
	    }
	    StringBuffer cmdBuf = new StringBuffer();
	    cmdBuf.append(userName);
	    cmdBuf.append("@");
	    cmdBuf.append(host);
	    cmdBuf.append(":");
	    cmdBuf.append(remoteFile);
	    cmd.add(cmdBuf.toString());
	    cmd.add(localDir);
	    String env[] = { "PATH=/sbin:/usr/sbin/:/bin:/usr/bin/" };
	    try {
		Process proc = Runtime.getRuntime().exec(cmd.toArray(new String[0]), env);
		proc.waitFor();
		return(proc.exitValue());
	    } catch (Exception e) {
		return(-1);
	    }
	}
	int retVal = -1;
	Connection conn = null;
	try {
	    conn = new Connection(host, port);
	    conn.connect(knownHosts(),
			 timeout * 1000,
			 timeout * 1000);
            boolean isAuthenticated =
		authenticate(conn, userName, pWord);
	    if (!isAuthenticated) {
		return(retVal);
	    }
	    SCPClient scpClient = new SCPClient(conn);
	    scpClient.get("'" + shellEscape(remoteFile) + "'", localDir);
	    retVal = 0;
	} catch (IOException e) {

	} finally {
	    if (conn != null) {
		conn.close();
	    }
	}
	return(retVal);
    }

    /** Used to called the put and get methods from the command line.
     */
    public static void main(String[] args) { 
	if (args.length < 6) {
	    System.err.println("Usage:");
	    System.err.println("  SCPCom get   host port username passwordOrKeyFile remoteSrcFilePath localDestDir");
	    System.err.println("  SCPCom put   host port username passwordOrKeyFile localSrcFilePath destDir destFile");
	    System.err.println("  SCPCom mkdir host port username passwordOrKeyFile remoteDir");
	    System.exit(1);
	}
	String mode = args[0];
	String host = args[1];
	int port = -1;
	try {
	    port = Integer.parseInt(args[2]);
	} catch (Exception e) {
	    System.err.println("Invalid port.");
	    System.exit(1);
	}
	if ((port < 0) || (port > 65535)) {
	    System.err.println("Invalid port.");
	    System.exit(1);
	}
	String username = args[3];
	String password = args[4];
	int ret = 1;
	if (mode.equals("get")) {
	    if (args.length < 7) {
		System.err.println("Syntax error.");
		System.exit(1);
	    }
	    ret = SCPCom.get(60, host, port, username, password, args[5], args[6]);
	} else if (mode.equals("put")) {
	    if (args.length < 8) {
		System.err.println("Syntax error.");
		System.exit(1);
	    }
	    ret = SCPCom.put(60, host, port, username, password, args[5], args[6], args[7]);
	} else if (mode.equals("mkdir")) {
	    ret = SCPCom.mkdir(60, host, port, username, password, args[5]);
	} else {
	    System.err.println("Invalid mode.");
	    System.exit(1);
	}
	System.out.println("retVal=" + ret);
	if (ret != 0) {
	    System.err.println("ERROR");
	    System.exit(1);
	}
	System.err.println("OK");
	System.exit(0);
    }
}
