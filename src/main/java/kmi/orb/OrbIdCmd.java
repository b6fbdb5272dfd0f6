package kmi.orb;

/** ID: replies with the number of the thread serving this client */
public class OrbIdCmd extends OrbCommand
{
  public OrbIdCmd(OrbThread thr)
  {
    super(thr);
  }

  public void process()
  {
    synchronized(_thr) {
      _thr.ssSend("orbm");
      _thr.ssSend(23);
      _thr.ssSend(0);
      _thr.ssSend(_thr.getThreadNo());
    }
    cmdMessage("orbid");
  }
}
