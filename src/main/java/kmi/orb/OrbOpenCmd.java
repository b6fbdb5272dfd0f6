/*
 * Handles an open request with a fixed 161-byte body. It checks the requested mode and that the
 * thread is not already open, then records the client's identity and replies with server start
 * times and the latest packet id, or else fails the open.
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;

  public class OrbOpenCmd extends OrbCommand {
    /**
     * Bytes 4-27 hold the who field, 28-155 the command line, 156-159 the user PID and byte 160
     * the mode; process does not use bytes 0-3.
     */
    byte[] buf = getSSBytes(128+24+8+1);

    public OrbOpenCmd(OrbThread t) throws IOException {
      super(t);
    }

    public void process() {
      boolean ok = true;
      if (buf[128+24+8] == (int) 'w' && !_server.getRemotePutsAllowed()) {
	_thr.errorMsg(20, 
          "Remote writes not allowed");
	      ok = false;
      } else {
	if (!(buf[128+24+8] == (int) 'r' || buf[128+24+8] == (int) 'w'))
        buf[128+24+8] = (int) 'r';
      }
      if (_thr.isOpen()) {
	_thr.errorMsg(20, 
          "Already open");
	ok = false;
      }
      if (ok) {
	_thr.open(buf[128+24+8]);

	// Stuff who and cmdline
	byte[] bx = new byte[24];
		System.arraycopy(buf, 4, bx, 0, 24);
	_thr.setWho(bx);
		bx = new byte[128];
		System.arraycopy(buf, 4+24, bx, 0, 128);
	_thr.setCmdLine(bx);
	_thr.setUserPID(ByteUtil.toInt4(buf, 4+24+128));

	synchronized(_thr) {
	  _thr.ssSend("orbm");
	  _thr.ssSend(20);  // Open response
	  _thr.ssSend(0);
	  _thr.ssSend(_server.rbStarted());
	  _thr.ssSend(_server.serverStarted());
	  _thr.ssSend(_server.latestPacketId());
	}
	cmdConnection("orbopen");
      } else {
	_thr.failOpen();
      }
    }
  }

  // end of OrbOpenCmd
