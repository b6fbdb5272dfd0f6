package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/** Reply to ID: the number of the server thread serving this client */
public class OrbIdMsg extends OrbMessage
{
  int _value;

  public OrbIdMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
    _value = ByteUtil.toInt4(getSSBytes(4), 0);
  }

  public String toString()
  {
    return "Thread: " + _value;
  }
}
