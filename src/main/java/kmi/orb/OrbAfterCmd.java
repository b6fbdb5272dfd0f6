/*
 * Answers a request for the first packet later than a client-supplied time. It seeks from the
 * oldest ring-buffer data and then walks records forward while holding the ring buffer's lock. At
 * the first later record it sets the thread's read pointer and packet code and sends that code
 * back.
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.RingBufferFile;
import kmi.tools.UserMsg;

/** Finds first packet with time later than given time and returns the index
 * of that packet.
 */
public class OrbAfterCmd extends OrbCommand {
	/**
	 * Starts holding the 8 request bytes of the target time; later reused for each record read.
	 */
	byte[] buf = getSSBytes(8);
	int _pktCode;
	
	
	public OrbAfterCmd(OrbThread thr) throws IOException {
		super(thr);
	}


	public void process() {
		if (!_thr.isOpen()) {
			_thr.errorMsg(12, "Not open");
			return;
		}
		RingBufferFile rb = _server.getRingBuffer();
		long lastMsgTime = 0L;
		double target = Double.longBitsToDouble(ByteUtil.toLong(buf, 0, 8));
		synchronized (rb) {
			long first = rb.getOldestDataOffset();
			long pos = _server.getSeekByTime(first, target);
			do {
				buf = null;
				try {
					buf = rb.readRecord(pos);
				} catch(IOException e) {
					_thr.errorMsg(12, "RB I/O Error");
					return;
				}
				if (buf == null) {
					_thr.errorMsg(12, "Nothing this late");
					return;
				}
				// Record bytes 8–15 hold the packet time as double bits; bytes 0–3 hold its packet
				// code.
				double time = Double.longBitsToDouble(ByteUtil.toLong(buf, 8, 8));
				if (time > target) {
					int pktcode = ByteUtil.toInt4(buf, 0);
					_thr.setEndSeek(false);
					_thr.setRBPointer(pos);
					_thr.setPacketCode(pktcode);
					synchronized (_thr) {
						_thr.ssSend("orbm");
						_thr.ssSend(12); // msgtype
						_thr.ssSend(0);	// msgsubtype
						_thr.ssSend(pktcode);
					}
					cmdMessage("orbafter");
					return;

				}
				// Starting at 0 makes the first pass log, then logs at most once per 30 seconds.
				if (System.currentTimeMillis() > lastMsgTime) {
					// Every 30s
					String tim = OrbMessage.stringTime((long)(time*1000.));
					int yr = Misc.atoi(tim);
					if (yr >= 1980 && yr <= 2100) {
						UserMsg.info("Seeking, current position now "+tim);
						lastMsgTime = System.currentTimeMillis() + 30000L;
					}
				}					
				
				try {
					pos = rb.getNextRecordOffset(pos);
				} catch(IOException e) {
					_thr.errorMsg(12, "RB I/O Error");
					return;
				}
			} while (pos >= 0L);
			_thr.errorMsg(12, "Nothing this late");
		}
	}
}
