package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;

/** RUP: replies 1 when the server thread with the given number is alive, else 0 */
public class OrbRupCmd extends OrbCommand
{
  byte[] buf = getSSBytes(4);

  public OrbRupCmd(OrbThread thr) throws IOException
  {
    super(thr);
  }

  public void process()
  {
    synchronized(_thr) {
      _thr.ssSend("orbm");
      _thr.ssSend(24);
      _thr.ssSend(0);
      _thr.ssSend(_server.threadExists(ByteUtil.toInt4(buf, 0)) ? 1 : 0);
    }
    cmdMessage("orbrup");
  }
}
