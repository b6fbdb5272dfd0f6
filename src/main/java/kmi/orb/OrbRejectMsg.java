package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** Reply to REJECT: how many sources the expression matches */
public class OrbRejectMsg extends OrbSelectMsg
{
  public OrbRejectMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
