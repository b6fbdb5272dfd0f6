package kmi.orb;

import java.io.IOException;

//
// OrbCloseCmd()	Shutdown this connection
//
public class OrbCloseCmd extends OrbCommand
{
 public OrbCloseCmd(OrbThread thr) throws IOException
 {
  super(thr);
 }

 public void process()
 {
  synchronized(_thr) {
    _thr.ssSend("orbm");
    _thr.ssSend(11);
    _thr.ssSend(0);
  }
/*
 * Release socket and exit this thread.
 */
  _thr.close();
  cmdMessage("orbclose");
  cmdConnection("orbclose");
 }
}
