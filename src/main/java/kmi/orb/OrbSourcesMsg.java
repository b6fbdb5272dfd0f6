package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

/**
 * Reply to SOURCES: the server time, then for each selected source its name, oldest and
 * newest packet ids, packet and byte counts, oldest and newest times (100 bytes each).
 */
public class OrbSourcesMsg extends OrbMessage
{
  double _time;
  int _nsources;
  byte[] buf;

  public OrbSourcesMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
    byte[] hdr = getSSBytes(8 + 4);
    _time = Double.longBitsToDouble(ByteUtil.toLong(hdr, 0, 8));
    _nsources = ByteUtil.toInt4(hdr, 8);
    buf = getSSBytes(_nsources * 100);
  }

  public String toString()
  {
    String t = "Sources: " + _nsources + " as of " + stringTime((long) (1000.0 * _time)) + Misc.EOL;
    for (int n = 0; n < _nsources; n++) {
      int off = n * 100;
      t += "  " + getString(buf, off, 64) + ": packets " + ByteUtil.toInt4(buf, off + 68)
        + " to " + ByteUtil.toInt4(buf, off + 72) + ", count " + ByteUtil.toInt4(buf, off + 76)
        + ", bytes " + ByteUtil.toInt4(buf, off + 80) + Misc.EOL
        + "    from " + stringTime(buf, off + 84)
        + " to " + stringTime(buf, off + 92)
        + Misc.EOL;
    }
    return t;
  }
}
