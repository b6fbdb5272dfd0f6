/*
 * Answers a ping with a reply of type 14, status 0 and the value 100, then logs it.
 */
package kmi.orb;

  public class OrbPingCmd extends OrbCommand {

    public OrbPingCmd(OrbThread t) {
      super(t);
    }

    public void process() {
	  synchronized(_thr) {
  	      _thr.ssSend("orbm");
		  _thr.ssSend(14);
 		  _thr.ssSend(0);
		  _thr.ssSend(100);
      }
      cmdMessage("orbping");
    }
  }

  // end of OrbPingCmd
