package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/**
 * The status word that follows the message type in every server frame. A non-zero status
 * is followed by the length and text of the error.
 */
public class OrbMsgStatus extends OrbMessage
{
  int _status;
  String _text = "";

  public OrbMsgStatus(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
    _status = ByteUtil.toInt4(getSSBytes(4), 0);
    if (_status != 0)
      _text = new String(getSSBytes(ByteUtil.toInt4(getSSBytes(4), 0)));
  }

  public boolean isOK()
  {
    return _status == 0;
  }

  public String toString()
  {
    return "Error " + _status + " on " + _id + ": " + _text;
  }
}
