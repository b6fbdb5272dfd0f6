package kmi.orb;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;

/** Test client of the Orb server: sends requests and reads the replies with the message classes. */
class OrbTestClient
{
  SimpleSocket _ss;

  /** A server joined as OrbServeTestApp joins it, on a fresh ring file, taking clients at once */
  static OrbServer server(int port, Parameters p) throws IOException
  {
    File ring = File.createTempFile("orbtest", ".ring");
    ring.delete();
    ring.deleteOnExit();
    OrbServer server = new OrbServer(ring.getPath(), 100000, 6, port, p, 0, false, false);
    server.setRemotePutsAllowed(true);
    server.ringBufferScanInProgress(false);
    return server;
  }

  OrbTestClient(int port) throws Exception
  {
    _ss = new SimpleSocket("localhost", port);
    for (int i = 0; !_ss.isConnected(); i++) {
      try {
        _ss.connect(); // the server's listener starts on its own thread
      } catch (java.net.ConnectException e) {
        if (i > 50) throw e;
        Misc.sleep(100);
      }
    }
  }

  /** Sends "orbm", the command code and the body: Integer, Short, Double, String or byte[] */
  void send(int cmd, Object... body) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    o.writeBytes("orbm");
    o.writeInt(cmd);
    for (Object x : body) {
      if (x instanceof Integer) o.writeInt((Integer) x);
      else if (x instanceof Short) o.writeShort((Short) x);
      else if (x instanceof Double) o.writeDouble((Double) x);
      else if (x instanceof String) o.writeBytes((String) x);
      else o.write((byte[]) x);
    }
    _ss.getOutputStream().write(b.toByteArray());
  }

  void open(String perm) throws IOException
  {
    send(20, "mbro", new byte[24], new byte[128], 1, perm);
  }

  /** PUT (1) or PUTX (30) of a text packet */
  void put(int cmd, String src, String text, double time) throws IOException
  {
    byte[] d = (text + "\0").getBytes();
    send(cmd, -1, (short) d.length, (short) src.length(), time, src, d);
  }

  /** Sends a select (9) or reject (10) expression and returns the count of matching sources */
  int match(int cmd, String expr) throws IOException
  {
    send(cmd, expr.length() + 1, expr + "\0");
    return ((OrbSelectMsg) reply(cmd))._value;
  }

  /** Reads frames until one of the given type or an error frame, which is returned as its status */
  OrbMessage reply(int type) throws IOException
  {
    InputStream in = _ss.getInputStream();
    while (true) {
      for (int n = 0; n < 4; ) {
        int c = in.read();
        if (c < 0) throw new EOFException();
        n = (c == "orbm".charAt(n)) ? n + 1 : (c == 'o' ? 1 : 0);
      }
      byte[] t = new byte[4];
      Misc.readFully(in, t, 0, 4);
      int id = ByteUtil.toInt4(t, 0);
      OrbMsgStatus s = new OrbMsgStatus(_ss, id);
      if (!s.isOK()) return s;
      OrbMessage m = message(id);
      if (id == type) return m;
    }
  }

  OrbMessage message(int id) throws IOException
  {
    switch (id) {
    case 2: case 3: return new OrbGetMsg(_ss, id);
    case 4: return new OrbStatMsg(_ss, id);
    case 5: return new OrbClientsMsg(_ss, id);
    case 6: return new OrbSourcesMsg(_ss, id);
    case 8: return new OrbTellMsg(_ss, id);
    case 9: return new OrbSelectMsg(_ss, id);
    case 10: return new OrbRejectMsg(_ss, id);
    case 11: return new OrbCloseMsg(_ss, id);
    case 12: return new OrbAfterMsg(_ss, id);
    case 14: return new OrbPingMsg(_ss, id);
    case 20: return new OrbOpenMsg(_ss, id);
    case 23: return new OrbIdMsg(_ss, id);
    case 24: return new OrbRupMsg(_ss, id);
    case 37: return new OrbDlIdMsg(_ss, id);
    default: return new OrbSeekMsg(_ss, id); // SEEK and PUTX reply with one packet id
    }
  }

  /** The packet id of a SEEK, TELL, AFTER or PUTX reply */
  int pktId(int type) throws IOException
  {
    return ((OrbSeekMsg) reply(type))._value;
  }

  /** The text of an error frame */
  String error(int type) throws IOException
  {
    return ((OrbMsgStatus) reply(type))._text;
  }
}
