/*
 * Runs SCPCom's main in a child JVM against a real sshd that startServer launches once for the
 * whole class, and judges each run by the exit code that run puts in front of the output.
 * startServer builds a temporary tree, host and client keys, the login user, an sshd config and
 * the known_hosts line, then waits until the port accepts connections; stopServer stops sshd,
 * drops that line and deletes the tree. The tests share the static fields, and the test that
 * removes the known_hosts line puts it back before it asserts anything.
 */
package kmi.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SCPCom's main against Debian's openssh-server, started as root on 127.0.0.1:18222 with a config
 * of its own (ssh-rsa and diffie-hellman-group14-sha1 enabled for trilead-ssh2). Logs in as the
 * local user kmiscp, by password (trilead-ssh2) and by key file (the system's scp and sftp).
 * Both check the server's key against the known_hosts line the test adds, and paths hold spaces.
 */
public class SCPComTest
{
    static final int PORT = 18222;
    static final String USER = "kmiscp";
    static final String PW = "Scp-Test-1";
    static final String HOSTS_TAG = "[127.0.0.1]:" + PORT + " ";
    static File _dir;
    static File _key;
    static File _remote;
    static String _hostLine;
    static Process _sshd;

    /**
     * Stderr is merged into stdout, and all output is read before waitFor so a child that fills
     * the pipe cannot block; the result looks like "0:" followed by the text, which is why tests
     * check a "0:" or "1:" prefix.
     */
    static String run(String... cmd) throws Exception
    {
	Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
	String out = new String(p.getInputStream().readAllBytes());
	return p.waitFor() + ":" + out;
    }

    /**
     * A fresh JVM on the test's own class path runs SCPCom, so its exit status and printed output
     * can be checked like those of any other command.
     */
    static String scp(String... args) throws Exception
    {
	List<String> cmd = new ArrayList<String>(List.of("java", "-cp",
	    System.getProperty("java.class.path"), "kmi.tools.SCPCom"));
	cmd.addAll(List.of(args));
	return run(cmd.toArray(new String[0]));
    }

    /** Rewrites root's known_hosts without this server's line, adding it back when line is given. */
    static void knownHosts(String line) throws Exception
    {
	// Files.write at the end needs the .ssh directory, so it is created on a fresh home.
	Path kh = new File(System.getProperty("user.home"), ".ssh/known_hosts").toPath();
	Files.createDirectories(kh.getParent());
	List<String> lines = new ArrayList<String>();
	// Only lines for this bracketed host and port are dropped, so other entries survive and
	// repeated calls never leave duplicates.
	if (Files.exists(kh))
	    for (String l : Files.readAllLines(kh))
		if (!l.startsWith(HOSTS_TAG))
		    lines.add(l);
	if (line != null)
	    lines.add(line);
	Files.write(kh, lines);
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
	_dir = Files.createTempDirectory("scpcom").toFile();
	_remote = new File(_dir, "remote files");
	_remote.mkdir();
	// 755 lets the login user reach the tree and 777 lets it create files and directories in the
	// remote folder.
	run("chmod", "755", _dir.getPath());
	run("chmod", "777", _remote.getPath());
	String d = _dir.getPath();
	_key = new File(_dir, "id_rsa");
	run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-f", d + "/host_rsa");
	// -m PEM writes the private key in PEM form instead of OpenSSH's default format; -N "" leaves
	// both keys without a passphrase.
	run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-m", "PEM", "-f", _key.getPath());
	// id exits with 0 when the user exists, so useradd runs only on the first run, while chpasswd
	// resets the password each time.
	if (!run("id", USER).startsWith("0:"))
	    run("useradd", "-m", USER);
	run("sh", "-c", "echo '" + USER + ":" + PW + "' | chpasswd");
	// AuthorizedKeysFile points at the public half that ssh-keygen wrote next to id_rsa, and
	// StrictModes no lets sshd use key files in a directory the user does not own.
	Files.writeString(new File(_dir, "sshd_config").toPath(),
	    "ListenAddress 127.0.0.1\nHostKey " + d + "/host_rsa\nPidFile " + d + "/sshd.pid\n" +
	    "AuthorizedKeysFile " + d + "/id_rsa.pub\nStrictModes no\nUsePAM no\n" +
	    "PasswordAuthentication yes\nKbdInteractiveAuthentication no\n" +
	    "HostKeyAlgorithms +ssh-rsa\nPubkeyAcceptedAlgorithms +ssh-rsa\n" +
	    "KexAlgorithms +diffie-hellman-group14-sha1\nCiphers +aes128-ctr\nMACs +hmac-sha1\n" +
	    "Subsystem sftp /usr/lib/openssh/sftp-server\n");
	// sshd refuses to start unless its privilege separation directory exists.
	new File("/run/sshd").mkdirs();
	// -D keeps sshd in the foreground so this Process is the daemon and destroy stops it; -e sends
	// its log to stderr, which lands in sshd.log for the failure message below.
	_sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", d + "/sshd_config",
	    "-p", "" + PORT).redirectErrorStream(true)
	    .redirectOutput(new File(_dir, "sshd.log")).start();
	_hostLine = HOSTS_TAG + Files.readString(new File(_dir, "host_rsa.pub").toPath()).trim();
	knownHosts(_hostLine);
	// Up to 100 tries 100 ms apart, about 10 s; the first connect that succeeds returns.
	for (int i = 0; i < 100; i++) {
	    try (Socket s = new Socket("127.0.0.1", PORT)) {
		return;
	    } catch (Exception e) {
		Thread.sleep(100);
	    }
	}
	fail("sshd did not start: " + Files.readString(new File(_dir, "sshd.log").toPath()));
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
	if (_sshd != null)
	    _sshd.destroy();
	knownHosts(null);
	// rm -rf because the tree holds non-empty directories and files the login user created.
	run("rm", "-rf", _dir.getPath());
    }

    @Test
    public void mkdirPutGetByPasswordAndKey() throws Exception
    {
	File local = new File(_dir, "local file.txt");
	Files.writeString(local.toPath(), "seismic data\n");
	String sub = _remote.getPath() + "/sub";
	// The fifth argument carries the password in some calls and the key file path in others; put
	// then takes the local file, the remote directory and the remote name.
	assertTrue(scp("mkdir", "127.0.0.1", "" + PORT, USER, PW, sub).startsWith("0:"));
	assertTrue(scp("put", "127.0.0.1", "" + PORT, USER, PW, local.getPath(), sub, "a.txt").startsWith("0:"));
	assertTrue(scp("put", "127.0.0.1", "" + PORT, USER, _key.getPath(), local.getPath(), sub, "b.txt").startsWith("0:"));
	assertTrue(scp("mkdir", "127.0.0.1", "" + PORT, USER, _key.getPath(), _remote.getPath() + "/k").startsWith("0:"));
	assertTrue(new File(_remote, "k").isDirectory());

	File back = new File(_dir, "back dir");
	back.mkdir();
	assertTrue(scp("get", "127.0.0.1", "" + PORT, USER, PW, sub + "/a.txt", back.getPath()).startsWith("0:"));
	assertTrue(scp("get", "127.0.0.1", "" + PORT, USER, _key.getPath(), sub + "/b.txt", back.getPath()).startsWith("0:"));
	assertEquals("seismic data\n", Files.readString(new File(back, "a.txt").toPath()));
	assertEquals("seismic data\n", Files.readString(new File(back, "b.txt").toPath()));
    }

    @Test
    public void refusedLoginAndMissingRemotePath() throws Exception
    {
	String missing = _remote.getPath() + "/none.txt";
	// r is the assertion message, so a failure shows SCPCom's output.
	String r = scp("get", "127.0.0.1", "" + PORT, USER, "wrong", missing, _dir.getPath());
	assertTrue(r, r.startsWith("1:") && r.contains("retVal=-1") && r.contains("ERROR"));
	assertTrue(scp("get", "127.0.0.1", "" + PORT, USER, PW, missing, _dir.getPath()).startsWith("1:"));
	assertTrue(scp("get", "127.0.0.1", "" + PORT, USER, _key.getPath(), missing, _dir.getPath()).startsWith("1:"));
	String noParent = _remote.getPath() + "/none/sub";
	// mkdir fails when the parent is missing, by password and by key.
	assertTrue(scp("mkdir", "127.0.0.1", "" + PORT, USER, PW, noParent).startsWith("1:"));
	assertTrue(scp("mkdir", "127.0.0.1", "" + PORT, USER, _key.getPath(), noParent).startsWith("1:"));
	// The line is restored before the assertion so a failing assert cannot leave later tests with
	// an unknown host.
	knownHosts(null);
	String unknown = scp("mkdir", "127.0.0.1", "" + PORT, USER, PW, _remote.getPath() + "/u");
	knownHosts(_hostLine);
	assertTrue(unknown, unknown.startsWith("1:") && !new File(_remote, "u").exists());
    }

    @Test
    public void usageAndBadArguments() throws Exception
    {
	assertTrue(scp("get", "127.0.0.1").matches("(?s)1:Usage:.*"));
	// A non-numeric port and 70000, above 65535, both give "Invalid port."
	assertTrue(scp("get", "h", "port", "u", "p", "f").startsWith("1:Invalid port."));
	assertTrue(scp("get", "h", "70000", "u", "p", "f").startsWith("1:Invalid port."));
	assertTrue(scp("copy", "h", "22", "u", "p", "f").startsWith("1:Invalid mode."));
	// get with one path and put with two are rejected as syntax errors.
	assertTrue(scp("get", "h", "22", "u", "p", "f").startsWith("1:Syntax error."));
	assertTrue(scp("put", "h", "22", "u", "p", "f", "d").startsWith("1:Syntax error."));
    }
}
