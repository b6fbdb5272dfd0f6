package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/** Reply to SEEK: the packet id the connection now stands at */
public class OrbSeekMsg extends OrbMessage
{
  int _pktId;

  public OrbSeekMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
    _pktId = ByteUtil.toInt4(getSSBytes(4), 0);
  }

  public String toString()
  {
    return "Packet ID: " + _pktId;
  }
}
