package kmi.orb;

import kmi.tools.SimpleSocket;

/** Reply to CLOSE: no body; the server then closes the connection */
public class OrbCloseMsg extends OrbMessage
{
  public OrbCloseMsg(SimpleSocket ss, int id)
  {
    super(ss, id);
  }

  public String toString()
  {
    return "Closed";
  }
}
