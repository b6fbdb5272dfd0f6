package kmi.orb;

import java.io.IOException;

/** PUTX: a PUT that replies with the id the packet was stored under */
public class OrbPutXCmd extends OrbPutCmd
{
  public OrbPutXCmd(OrbThread thr) throws IOException
  {
    super(thr);
  }

  public void process()
  {
    int pktId = put(30);
    if (pktId < 0)
      return;
    synchronized(_thr) {
      _thr.ssSend("orbm");
      _thr.ssSend(30);
      _thr.ssSend(0);
      _thr.ssSend(pktId);
    }
    cmdMessage("orbputx");
  }
}
