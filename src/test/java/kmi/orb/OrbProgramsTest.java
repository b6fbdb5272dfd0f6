/*
 * Runs each Orb program in a child JVM, as its users run it, against one OrbServer held in this
 * JVM, and checks the program's text output or socket traffic. A Run starts the process, copies
 * its merged output into a buffer on a reader thread, and lets a test type lines and wait for text
 * in order. The tests feed the programs by storing packets straight into the server's ring, or
 * read back what a program wrote. Every Run goes into _runs so stop() can kill it after the last
 * test.
 */
package kmi.orb;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import kmi.tools.GencPacket;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RingBufferFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Each Orb program run in its own JVM as its users run it, against a server in this one on
 * port 19002. The programs stay up until the class ends, as a client's exit holds off the
 * server's next connections for 5-7 s; their ends close the server's connections, as
 * terminating each would take 2 s. OrbUtility needs a display (xvfb-run).
 */
public class OrbProgramsTest
{
  /**
   * Started once in start(); store() writes into its ring and q8dlcmdTest reads that ring back.
   */
  static OrbServer _server;
  /**
   * Each Run adds itself in its constructor, so stop() reaches every process started, including
   * retried ones.
   */
  static Vector _runs = new Vector();

  /**
   * Applies to each test separately; a single expect may wait 20 s of this.
   */
  @Rule
  public Timeout _timeout = Timeout.seconds(60);

  @Rule
  public TemporaryFolder _dir = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception
  {
    // OrbTestClient.server gives a fresh ring file and lets clients in at once, so the programs
    // can connect at any time.
    _server = OrbTestClient.server(19002, new Parameters());
  }

  @AfterClass
  public static void stop()
  {
    // Processes that have already exited are in the list too.
    for (int i = 0; i < _runs.size(); i++)
      ((Run) _runs.get(i))._p.destroyForcibly();
  }

  /** One program in its own JVM: args are JVM options, the class, then its arguments */
  static class Run
  {
    Process _p;
    /**
     * Holds everything the child has printed so far, stdout and stderr together; the reader thread
     * appends and expect() searches.
     */
    StringBuffer _out = new StringBuffer();
    /**
     * Index just past the last text expect() found, so each search looks only at later output.
     */
    int _pos = 0;

    Run(File dir, String... args) throws IOException
    {
      // Uses the same java binary and classpath as this JVM, so the child finds the program
      // classes and their libraries.
      List<String> cmd = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
      cmd.addAll(Arrays.asList(args));
      // Merging stderr lets expect() see errors and stack traces, and they show in failure
      // messages; a null directory keeps this process's working directory.
      _p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
      _runs.add(this);
      final InputStream in = _p.getInputStream();
      // Draining the pipe on its own thread keeps the child from blocking once the pipe fills;
      // each byte becomes one char.
      new Thread() {
        public void run()
        {
          try {
            // read() returns -1 once the process closes its output, which ends the thread; an
            // IOException ends it too.
            for (int c; (c = in.read()) >= 0; )
              _out.append((char) c);
          } catch (IOException e) {
          }
        }
      }.start();
    }

    /** Waits up to ms for text after the last text found; false when it does not come */
    boolean expect(String text, long ms)
    {
      // Checks before the first 100 ms pause, so output already present is found at once; an ms of
      // 0 or less never checks and returns false.
      for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Misc.sleep(100)) {
        int i = _out.indexOf(text, _pos);
        if (i >= 0) {
          // If "Host: " is found at index 10, _pos becomes 16, and a repeated prompt has to appear
          // again after that point.
          _pos = i + text.length();
          return true;
        }
      }
      return false;
    }

    void expect(String text)
    {
      // Includes the whole output in the failure message, so the program's own errors show.
      assertTrue("no \"" + text + "\" in:\n" + _out, expect(text, 20000));
    }

    void type(String line) throws IOException
    {
      // The newline ends the line for the program's reader; flush pushes it through any buffering
      // to the child.
      _p.getOutputStream().write((line + "\n").getBytes());
      _p.getOutputStream().flush();
    }
  }

  /** Stores a packet in the ring as a client's put would */
  static void store(String src, byte[] data)
  {
    // Passes the data length, the source length, the current time in seconds with its fraction,
    // the source bytes and the data.
    _server.storePacket(data.length, src.length(), System.currentTimeMillis() / 1000.0, src.getBytes(), data);
  }

  static byte[] genc()
  {
    // Ten samples 0 to 9; the data tests look for exactly " 0 1 2 3 4 5 6 7 8 9" in what the
    // programs print.
    return new GencPacket(10f, 1f, 1f, "V").makePacket(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
  }

  @Test
  public void serveTestApp() throws Exception
  {
    Run r = new Run(_dir.getRoot(), "kmi.orb.OrbServeTestApp");
    // Waits until the program reports its startup scan before connecting to it.
    r.expect("completed statistics scan");
    // Connects to the program's own server on 9000, not to the one in this JVM.
    OrbTestClient c = new OrbTestClient(9000);
    c.open("r");
    // reply() returns an OrbMsgStatus when an error frame comes, so a refused open fails here.
    assertTrue(c.reply(20) instanceof OrbOpenMsg);
    assertTrue(new File(_dir.getRoot(), "kmi.orb").exists());
  }

  @Test
  public void clientTestApp() throws Exception
  {
    Run r = new Run(null, "kmi.orb.OrbClientTestApp");
    r.expect("Host: ");
    r.type("localhost");
    r.expect("Port: ");
    r.type("19002");
    Misc.sleep(3000);
    // Even entries are typed and odd ones are then awaited; 20 and 14 are the codes
    // OrbTestClient.message maps to OrbOpenMsg and OrbPingMsg.
    String[] steps = { "", "Select? ", "20", "User name: ", "me", "Command line: ", "test", "User PID: ", "1",
      "Permissions (r or w): ", "r", "Opened:", "", "Select? ", "14", "Ping: 100" };
    for (int i = 0; i < steps.length; i += 2) {
      r.type(steps[i]);
      r.expect(steps[i + 1]);
    }
  }

  @Test
  public void dataDemoApp() throws Exception
  {
    Run r = new Run(null, "kmi.orb.OrbDataDemoApp", "localhost", "19002");
    r.expect("Start reaping");
    // Until the demo prints the source, one packet goes into the ring per second (up to 20), in
    // case it started reaping after earlier packets.
    for (int i = 0; i < 20 && !r.expect("XX_DEMO_BHZ/GENC ", 1000); i++)
      store("XX_DEMO_BHZ/GENC", genc());
    r.expect(" 0 1 2 3 4 5 6 7 8 9");
  }

  @Test
  public void orbUtility() throws Exception
  {
    // The third argument is the port where OrbUtility serves its text lines; the test reads them
    // from there.
    new Run(null, "kmi.orb.OrbUtility", "localhost", "19002", "19004");
    Socket s = null;
    // Tries for about 20 s (100 × 200 ms) while the program starts and opens its port.
    for (int i = 0; s == null && i < 100; i++) {
      try {
        s = new Socket("localhost", 19004);
      } catch (IOException e) {
        Misc.sleep(200);
      }
    }
    // Each read waits at most 1 s; a timeout goes on to store another packet.
    s.setSoTimeout(1000);
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
    for (int i = 0; i < 30; i++) {
      store("XX_UTIL_BHZ/GENC", genc());
      try {
        // Lines that don't match, such as ones from other packets, are skipped; \d+ takes any run
        // of digits between the source and the samples.
        if (in.readLine().matches("XX_UTIL_BHZ \\d+ 0 1 2 3 4 5 6 7 8 9"))
          return;
      } catch (java.net.SocketTimeoutException e) {
      }
    }
    assertTrue("no data line from OrbUtility", false);
  }

  /** OrbUtility opens again when a seek goes unanswered (30 s), against a server here on 19005 */
  @Test
  public void orbUtilityOpensAgainAfterLostSeekReply() throws Exception
  {
    // A plain ServerSocket speaks to OrbUtility at the frame level, so the test chooses which
    // replies go out.
    try (ServerSocket ss = new ServerSocket(19005)) {
      // 50 s covers the 30 s OrbUtility waits on the seek before it connects again.
      ss.setSoTimeout(50000);
      new Run(null, "kmi.orb.OrbUtility", "localhost", "19005", "19006");
      Socket s = ss.accept();
      DataInputStream in = new DataInputStream(s.getInputStream());
      // 169 bytes match what OrbTestClient.open sends with a one-letter permission: "orbm" and
      // code (8), then 4 + 24 + 128 + 4 + 1 = 161.
      in.readFully(new byte[8 + 161]); // the open request
      // An open reply: "orbm", code 20 as a big-endian int, then a zero word where OrbRulesTest's
      // error frame carries -1; a 20-byte zero body follows.
      s.getOutputStream().write(new byte[] { 'o', 'r', 'b', 'm', 0, 0, 0, 20, 0, 0, 0, 0 });
      s.getOutputStream().write(new byte[20]);
      // 12 bytes are "orbm", the code and one int, the size of send(7, code); no reply is ever
      // sent.
      in.readFully(new byte[12]); // the seek, left unanswered
      // Returns only when OrbUtility gives up on the first connection and opens a new one.
      Socket s2 = ss.accept();
      byte[] open = new byte[8];
      new DataInputStream(s2.getInputStream()).readFully(open);
      // The new frame must be "orbm" with code 20, the open, as its big-endian int's last byte.
      assertTrue(new String(open, 0, 4).equals("orbm") && open[7] == 20);
      s.close();
      s2.close();
    }
  }

  /**
   * The hammer and the disconnect tester exit at a random time under two minutes: one that exits
   * before it opens is started again
   */
  void opens(String cls) throws Exception
  {
    // A process that exits without opening is retried, up to three starts in all.
    for (int i = 0; i < 3; i++) {
      // The -D options come before the class name, so the child gets them as system properties.
      Run r = new Run(null, "-DORBHOST=localhost", "-DORBPORT=19002", cls);
      if (r.expect("Opened:", 15000))
        return;
      // A process still alive after 15 s without "Opened:" is a failure; only one that has exited
      // is started again.
      assertTrue("not opened in 15 s:\n" + r._out, !r._p.isAlive());
    }
    assertTrue(cls + " exited before it opened 3 times", false);
  }

  @Test
  public void orbConnectionHammer() throws Exception
  {
    opens("kmi.orb.OrbConnectionHammer");
  }

  @Test
  public void orbDisconnectTester() throws Exception
  {
    opens("kmi.orb.OrbDisconnectTester");
  }

  @Test
  public void q8dlcmdTest() throws Exception
  {
    // Q8dlcmdTest finds this file under the user.home passed below; its prompts offer these values
    // as defaults, so blank answers keep them.
    FileWriter w = new FileWriter(new File(_dir.getRoot(), "Q8Dlcmd.cfg"));
    w.write("Host=localhost\nPort=19002\n");
    w.close();
    Run r = new Run(null, "-Duser.home=" + _dir.getRoot(), "kmi.orb.Q8dlcmdTest");
    // Pairs run prompt first, then the answer typed, the reverse of clientTestApp; only the
    // station differs from its default.
    String[] steps = { "Host (localhost): ", "", "Port (19002): ", "", "Network (XX): ", "", "Station (00000): ",
      "00524", "Command (ping abc): ", "" };
    for (int i = 0; i < steps.length; i += 2) {
      r.expect(steps[i]);
      r.type(steps[i + 1]);
    }
    String dlcm = null;
    // Polls the ring up to 50 times, 200 ms apart (about 10 s), for the command packet the program
    // put.
    for (int i = 0; dlcm == null && i < 50; i++, Misc.sleep(200)) {
      RingBufferFile rb = _server.getRingBuffer();
      // Walks the records from the oldest until the next offset is negative or a record reads as
      // null.
      for (long pos = rb.getOldestDataOffset(); pos >= 0; pos = rb.getNextRecordOffset(pos)) {
        byte[] rec = rb.readRecord(pos);
        if (rec == null)
          break;
        // Searches the whole record as text; a later match overwrites an earlier one.
        if (new String(rec).contains("XX_00524/pf/dlcm"))
          dlcm = new String(rec);
      }
    }
    assertTrue(dlcm, dlcm.endsWith("dlnames XX_00524\n\0"));
    // The reply goes in nul-terminated under dlcmd/pf/dlcmr, and the program has to print its
    // text.
    store("dlcmd/pf/dlcmr", "result ok\0".getBytes());
    r.expect("result ok");
  }
}
