/*
 * The constructor reads a STAT reply body of exactly 360 bytes. toString decodes it by fixed
 * offsets: four-byte counts, eight-byte double times in seconds, the address as eight hex digits,
 * and NUL-ended text fields of 128, 24 and 128 bytes.
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

/** Reply to STAT: the 360-byte server status that OrbStatCmd lays out */
public class OrbStatMsg extends OrbMessage
{
  byte[] buf;

  public OrbStatMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
    buf = getSSBytes(360);
  }

  public String toString()
  {
    // Offsets 4 to 11 and 36 to 39 are not shown; getString stops at the first NUL, so shorter
    // text fills only part of its field.
    return "Status: ring size " + ByteUtil.toInt4(buf, 0) + ", clients " + ByteUtil.toInt4(buf, 12)
      + ", sources " + ByteUtil.toInt4(buf, 16) + Misc.EOL
      + "  Server started " + stringTime(buf, 20)
      + ", now " + stringTime(buf, 28) + Misc.EOL
      + "  Address " + Misc.toHex(ByteUtil.toInt4(buf, 40), 8) + ", port " + ByteUtil.toInt4(buf, 44)
      + ", opens " + ByteUtil.toInt4(buf, 48) + ", closes " + ByteUtil.toInt4(buf, 52)
      + ", fails " + ByteUtil.toInt4(buf, 56) + ", errors " + ByteUtil.toInt4(buf, 60) + Misc.EOL
      + "  Host " + getString(buf, 64, 128) + ", user " + getString(buf, 192, 24)
      + ", version " + getString(buf, 216, 128) + Misc.EOL
      + "  Ring started " + stringTime(buf, 344)
      + ", message flag " + ByteUtil.toInt4(buf, 352) + ", connection flag " + ByteUtil.toInt4(buf, 356);
  }
}
