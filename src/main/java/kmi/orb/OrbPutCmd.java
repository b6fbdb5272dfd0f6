package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;

/**
 * PUT: stores a packet in the ring buffer. The body is a tag, the packet size, the source
 * name length, the time in seconds, the source name and the packet. Success sends no reply.
 */
public class OrbPutCmd extends OrbCommand
{
  byte[] buf = getSSBytes(16);
  byte[] _src = getSSBytes(ByteUtil.toInt2(buf, 6));
  byte[] _data = getSSBytes(ByteUtil.toInt2(buf, 4));

  public OrbPutCmd(OrbThread thr) throws IOException
  {
    super(thr);
  }

  public void process()
  {
    if (put(1) >= 0)
      cmdMessage("orbput");
  }

  /** Stores the packet and returns its id, or sends the error frame for code and returns -1 */
  int put(int code)
  {
    if (!_thr.isOpen()) {
      _thr.errorMsg(code, "Not open");
      return -1;
    }
    if (!_thr.getRemotePutsAllowed()) {
      _thr.errorMsg(code, "Not open for writing");
      return -1;
    }
    // The request header has the record's layout: size at 4, name length at 6, time at 8.
    int pktId = _server.storePacket(_data.length, _src.length,
      Double.longBitsToDouble(ByteUtil.toLong(buf, 8, 8)), _src, _data);
    if (pktId < 0) {
      _thr.errorMsg(code, "RB I/O Error");
      return -1;
    }
    _thr.countPacket(buf, OrbThread.PKT_WRITE);
    return pktId;
  }
}
