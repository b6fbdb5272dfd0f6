package kmi.pebble;

import java.util.Vector;

/**
 *
 * Promotes 0.1-second data packets from a single channel (1-3) into 1-second
 * packets.
 *
 */
public class PebbleTSPAccumulator {
	private int _ch;
	private int _epochSecs;
	private int _tenthSecIndex;
	private Vector _buf;


	public PebbleTSPAccumulator(int ch) {
		_ch = 0;
		_epochSecs = 0;
		_tenthSecIndex = 0;
		_buf = new Vector(10);
		_ch = ch;
	}


	public int getCh() {
		return _ch;
	}


	public void clear() {
		_buf.clear();
		/*
		 * Set _epochSecs to signify that the next packet of data to come in, and
		 * is valid in terms of it's tenths index; will get accepted as the
		 * initial epoch second time. Just as if this accumulator object were
		 * just created for the first time. Note that this effectively overrides
		 * all contiguity checking.
		 */
		_epochSecs = 0;
		_tenthSecIndex = 0;
	}


	/**
	 * Adds a tenth-second packet to this accumulator mechanism.
	 *
	 * @param pkt PebbleTenthSecPkt
	 * @param sps int
	 * @return PebbleOneSecPkt
	 */
	public PebbleOneSecPkt addPkt(PebbleTenthSecPkt pkt, int sps) {
		PebbleOneSecPkt retPkt;
		retPkt = null;
		int currTSI = pkt.getTenthIndex();
		int currT = pkt.getEpochSecs();

		if (pkt.getCh() != _ch)
			throw new Error("TSPAccumulator: Invalid ch, expected " + _ch
				+ " got " + pkt.getCh());

		/*
		 * With nothing accumulated yet, only a packet with tenths index 0 may
		 * start a new second; anything else is tossed out:
		 */
		if (_buf.size() == 0) {
			if (currTSI == 0) {
				// An _epochSecs of 0 means no earlier second, so the gap check is skipped. A gap
				// is only reported, never rejected.
				if (currT != _epochSecs + 1 && _epochSecs != 0)
					System.err.println("DEBUG: TSPAccumulator data gap, ch=" + _ch
						+ ", currentT=" + currT + " vs previousT=" + _epochSecs);
				_epochSecs = currT;
				_tenthSecIndex = currTSI;
				_buf.add(pkt);
			} else {
				System.err.println("DEBUG: TSPAccumulator tossing data, ch="
					+ _ch + ", T="
					+ currT + ", TSI=" + currTSI);
			}
			return null;
		}
		if (currTSI < 0 || currTSI > 9) {
			/* Throw out any true-data invalidating packets */
			System.err.println("DEBUG: TSPAccumulator ch=" + _ch
				+ ", invalid TSI=" + currTSI);
			clear();
			if (currTSI == 0) {
				_epochSecs = currT;
				_tenthSecIndex = currTSI;
				_buf.add(pkt);
			}
			return null;
		}
		/* A non-contiguous packet discards the partially accumulated second */
		if ((currT != _epochSecs && _epochSecs != 0)
			|| (currTSI != _tenthSecIndex + 1)) {
			System.err.println("DEBUG: TSPAccumulator data gap, ch=" + _ch
				+ ", currentT=" + currT + " vs previousT=" + _epochSecs
				+ ", currentTSI=" + currTSI + " vs previousTSI=" + _tenthSecIndex);
			clear();
			if (currTSI == 0) {
				_epochSecs = currT;
				_tenthSecIndex = currTSI;
				_buf.add(pkt);
			}
			return null;
		}
		_tenthSecIndex = currTSI;
		_buf.add(pkt);
		if (_buf.size() == 10) {
			/* Accumulate a clean 1-second set of data */
			int[] samples = new int[sps];
			for (int i = 0; i < 10; i++) {
				System.arraycopy(
					((PebbleTenthSecPkt)_buf.elementAt(i)).getSamples(), 0,
					samples, i * (sps / 10), sps / 10);
			}

			// _epochSecs and _tenthSecIndex stay at T and 9, so the next second is checked against
			// T + 1.
			_buf.clear();
			// The millis come from the index 9 packet.
			retPkt = new PebbleOneSecPkt(currT, pkt.getMillis(), _ch, samples);
		}
		return retPkt;
	}
}
