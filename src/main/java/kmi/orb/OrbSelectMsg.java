package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** Reply to SELECT: how many sources the expression matches */
public class OrbSelectMsg extends OrbIdMsg
{
  public OrbSelectMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }

  public String toString()
  {
    return "Matching sources: " + _value;
  }
}
