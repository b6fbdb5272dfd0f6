package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** Reply to PING: the server answers 100 */
public class OrbPingMsg extends OrbIdMsg
{
  public OrbPingMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }

  public String toString()
  {
    return "Ping: " + _value;
  }
}
