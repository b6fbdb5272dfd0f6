package kmi.orb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import kmi.tools.Misc;
import kmi.tools.Parameters;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The rules the commands rest on, over loopback: select and reject matching, seek codes,
 * the after-time lookup, a put on a read-only open, the error frame. The ring holds packets
 * 0 AA/GENC at 100 s, 1 BB/GEN at 200 s, 2 AA/pf/st at 300 s. The server ends with the JVM:
 * terminating its four connections would take 2 s each.
 */
public class OrbRulesTest
{
  static OrbServer _server;
  static OrbTestClient _w;
  static OrbTestClient _r;

  @Rule
  public Timeout _timeout = Timeout.seconds(30);

  @BeforeClass
  public static void start() throws Exception
  {
    _server = OrbTestClient.server(19001, new Parameters());
    _w = new OrbTestClient(19001);
    _w.open("w");
    _w.reply(20);
    _w.put(1, "AA/GENC", "a", 100.0);
    _w.put(1, "BB/GEN", "b", 200.0);
    _w.put(1, "AA/pf/st", "c", 300.0);
    _r = new OrbTestClient(19001);
    _r.open("r");
    _r.reply(20);
  }

  @Test
  public void selectAndRejectMatching() throws Exception
  {
    assertEquals(2, _r.match(9, "AA"));
    assertEquals(1, _r.match(10, "GENC"));
    assertEquals(3, _r.match(9, ""));
    assertEquals(1, _r.match(9, "GENC$"));
    _r.match(9, "A/");
    _r.send(7, -13);
    _r.reply(7);
    _r.send(3, 0, 0, -1, -1);
    assertEquals("AA/pf/st", ((OrbGetMsg) _r.reply(3)).packetSource());
  }

  @Test
  public void seekCodes() throws Exception
  {
    int[][] codes = { { -13, 0 }, { -14, 2 }, { -12, 1 }, { -11, 2 }, { -10, 2 }, { -15, 3 } };
    for (int[] c : codes) {
      _w.send(7, c[0]);
      assertEquals(c[1], _w.pktId(7));
    }
    _w.send(7, 99);
    assertEquals(99, _w.pktId(7));
    assertEquals("ID Not Found", _w.error(7));
    assertEquals(1, reapFrom(12, 50.0, 7, 1));
  }

  @Test
  public void afterTimeLookup() throws Exception
  {
    _w.send(12, 150.0);
    assertEquals(1, _w.pktId(12));
    _w.send(12, 200.0);
    assertEquals(2, _w.pktId(12));
    _w.send(12, 300.0);
    assertEquals("Nothing this late", _w.error(12));
    assertEquals(1, reapFrom(7, -14, 12, 150.0));
  }

  /** The first packet a new reader reaps after the two positioning requests */
  int reapFrom(int cmd1, Object arg1, int cmd2, Object arg2) throws Exception
  {
    OrbTestClient c = new OrbTestClient(19001);
    c.open("r");
    c.reply(20);
    c.send(cmd1, arg1);
    c.reply(cmd1);
    c.send(cmd2, arg2);
    c.reply(cmd2);
    c.send(3, 0, 0, -1, -1);
    return ((OrbGetMsg) c.reply(3)).packetID();
  }

  @Test
  public void putRefusedOnReadOnlyOpen() throws Exception
  {
    _r.put(1, "CC/GEN", "d", 400.0);
    assertEquals("Not open for writing", _r.error(1));
    assertEquals(2, _server.latestPacketId());
  }

  /** A client the server turns away is closed, not left connected */
  @Test
  public void refusedClientClosed() throws Exception
  {
    _server.ringBufferScanInProgress(true);
    try (Socket s = new Socket("localhost", 19001)) {
      s.setSoTimeout(5000);
      assertEquals(-1, s.getInputStream().read());
    } finally {
      _server.ringBufferScanInProgress(false);
    }
  }

  @Test
  public void errorFrame() throws Exception
  {
    _w.send(99);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    o.writeBytes("orbm");
    o.writeInt(99);
    o.writeInt(-1);
    o.writeInt(17);
    o.writeBytes("Unknown RBCommand");
    byte[] got = new byte[b.size()];
    Misc.readFully(_w._ss.getInputStream(), got, 0, got.length);
    assertArrayEquals(b.toByteArray(), got);
  }
}
