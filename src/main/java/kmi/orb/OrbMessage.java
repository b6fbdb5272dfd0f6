package kmi.orb;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

/**
 * A message from the ring buffer server, read by a client after the "orbm" header,
 * the message type and the status. Subclasses read their body in their constructor.
 */
public class OrbMessage
{
  SimpleSocket _ss;
  int _id;

  public OrbMessage(SimpleSocket ss, int id)
  {
    _ss = ss;
    _id = id;
  }

  /** The message type of the frame */
  public int messageID()
  {
    return _id;
  }

  /** Reads exactly n bytes of the body */
  protected byte[] getSSBytes(int n) throws IOException
  {
    byte[] buf = new byte[n];
    if (n > 0)
      Misc.readFully(_ss.getInputStream(), buf, 0, n);
    return buf;
  }

  /** The text in buf from off, up to max bytes or the first NUL */
  protected String getString(byte[] buf, int off, int max)
  {
    int n = 0;
    while (n < max && off + n < buf.length && buf[off + n] != 0)
      n++;
    return new String(buf, off, n);
  }

  /** Time in milliseconds as GMT text, year first */
  public static String stringTime(long ms)
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(new Date(ms));
  }

  /** The time in seconds stored as a double at off, as text */
  static String stringTime(byte[] buf, int off)
  {
    return stringTime((long) (1000.0 * Double.longBitsToDouble(ByteUtil.toLong(buf, off, 8))));
  }
}
