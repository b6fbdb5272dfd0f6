package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** Reply to RUP: 1 when the thread asked about is alive, else 0 */
public class OrbRupMsg extends OrbIdMsg
{
  public OrbRupMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }

  public String toString()
  {
    return "Thread alive: " + _value;
  }
}
