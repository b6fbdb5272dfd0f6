/*
 * Answers a clients query with an "orbm" reply of type 5, followed by a status word, the current
 * time in seconds and a count, then one record for each connection in the server's thread
 * snapshot. The whole reply is written while holding the lock on the requesting thread, so no
 * other send on that thread can interleave its bytes. Each record's field order and fixed widths
 * must match what the receiving side reads.
 */
package kmi.orb;

import java.util.Calendar;

public class OrbClientsCmd extends OrbCommand
{
 public OrbClientsCmd(OrbThread thr)
 {
  super(thr);
 }

 public void process()
 {
  // Holding this lock keeps the header, count and every record contiguous on the stream.
  synchronized(_thr) {
    _thr.ssSend("orbm");
    _thr.ssSend(5);
    _thr.ssSend(0);
    // Milliseconds are divided by 1000.0, so the time goes out as a double in seconds, for example
    // 1500 ms becomes 1.5.
    _thr.ssSend((Calendar.getInstance()).getTime().getTime()/1000.0);
    OrbThread ti[] = _server.getOrbThreadSnapshot();
    int nclients = ti.length;
    _thr.ssSend(nclients);	// one word
    for(int i=0; i<nclients; i++) {
      OrbThread markThr = ti[i];
      _thr.ssSend(markThr.getConnectionTime()/1000.0);
      _thr.ssSend(markThr.getLastPacketTime()/1000.0);
      _thr.ssSend(markThr.getCurrentPacketId());
      _thr.ssSend(markThr.getPacketCount());
      _thr.ssSend(markThr.getPacketBytes());
      _thr.ssSend(markThr.getBytesRead());
      _thr.ssSend(markThr.getBytesWritten());
      _thr.ssSend(markThr.getReadCount());
      _thr.ssSend(markThr.getWriteCount());
      _thr.ssSend(markThr.getRequestCount());
      _thr.ssSend(markThr.getMessagesFlag());
      _thr.ssSend(markThr.getLastRequest());
      _thr.ssSend(0);	// priority
      _thr.ssSend(markThr.getClientErrorCount());
      {
        String sel = markThr.getSelectString();
	// The length is always sent, but an empty string sends no bytes after it, so the reader sees 0
	// and reads nothing more.
	_thr.ssSend(sel.length());
	if(sel.length() > 0) {
	  _thr.ssSend(sel);
	}
      }
      {
        String rej = markThr.getRejectString();
	_thr.ssSend(rej.length());
	if(rej.length() > 0) {
	  _thr.ssSend(rej);
	}
      }
      _thr.ssSend(markThr.getPortNumber());
      _thr.ssSend(markThr.getThreadNo());
      _thr.ssSend(markThr.getRemoteHost());
      _thr.ssSend(markThr.getRemotePort()); // 4 bytes
      {
        // The name is copied into a zero-filled 24-byte field, so shorter names are padded and the
        // record width stays fixed.
        byte buf[] = new byte[24];
	byte who[] = markThr.getWho();
	System.arraycopy(who, 0, buf, 0, who.length);
	_thr.ssSend(buf);
      }
      {
        byte buf[] = new byte[128];
	buf[0] = (byte)63;		// Place holder - never set
	_thr.ssSend(buf);
      }
      {
        byte buf[] = new byte[128];
	byte cmdLine[] = markThr.getCmdLine();
	System.arraycopy(cmdLine, 0, buf, 0, cmdLine.length);
	_thr.ssSend(buf);
      }
      _thr.ssSend(markThr.getUserPID());
      {
        byte buf[] = new byte[1];
	buf[0] = markThr.getPermissions();
        _thr.ssSend(buf);
      }
    }
  }
  // This runs after the lock is released, once the reply has been fully written.
  cmdMessage("orbclients");
 }
}
