package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/** Reply to SELECT: how many sources the expression matches */
public class OrbSelectMsg extends OrbMessage
{
  int _count;

  public OrbSelectMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
    _count = ByteUtil.toInt4(getSSBytes(4), 0);
  }

  public String toString()
  {
    return "Matching sources: " + _count;
  }
}
