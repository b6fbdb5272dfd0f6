package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;

/**
 * One ring buffer record, the reply to GET and each frame the reaper streams: packet id,
 * packet size, source name length, time in seconds, source name, packet data.
 */
public class OrbGetMsg extends OrbMessage
{
  int _pktId;
  double _time;
  String _src;
  byte[] _data;

  public OrbGetMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
    byte[] hdr = getSSBytes(16);
    _pktId = ByteUtil.toInt4(hdr, 0);
    _time = Double.longBitsToDouble(ByteUtil.toLong(hdr, 8, 8));
    _src = new String(getSSBytes(ByteUtil.toInt2(hdr, 6)));
    _data = getSSBytes(ByteUtil.toInt2(hdr, 4));
  }

  public int packetID()
  {
    return _pktId;
  }

  public String packetSource()
  {
    return _src;
  }

  /** Packet time in seconds since the epoch */
  public double packetTime()
  {
    return _time;
  }

  public byte[] packetData()
  {
    return _data;
  }

  /** The data as text, '.' for bytes that are not text, NULs left out */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < _data.length; i++)
      if (_data[i] != 0)
        sb.append((_data[i] >= 32 && _data[i] < 127) || _data[i] == '\n' ? (char) _data[i] : '.');
    return sb.toString();
  }
}
