/*
 * Sends each command over one loopback connection to an OrbServer on port 19000, whose DlId is
 * set. The tests share both server and client, and the NAME_ASCENDING sort runs them in their
 * numbered order. Each test therefore depends on what earlier ones did: the packets put, the
 * select and reject patterns, and the open connection.
 */
package kmi.orb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kmi.tools.Parameters;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/** Each server command over one loopback connection, in the order a client uses them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrbCommandsTest
{
  static OrbServer _server;
  static OrbTestClient _c;

  /**
   * Each test gets 30 seconds.
   */
  @Rule
  public Timeout _timeout = Timeout.seconds(30);

  @BeforeClass
  public static void start() throws Exception
  {
    Parameters p = new Parameters();
    p.setValue("DlId", "XX_00524");
    _server = OrbTestClient.server(19000, p);
    _c = new OrbTestClient(19000);
  }

  @AfterClass
  public static void stop()
  {
    _server.terminate();
  }

  @Test
  public void c01Open() throws Exception
  {
    _c.open("w");
    // The ring is empty at open, so the latest packet reported is -1.
    assertTrue(_c.reply(20).toString().endsWith("latest packet -1"));
  }

  @Test
  public void c02Put() throws Exception
  {
    // A ping's reply is awaited before the checks, which read the server directly. The first
    // packet gets id 0.
    _c.put(1, "AA/GENC", "one", 100.0);
    _c.send(14);
    _c.reply(14);
    assertEquals(0, _server.latestPacketId());
    assertEquals("AA/GENC", _server.getSourceNameStr(0));
  }

  @Test
  public void c03PutX() throws Exception
  {
    _c.put(30, "BB/GEN", "two", 200.0);
    // Unlike command 1, this put form returns an id, here 1 for the second packet.
    assertEquals(1, _c.pktId(30));
  }

  @Test
  public void c04Get() throws Exception
  {
    // The packet data ends with a NUL byte. Its text form, from toString, leaves that byte out.
    _c.send(2, 0);
    OrbGetMsg m = (OrbGetMsg) _c.reply(2);
    assertEquals("AA/GENC", m.packetSource());
    assertEquals(100.0, m.packetTime(), 0.0);
    assertEquals("one\0", new String(m.packetData()));
    assertEquals("one", m.toString());
  }

  @Test
  public void c05Seek() throws Exception
  {
    _c.send(7, 1);
    assertEquals(1, _c.pktId(7));
  }

  @Test
  public void c06Tell() throws Exception
  {
    _c.send(8);
    assertEquals(1, _c.pktId(8));
  }

  @Test
  public void c07After() throws Exception
  {
    // Packet 0 has time 100 and packet 1 has time 200, so the first packet after 150.0 is id 1.
    _c.send(12, 150.0);
    assertEquals(1, _c.pktId(12));
  }

  @Test
  public void c08Select() throws Exception
  {
    // After select AA and reject X, the sources reply lists only AA/GENC, while stat still counts
    // 2 sources.
    assertEquals(1, _c.match(9, "AA"));
  }

  @Test
  public void c09Reject() throws Exception
  {
    assertEquals(0, _c.match(10, "X"));
  }

  @Test
  public void c10Sources() throws Exception
  {
    _c.send(6);
    OrbSourcesMsg m = (OrbSourcesMsg) _c.reply(6);
    assertEquals(1, m._nsources);
    // The 4 bytes are "one" plus its NUL.
    assertTrue(m.toString().contains("AA/GENC: packets 0 to 0, count 1, bytes 4"));
  }

  @Test
  public void c11Stat() throws Exception
  {
    _c.send(4);
    assertTrue(_c.reply(4).toString().startsWith("Status: ring size 100000, clients 1, sources 2"));
  }

  @Test
  public void c12Clients() throws Exception
  {
    _c.send(5);
    assertTrue(_c.reply(5).toString().contains("Select: 2 bytes, \"AA\""));
  }

  @Test
  public void c13Ping() throws Exception
  {
    _c.send(14);
    assertEquals(100, ((OrbPingMsg) _c.reply(14))._value);
  }

  @Test
  public void c14Id() throws Exception
  {
    _c.send(23);
    // The reply's value is the thread number of the server's first thread.
    assertEquals(_server.getOrbThreadSnapshot()[0].getThreadNo(), ((OrbIdMsg) _c.reply(23))._value);
  }

  @Test
  public void c15Rup() throws Exception
  {
    // This connection's own thread number gives 1, and 999 gives 0.
    _c.send(24, _server.getOrbThreadSnapshot()[0].getThreadNo());
    assertEquals(1, ((OrbRupMsg) _c.reply(24))._value);
    _c.send(24, 999);
    assertEquals(0, ((OrbRupMsg) _c.reply(24))._value);
  }

  @Test
  public void c16DlId() throws Exception
  {
    _c.send(37);
    assertEquals("DlId: XX_00524", _c.reply(37).toString());
  }

  @Test
  public void c17Reap() throws Exception
  {
    // The request goes out before the put, and its reply carries the new packet, id 2.
    _c.send(3, 0, 0, -1, -1);
    _c.put(1, "AA/GENC", "three", 300.0);
    assertEquals(2, ((OrbGetMsg) _c.reply(3)).packetID());
  }

  @Test
  public void c18Close() throws Exception
  {
    _c.send(11);
    // Close is last in order, so every test before it has a live connection.
    assertEquals("Closed", _c.reply(11).toString());
  }
}
