// Stands in for the data logger that feeds the Orb ring with waveform packets.

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kmi.orb.OrbMsgStatus;
import kmi.orb.OrbOpenMsg;
import kmi.tools.ByteUtil;
import kmi.tools.GenPacket;
import kmi.tools.GencPacket;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

/**
 * WaveFeed host port [seconds]: opens the Orb for writing, then once a second puts one second of a
 * sine as XX_WAVE_BHZ/GEN, XX_WAVE_BHN/GENC and XX_WAVE/MGENC (segments BHZ, BHN, BHE), for the
 * given seconds or until stopped.
 */
public class WaveFeed
{
  static final int RATE = 20;
  static final String[] CHANNELS = { "BHZ", "BHN", "BHE" };

  public static void main(String[] args) throws Exception
  {
    SimpleSocket ss = new SimpleSocket(args[0], Misc.atoi(args[1]));
    ss.connect();
    DataOutputStream out = new DataOutputStream(ss.getOutputStream());
    out.writeBytes("orbm");
    out.writeInt(20);
    out.writeBytes("mbro");
    out.write(Arrays.copyOf("WaveFeed".getBytes(), 24));
    out.write(Arrays.copyOf("WaveFeed".getBytes(), 128));
    out.writeInt((int) ProcessHandle.current().pid());
    out.writeBytes("w");
    System.out.println(opened(ss));

    // Each second's packets go out when that second has passed
    long t0 = System.currentTimeMillis() / 1000;
    for (int k = 0; args.length < 3 || k < Misc.atoi(args[2]); k++) {
      Misc.sleep((t0 + k + 1) * 1000 - System.currentTimeMillis());
      put(out, "XX_WAVE_BHZ/GEN", t0 + k, new GenPacket(RATE, 1f, 1f, "V").makePacket(sine(t0 + k, 0)));
      put(out, "XX_WAVE_BHN/GENC", t0 + k, new GencPacket(RATE, 1f, 1f, "V").makePacket(sine(t0 + k, 1)));
      put(out, "XX_WAVE/MGENC", t0 + k, mgenc(t0 + k));
      System.out.println("Put 3 packets at " + (t0 + k));
    }
    // CLOSE, then read until the server has taken every PUT and closes the connection
    out.writeBytes("orbm");
    out.writeInt(11);
    out.flush();
    while (ss.getInputStream().read() >= 0)
      ;
    ss.disconnect();
  }

  /** One second of a 0.2 Hz sine of 1000 counts from time t, shifted by phase thirds of a cycle */
  static int[] sine(double t, int phase)
  {
    int[] s = new int[RATE];
    for (int i = 0; i < RATE; i++)
      s[i] = (int) Math.round(1000 * Math.sin(2 * Math.PI * (0.2 * (t + (double) i / RATE) + phase / 3.0)));
    return s;
  }

  /**
   * Packet header of 4 bytes (segment count at 2), then per channel a 66 byte segment header
   * (channel at 20, samples at 50, rate at 52, compressed length at 64) and the compressed samples
   * as a GencPacket holds them after its 16 byte header.
   */
  static byte[] mgenc(double t)
  {
    ByteArrayOutputStream pkt = new ByteArrayOutputStream();
    byte[] hdr = new byte[4];
    ByteUtil.stuff2ByteInt(CHANNELS.length, hdr, 2);
    pkt.write(hdr, 0, 4);
    for (int c = 0; c < CHANNELS.length; c++) {
      byte[] genc = new GencPacket(RATE, 1f, 1f, "V").makePacket(sine(t, c));
      byte[] seg = new byte[66 + genc.length - 16];
      System.arraycopy(CHANNELS[c].getBytes(), 0, seg, 20, 3);
      ByteUtil.stuff2ByteInt(RATE, seg, 50);
      ByteUtil.stuffFloat(RATE, seg, 52);
      ByteUtil.stuff2ByteInt(genc.length - 16, seg, 64);
      System.arraycopy(genc, 16, seg, 66, genc.length - 16);
      pkt.write(seg, 0, seg.length);
    }
    return pkt.toByteArray();
  }

  /** A PUT request: tag -1, packet size, source length, time, source, packet */
  static void put(DataOutputStream out, String src, double time, byte[] data) throws IOException
  {
    out.writeBytes("orbm");
    out.writeInt(1);
    out.writeInt(-1);
    out.writeShort(data.length);
    out.writeShort(src.length());
    out.writeDouble(time);
    out.writeBytes(src);
    out.write(data);
    out.flush();
  }

  /** Reads the reply to OPEN; an error frame throws its text */
  static OrbOpenMsg opened(SimpleSocket ss) throws IOException
  {
    InputStream in = ss.getInputStream();
    for (int n = 0; n < 4; ) {
      int c = in.read();
      if (c < 0)
        throw new IOException("Connection closed");
      n = (c == "orbm".charAt(n)) ? n + 1 : (c == 'o' ? 1 : 0);
    }
    byte[] type = new byte[4];
    Misc.readFully(in, type, 0, 4);
    OrbMsgStatus status = new OrbMsgStatus(ss, ByteUtil.toInt4(type, 0));
    if (!status.isOK())
      throw new IOException(status.toString());
    return new OrbOpenMsg(ss, ByteUtil.toInt4(type, 0));
  }
}
