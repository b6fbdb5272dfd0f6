package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** Reply to SEEK: the packet id the connection now stands at */
public class OrbSeekMsg extends OrbIdMsg
{
  public OrbSeekMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }

  public String toString()
  {
    return "Packet ID: " + _value;
  }
}
