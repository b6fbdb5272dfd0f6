package kmi.orb;

import java.io.IOException;

/**
 * REAP: starts the reaper, which streams each matching record from the current packet on.
 * The body (skip, timeout, maxbytes, maxpkts) is read and not used.
 */
public class OrbReapCmd extends OrbCommand
{
  byte[] buf = getSSBytes(16);

  public OrbReapCmd(OrbThread thr) throws IOException
  {
    super(thr);
  }

  public void process()
  {
    if (!_thr.isOpen()) {
      _thr.errorMsg(3, "Not open");
      return;
    }
    _thr.startReaper();
    cmdMessage("orbreap");
  }
}
