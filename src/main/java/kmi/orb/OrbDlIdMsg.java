package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/** Reply to DLID: the length and text of the server's datalogger id */
public class OrbDlIdMsg extends OrbMessage
{
  String _dlId;

  public OrbDlIdMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
    _dlId = new String(getSSBytes(ByteUtil.toInt4(getSSBytes(4), 0)));
  }

  public String toString()
  {
    return "DlId: " + _dlId;
  }
}
