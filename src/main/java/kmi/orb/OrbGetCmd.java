/*
 * Serves GET. process decodes the requested code and scans the ring buffer under its lock for the
 * matching record. It then makes that record the current packet and sends it in a type-2 frame, or
 * sends a type-2 error.
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.RingBufferFile;

/**
 * GET: sends the record with the given packet id, or the one a negative seek code names,
 * and makes it the connection's current packet.
 */
public class OrbGetCmd extends OrbCommand
{
  /**
   * Field initializers run after super(thr), so _thr is set before this reads the four-byte body.
   */
  byte[] buf = getSSBytes(4);

  public OrbGetCmd(OrbThread thr) throws IOException
  {
    super(thr);
  }

  public void process()
  {
    if (!_thr.isOpen()) {
      _thr.errorMsg(2, "Not open");
      return;
    }
    int pktId = _thr.decodePacketCode(ByteUtil.toInt4(buf, 0));
    RingBufferFile rb = _server.getRingBuffer();
    byte[] rec = null;
    try {
      synchronized (rb) {
        long pos = _server.getSeekByPktCode(rb.getOldestDataOffset(), pktId,
          _thr.decodePacketCode(OrbThread.ORBOLDEST));
        // The scan ends at the ring's end (a negative offset or null record) or at the first
        // record whose leading four bytes equal pktId.
        while (pos >= 0 && (rec = rb.readRecord(pos)) != null && ByteUtil.toInt4(rec, 0) != pktId)
          pos = rb.getNextRecordOffset(pos);
      }
    } catch (IOException e) {
      _thr.errorMsg(2, "RB I/O Error");
      return;
    }
    if (rec == null || ByteUtil.toInt4(rec, 0) != pktId) {
      _thr.errorMsg(2, "ID Not Found");
      return;
    }
    _thr.setPacketCode(pktId);
    _thr.countPacket(rec, OrbThread.PKT_READ);
    synchronized(_thr) {
      _thr.ssSend("orbm");
      _thr.ssSend(2);
      _thr.ssSend(0);
      _thr.ssSend(rec);
    }
    cmdMessage("orbget");
  }
}
