package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** Reply to AFTER: the id of the first packet later than the time asked */
public class OrbAfterMsg extends OrbSeekMsg
{
  public OrbAfterMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
