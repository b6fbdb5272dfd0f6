/*
 * Starts RockMon's server and RockLocator's TCP service in this JVM, with user.home pointing at
 * target/rmhome. Each test then connects as a unit through RMClient, or plays the server against
 * RMClient, and checks the files, tables and replies that result. Tests share the running servers
 * and the fixed folders, and the unit ids keep their files apart. Pure checks (wildcards, licence
 * codes, the file finder) come at the end.
 */
package kmi.rockmon;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import kmi.tools.ByteUtil;
import kmi.tools.ConfigFile;
import kmi.tools.DiskStringQueue;
import kmi.tools.MD5Calc;
import kmi.tools.Parameters;
import kmi.tools.TCPServer;

/**
 * RockMon and RockLocator on loopback, then the rules they rest on.
 * The unit side uses its fixed folders (/data, /opt/kmi/updates/pending, /usr/rock/SMARTSDist).
 */
public class RockMonTest
{
  /**
   * Holds the servers' own files, so a run leaves the real home alone.
   */
  static final String HOME = new File("target/rmhome").getAbsolutePath();
  static final String USERHOME = System.getProperty("user.home");
  static { System.setProperty("user.home", HOME); } // before RMGlobal and RMDNSGlobal load

  static final int RMPORT = 18070, WEBPORT = 18071, DNSPORT = 18072, FAKEPORT = 18073, DNSWEBPORT = 18074;
  static final String INJAR = "/usr/rock/SMARTSDist/injar/", PENDING = "/opt/kmi/updates/pending/";

  @BeforeClass
  public static void startServers() throws Exception
  {
    // The unit side writes to absolute system paths, so these must exist first.
    for(String d : new String[] {RMDNSGlobal.METADIR, "/data", PENDING, INJAR, "/usr/rock/SMARTSDist/outjar"})
      new File(d).mkdirs();
    // A newly written config with only the two ports; the trailing comment says demo mode then
    // serves units.
    write(RMGlobal.APPCFGFILE, "TCPPort=" + RMPORT + "\nWebPort=" + WEBPORT + "\n"); // new, so demo mode serves units
    // RMServer.main shows dialogs on startup; they are answered below in the order they appear.
    serve(() -> RMServer.main(new String[] {"-nosplash"}));
    answer("Rock Monitor License Check", "No");
    answer("Information", "OK");
    serve(new TCPServer(new RMDNSServiceProvider(), DNSPORT));
    // Tests start only once all three ports take connections.
    for(int port : new int[] {RMPORT, WEBPORT, DNSPORT})
      waitForPort(port);
    // Restored only after the servers are up and the globals loaded.
    System.setProperty("user.home", USERHOME);
  }

  static void answer(String title, String button) throws Exception
  {
    // Looks for up to 20 s (200 × 100 ms) for a showing JDialog with that title, then clicks on
    // the event thread.
    for(int i = 0; i < 200; i++, Thread.sleep(100))
      for(Window w : Window.getWindows())
        if(w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle()))
        {
          SwingUtilities.invokeAndWait(() -> click(w, button));
          return;
        }
    fail("no dialog " + title);
  }

  static void waitForPort(int port) throws Exception
  {
    for(int i = 0; i < 200; i++, Thread.sleep(100))
      try(Socket s = new Socket("127.0.0.1", port)) { return; } catch(IOException e) {}
    fail("nothing listens on " + port);
  }

  static void serve(Runnable r)
  {
    // Daemon threads do not keep the JVM alive after the tests.
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  static RMClient report(int port, String station, String... newFiles) throws Exception
  {
    // Each path queued here is reported to the server as a new file for it to fetch.
    DiskStringQueue q = new DiskStringQueue(File.createTempFile("rmq", ".txt").getPath());
    for(String f : newFiles)
      q.put(f);
    Parameters soh = new Parameters();
    soh.setValue("SOHInfo", "OK");
    soh.setValue("SOHDetails", "Temperature=20 Battery=12.5");
    // The unit id becomes station + "_ROCK_7", as RMId "RM1_ROCK_7" shows; callers check the
    // results as soon as report returns.
    RMClient c = new RMClient("127.0.0.1", port, "ROCK", 7, station, 20, q, soh);
    c.connect();
    return c;
  }

  static void write(String path, String text) throws IOException
  {
    new File(path).getParentFile().mkdirs();
    Files.write(new File(path).toPath(), text.getBytes());
  }

  static String read(String path) throws IOException
  {
    return new String(Files.readAllBytes(new File(path).toPath()));
  }

  static String station(String name)
  {
    // For "RM1": STATIONSDIR/RM1_ROCK_7/.
    return RMGlobal.STATIONSDIR + File.separator + name + "_ROCK_7" + File.separator;
  }

  @Test
  public void rm1ServerTakesStatusConfigDataAndSendsSensorCal() throws Exception
  {
    // The nanoTime suffix gives a new name under /data on each run.
    String data = "/data/rmtest_" + System.nanoTime() + ".dat";
    write(data, "samples");
    write("/usr/rock/SMARTSDist/outjar/config.jar", "unit config");
    // Setting the flag before the unit connects makes the server ask for a sensor calibration; the
    // later check shows it is cleared once sent.
    new ConfigFile(RMGlobal.METADIR + "/rmon_RM1_ROCK_7.cfg").setValue(RMGlobal.SNSCALTAG, "true");

    RMClient c = report(RMPORT, "RM1", data);

    assertTrue(c.isSNSCalReq());
    ConfigFile status = new ConfigFile(RMGlobal.METADIR + "/status_RM1_ROCK_7.cfg");
    status.read();
    assertEquals("RM1_ROCK_7", status.getValue("RMId"));
    assertEquals("20", status.getValue("Temperature"));
    assertNotNull(RMGlobal.WidgetList.get("RM1_ROCK_7"));
    assertEquals("unit config", read(station("RM1") + "Rx/config_RM1_ROCK_7.jar"));
    // The absolute data path is appended to Rx, so the copy lands at Rx/data/rmtest_....
    assertEquals("samples", read(station("RM1") + "Rx" + data));
    ConfigFile rmon = new ConfigFile(RMGlobal.METADIR + "/rmon_RM1_ROCK_7.cfg");
    rmon.read();
    assertFalse(rmon.getBoolean(RMGlobal.SNSCALTAG, true)); // sent once
    new File(data).delete();
  }

  @Test
  public void rm2WebPageListsUnitAndRefusesLoopbackOne() throws Exception
  {
    report(RMPORT, "RM2");
    String page = httpGet("127.0.0.2");
    assertTrue(page.startsWith("HTTP/1.1 200 OK"));
    assertTrue(page.contains("VALUE=\"RM2\""));
    assertEquals("", httpGet("127.0.0.1"));
  }

  static String httpGet(String from) throws Exception
  {
    return httpGet(from, WEBPORT, "/");
  }

  static String httpGet(String from, int port, String path) throws Exception
  {
    // Binding the local side to `from` makes the server see that source address.
    try(Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(from), 0))
    {
      s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
      // Reads until the server closes, as HTTP/1.0 asks.
      return new String(s.getInputStream().readAllBytes());
    }
  }

  @Test
  public void bannerAndIconAreAnsweredAloneAndClosed() throws Exception
  {
    write(RMGlobal.METADIR + "/RockMonBanner.png", "png");
    write(RMDNSGlobal.METADIR + "/favicon.ico", "ico");
    // Sets the statics the worker uses, then makes the private nested RxWorker by reflection.
    RMDNSServer._connections = new java.util.Hashtable();   // RockLocator's web side alone, as its main starts it
    RMDNSServer._logFile = new kmi.tools.LogFile(RMDNSGlobal.METADIR + "/RockLocatorWebLog.txt");
    RMDNSServer._serverSocket = new ServerSocket(DNSWEBPORT);
    java.lang.reflect.Constructor k = Class.forName("kmi.rockmon.RMDNSServer$RxWorker").getDeclaredConstructor(String.class, int.class);
    k.setAccessible(true);
    Thread web = (Thread)k.newInstance("RockLocatorWeb", DNSWEBPORT);
    web.setDaemon(true);
    web.start();
    // Three rounds, so handles left open would pile up.
    for(int i = 0; i < 3; i++)
    {
      assertTrue(httpGet("127.0.0.2", WEBPORT, "/RockMonBanner.png?1").endsWith("\r\n\r\npng"));
      assertTrue(httpGet("127.0.0.2", DNSWEBPORT, "/favicon.ico").endsWith("\r\n\r\nico"));
    }
    int open = 0;
    // Each entry under /proc/self/fd is an open descriptor of this process; none may point at the
    // banner or the icon.
    for(File fd : new File("/proc/self/fd").listFiles())
      try { open += fd.getCanonicalPath().matches(".*(RockMonBanner.png|favicon.ico)") ? 1 : 0; } catch(IOException e) {}
    assertEquals(0, open);
  }

  @Test
  public void unitButtonsAreLaidOutOnTheEventThread() throws Exception
  {
    final java.util.List<String> offEdt = new java.util.Vector<>();
    RepaintManager old = RepaintManager.currentManager((Component)null);
    // Records dirty regions marked from any thread but the event thread; buttons are left out.
    RepaintManager.setCurrentManager(new RepaintManager() {
      public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
      {
        if(!SwingUtilities.isEventDispatchThread() && !(c instanceof AbstractButton))
          offEdt.add(c.getClass().getName() + " on " + Thread.currentThread().getName());
        super.addDirtyRegion(c, x, y, w, h);
      }
    });
    // 2.5 s lets the new unit's widgets appear; the old manager comes back even on failure.
    try { report(RMPORT, "RM12"); Thread.sleep(2500); } finally { RepaintManager.setCurrentManager(old); }
    new File(RMGlobal.METADIR + "/status_RM12_ROCK_7.cfg").delete(); // a new unit on the next run too
    // An empty list prints as "[]", and the message lists the offending component and thread.
    assertEquals("[]", offEdt.toString());
  }

  @Test
  public void rm3OptionPanelsSaveUnitSettings() throws Exception
  {
    String rmon = RMGlobal.METADIR + "/rmon_RM3_ROCK_7.cfg";
    // Deleted first, so only the clicks below decide the saved values.
    new File(rmon).delete();
    UnitOptionPanel unit = new UnitOptionPanel(null, "RM3_ROCK_7");
    click(unit, "Sensor Cal");
    // Closing the window saves; REBOOT is written as false even though it was never clicked.
    unit.dispatchEvent(new WindowEvent(unit, WindowEvent.WINDOW_CLOSING));
    ConfigFile cf = new ConfigFile(rmon);
    cf.read();
    assertEquals("true", cf.getValue(RMGlobal.SNSCALTAG));
    assertEquals("false", cf.getValue(RMGlobal.REBOOTTAG));

    AllUnitsOptionPanel all = new AllUnitsOptionPanel(null);
    // The all-units panel also writes this unit's file: KBTRI turns true while SNSCAL and DATADL
    // become false.
    click(all, "Noise Record");
    click(all, "Disable Data Download");
    cf.read();
    assertEquals("true", cf.getValue(RMGlobal.KBTRITAG));
    assertEquals("false", cf.getValue(RMGlobal.SNSCALTAG));
    assertEquals("false", cf.getValue(RMGlobal.DATADLTAG));
    unit.dispose();
    all.dispose();
  }

  static void click(Container c, String text)
  {
    // Searches nested containers and clicks every button with that text.
    for(Component k : c.getComponents())
    {
      if(k instanceof AbstractButton && text.equals(((AbstractButton)k).getText()))
        ((AbstractButton)k).doClick();
      else if(k instanceof Container)
        click((Container)k, text);
    }
  }

  @Test
  public void rm4LocatorRecordsUnit() throws Exception
  {
    report(DNSPORT, "RM4");
    ConfigFile status = (ConfigFile)RMDNSGlobal.StatusList.get("RM4_ROCK_7");
    assertEquals("localhost (127.0.0.1)", status.getValue("NetInfo"));
    assertTrue(new File(RMDNSGlobal.METADIR + "/status_RM4_ROCK_7.cfg").isFile());
  }

  @Test
  public void rm5ClientAnswersEachServerCommand() throws Exception
  {
    String data = "/data/rmtest_" + System.nanoTime() + ".dat";
    write(data, "x");
    // An array cell lets the lambda hand the client back; exceptions inside the thread are
    // swallowed.
    final RMClient[] c = new RMClient[1];
    try(ServerSocket ss = new ServerSocket(FAKEPORT))
    {
      Thread unit = new Thread(() -> { try { c[0] = new RMClient("127.0.0.1", FAKEPORT, "ROCK", 7, "RM5", 20, null, new Parameters()); c[0].connect(); } catch(Exception e) {} });
      unit.start();
      Socket s = ss.accept();
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
      PrintStream out = new PrintStream(s.getOutputStream(), true);
      // The challenge; the client must answer with the hex MD5 of GREETING_CLIENT followed by
      // "K1234".
      out.println("K1234");
      byte[] b = (RMGlobal.GREETING_CLIENT + "K1234").getBytes();
      assertEquals(ByteUtil.toHexString(MD5Calc.calc(b, 0, b.length)), in.readLine());
      out.println(RMGlobal.GREETING_SERVER);
      // The period ends 60 s from now; the client says OK, then sends lines up to ".".
      out.println("GETFILESFORTPERIOD\n1\n" + (System.currentTimeMillis() / 1000 + 60));
      assertEquals("OK", in.readLine());
      while(!in.readLine().equals("."));
      // Exists on the data file gives FXPFILE, the get of /etc/hostname gives FXPNOACCESS, and the
      // delete gives FXPOK and removes the file.
      out.println("FILEXFER\nFXPEXISTS\n" + data + "\nFXPGET\n/etc/hostname\nFXPDEL\n" + data + "\nFXPQUIT");
      assertEquals("OK", in.readLine());
      assertEquals("FXPFILE", in.readLine());
      assertEquals("FXPNOACCESS", in.readLine());
      assertEquals("FXPOK", in.readLine());
      // Each command gets its own OK and sets the flag checked at the end.
      out.println("KBTRI\nREBOOT");
      assertEquals("OK", in.readLine());
      assertEquals("OK", in.readLine());
      unit.join(5000);
      s.close();
    }
    assertFalse(new File(data).exists());
    assertTrue(c[0].isKBTriReq() && c[0].isRebootReq());
  }

  @Test
  public void rm6FileFinderListsReportFiles() throws Exception
  {
    File dir = Files.createTempDirectory("rmff").toFile();
    // a.dat is at the top, b.dat two folders down, too_deep.dat three down, and big.dat is sized
    // 2,000,000 bytes; only the first two are expected.
    write(dir + "/a.dat", "1");
    write(dir + "/x/y/b.dat", "2");
    write(dir + "/x/y/z/too_deep.dat", "3");
    try(RandomAccessFile big = new RandomAccessFile(dir + "/big.dat", "rw")) { big.setLength(2000000); }
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // FileFinder prints to System.out, so output is captured and the stream restored in finally.
    System.setOut(new PrintStream(out));
    try { FileFinder.main(new String[] {dir.getPath()}); } finally { System.setOut(old); }
    String[] found = out.toString().trim().split("\n");
    // Sorted, since the listing order is not fixed.
    java.util.Arrays.sort(found);
    assertArrayEquals(new String[] {dir + "/a.dat", dir + "/x/y/b.dat"}, found);
  }

  @Test
  public void wrongHandshakeAnswerIsRefused() throws Exception
  {
    try(Socket s = new Socket("127.0.0.1", RMPORT))
    {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
      assertTrue(in.readLine().startsWith("K"));
      // A well-formed 32-hex answer that does not match; the server then closes, so readLine gives
      // null.
      s.getOutputStream().write("0123456789abcdef0123456789abcdef\n".getBytes());
      assertNull(in.readLine());
    }
  }

  @Test
  public void whitelistWildcards()
  {
    assertTrue(RMServer.wildcardMatch("127.0.0.*", "127.0.0.2"));
    assertTrue(RMServer.wildcardMatch("*.2", "127.0.0.2"));
    assertTrue(RMServer.wildcardMatch("127.*.2", "127.0.0.2"));
    assertFalse(RMServer.wildcardMatch("127.0.0.2", "127.0.0.22"));
    assertFalse(RMServer.wildcardMatch("10.*", "127.0.0.2"));
    assertTrue(RMDNSServer.wildcardMatch("127.0.*", "127.0.0.2"));
    assertFalse(RMDNSServer.wildcardMatch("127.0.0.3", "127.0.0.2"));
  }

  @Test
  public void invalidLicenceCodeIsRefused()
  {
    String code = "0123456789ABCDEF0123456789ABCDEF";
    // The same code is rejected by both the paid and the free check.
    assertFalse(RMServer.validateLicensePaid("Test Co", RMServer.squeeze("Test Co"), code));
    assertFalse(RMServer.validateLicenseFree("Test Co", RMServer.squeeze("Test Co"), code));
  }

  @Test
  public void eachKindOfUpdateFileIsStaged() throws Exception
  {
    String tx = station("UPD") + "Tx/";
    // The staged destinations, in the order the checks below index them.
    String[] sent = {INJAR + "config.jar", PENDING + "multi_update.tgz", PENDING + "2.1-update-os",
                     INJAR + "update.jar", PENDING + "tomcat_rh_update-1.war"};
    // Cleared first, so files from an earlier run don't count.
    for(String f : sent)
      new File(f).delete();
    write(tx + "config_UPD_ROCK_7.jar", "cfg");
    write(tx + "a_multi_update.tgz", "multi");
    write(tx + "rock_update.jar", "jar");
    write(tx + "tomcat_rh_update-1.war", "war");
    write(tx + "2.1-update-os", "os");
    // A file of no known kind is deleted from Tx and not staged.
    write(tx + "notes.txt", "junk");
    assertTrue(report(RMPORT, "UPD").isRebootReq());
    assertEquals("cfg", read(sent[0]));
    assertEquals("multi", read(sent[1]));
    assertEquals("os", read(sent[2]));
    // When a multi update is sent, the jar and war in the same batch are not staged.
    assertFalse(new File(sent[3]).exists()); // the multi update replaces these two
    assertFalse(new File(sent[4]).exists());
    assertFalse(new File(tx + "notes.txt").exists());

    // Sent without a multi update, they are staged and a reboot is still asked for.
    write(tx + "rock_update.jar", "jar");
    write(tx + "tomcat_rh_update-1.war", "war");
    assertTrue(report(RMPORT, "UPD").isRebootReq());
    assertEquals("jar", read(sent[3]));
    assertEquals("war", read(sent[4]));
  }
}
