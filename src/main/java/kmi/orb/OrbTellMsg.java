package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** Reply to TELL: the connection's current packet id */
public class OrbTellMsg extends OrbSeekMsg
{
  public OrbTellMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
