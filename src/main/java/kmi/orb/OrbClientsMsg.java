/*
 * Decodes a clients reply by reading the time and count header, then copying each client's record
 * into one growing byte array. Each record is normalised to 565 bytes: the select and reject
 * strings are forced into 96-byte slots, whatever length was sent. The constructor drains the
 * stream, and toString later reads fields back at fixed offsets in that array.
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

public class OrbClientsMsg extends OrbMessage
{
 byte buf[] = null;			// accumulate the 565 byte struct here
 double _clientsTime;
 int _nclients = 0;

 public OrbClientsMsg(SimpleSocket ss, int id) throws IOException
 {
  super(ss, id);
  // This local shadows the field, so the 12-byte header is not accumulated and the first record
  // starts at offset 0.
  byte buf[] = getSSBytes(8+4);
  _clientsTime = Double.longBitsToDouble(ByteUtil.toLong(buf, 0, 8));
  _nclients = ByteUtil.toInt4(buf, 8);
  buf = null;
  // When the count is 0, no record is read and the field stays null, and toString's loop does not
  // run.
  for(int i=0; i<_nclients; i++) {
/* Fixed part of the struct, up to and including the select length */
    buf = getSSBytes(8+8+4+4+4+4+4+4+4+4+4+4+4+4+4);
    accumBuf(buf);
/*
 * Variable length select and reject strings are stored in fixed 96 byte slots.
 */
    int selLen = ByteUtil.toInt4(buf, 64);
    byte selBuf[] = readSlot(selLen, 96);
    accumBuf(selBuf);
    {
    byte lenBuf[] = getSSBytes(4);
    accumBuf(lenBuf);
    int len = ByteUtil.toInt4(lenBuf, 0);
    byte rejBuf[] = readSlot(len, 96);
    accumBuf(rejBuf);
    }
    // The first 128 bytes after the 24-byte user field are the sender's unused slot, and the
    // command occupies the second 128.
    buf = getSSBytes(4+4+4+4+24+128+128+4+1); // port, thread, address, user, cmd, pid, permissions
    accumBuf(buf);
  }
 }

 /**
  * Consumes exactly len bytes, keeping only the first slot bytes, zero-padded, so the stream stays
  * aligned. For example, len 200 with slot 96 reads 96, 96 and 8, and keeps only the first 96. A
  * len of 0 or less reads nothing and returns all zeros.
  */
 private byte[] readSlot(int len, int slot) throws IOException
 {
  byte slotBuf[] = new byte[slot];
  int off = 0;
  while(off < len) {
    int n = Math.min(len - off, slot);
    byte abuf[] = getSSBytes(n);
    if(off < slot) {
      System.arraycopy(abuf, 0, slotBuf, off, Math.min(abuf.length, slot - off));
    }
    off += n;
  }
  return slotBuf;
 }

 /**
  * Copies into a fresh array on every append, so the accumulated record bytes are always
  * contiguous.
  */
 public void accumBuf(byte b[])
 {
  byte nbuf[];

  if(buf == null) {
    nbuf = new byte[b.length];
    System.arraycopy(b, 0, nbuf, 0, b.length);
  } else {
    nbuf = new byte[buf.length + b.length];
    System.arraycopy(buf, 0, nbuf, 0, buf.length);
    System.arraycopy(b, 0, nbuf, buf.length, b.length);
  }
  buf = nbuf;
 }

 public String toString() {
  double connectTime;
  double lastPacketTime;

  // Stored times are seconds as doubles, so they are scaled to milliseconds for stringTime.
  String t = "Clients: " + _nclients + " as of " + stringTime((long)(1000.0 * _clientsTime)) + Misc.EOL;
  for(int n=0; n<_nclients; n++) {
    int off = n * 565;	// 565 bytes per client
 
    connectTime = Double.longBitsToDouble(ByteUtil.toLong(buf, off+0, 8));
    t += "  Connected: " + stringTime((long)(1000.0 * connectTime));
    lastPacketTime = Double.longBitsToDouble(ByteUtil.toLong(buf, off+8, 8));
    t += Misc.EOL + "  Last pkt at: " + stringTime((long)(1000.0 * lastPacketTime));
    t += ", curr pkt: " + ByteUtil.toInt4(buf, off+16);
    t += Misc.EOL + "  Pkt xfer count: " + ByteUtil.toInt4(buf, off+20);
    t += ", bytes: " +  ByteUtil.toInt4(buf, off+24);
    t += Misc.EOL + "  Reads: " + ByteUtil.toInt4(buf, off+36) + " (" + ByteUtil.toInt4(buf, off+28) + " bytes)" + Misc.EOL;
    t += "  Writes: " + ByteUtil.toInt4(buf, off+40) + " (" + ByteUtil.toInt4(buf, off+32) + " bytes)" + Misc.EOL;;
    t += "  Requests: " + ByteUtil.toInt4(buf, off+44) + ", last one: " + ByteUtil.toInt4(buf, off+52) + Misc.EOL;
    t += "  Priority: " + ByteUtil.toInt4(buf, off+56) + ", errors: " + ByteUtil.toInt4(buf, off+60) + ", Msg flag: " + ByteUtil.toInt4(buf, off+48) + Misc.EOL;
    int ssLen = ByteUtil.toInt4(buf, off+64);
    t += "  Select: " + ssLen + " bytes, \"" + getString(buf, off+68, 96) + "\"" + Misc.EOL;
    // The reject length sits at 68+96=164, right after the select slot, and its text starts at
    // 168.
    t += "  Reject: " + ByteUtil.toInt4(buf, off+68+96) + " bytes, \"" + getString(buf, off+68+4+96, 96) + "\"";
    t += Misc.EOL + "  Port: " + ByteUtil.toInt4(buf, off+264) + ", thread: " + ByteUtil.toInt4(buf, off+268);
    t += Misc.EOL + "  Client IP addr: " + Misc.toHex(ByteUtil.toInt4(buf, off+272),8) + ", port: " + ByteUtil.toInt4(buf, off+276);
    t += Misc.EOL + "  User: " + getString(buf, off+280, 24);
    // Offset 432 skips the user field (280+24) and the 128-byte unused slot.
    t += ", cmd: " + getString(buf, off+432, 128) + Misc.EOL; 
    t += "  Client PID: " + ByteUtil.toInt4(buf, off+560) + ", permissions: " + (char)buf[off+564];
    t += Misc.EOL + Misc.EOL;
  }
  return(t);
 }
}
