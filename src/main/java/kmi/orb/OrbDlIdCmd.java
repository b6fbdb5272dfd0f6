package kmi.orb;

import kmi.tools.Parameters;

/** DLID: replies with the length and text of the DlId value in the server's parameters */
public class OrbDlIdCmd extends OrbCommand
{
  String _dlId;

  public OrbDlIdCmd(OrbThread thr, Parameters p)
  {
    super(thr);
    _dlId = (p == null) ? "" : p.getValue("DlId", "");
  }

  public void process()
  {
    synchronized(_thr) {
      _thr.ssSend("orbm");
      _thr.ssSend(37);
      _thr.ssSend(0);
      _thr.ssSend(_dlId.length());
      _thr.ssSend(_dlId);
    }
    cmdMessage("orbdlid");
  }
}
