package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/** Reply to OPEN: when the ring and the server started, and the latest packet id */
public class OrbOpenMsg extends OrbMessage
{
  byte[] buf;

  public OrbOpenMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
    buf = getSSBytes(8 + 8 + 4);
  }

  public String toString()
  {
    return "Opened: ring started " + stringTime(buf, 0)
      + ", server started " + stringTime(buf, 8)
      + ", latest packet " + ByteUtil.toInt4(buf, 16);
  }
}
