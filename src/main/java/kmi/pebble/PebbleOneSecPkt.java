/*
 * Holds one second of raw samples for a single channel (1-3) with its epoch second and millisecond
 * offset. The constructor checks its arguments and moves a millisecond value of 1000 to 1005 into
 * the next second. The expected sample count is static, so it is shared by every packet.
 */
package kmi.pebble;

import kmi.tools.Parameters;

/**
 *
 * Represents a single second of data on one channel.
 * Holds the raw integer samples and associated timing information.
 *
 */
public class PebbleOneSecPkt extends PebbleBasePkt {
	private int _epochSecs;
	private int _millis;
	private int _ch;
	private int[] _samples;
	private Parameters _sohParams;
	/**
	 * Shared by all instances; a call to setExpectedSamples changes what every packet's
	 * expectedSamples() returns.
	 */
	private static int _expectedSamples = 2000;


	public PebbleOneSecPkt(int epochSecs, int millis, int ch, int[] samples) {
		_epochSecs = 0;
		_millis = 0;
		_ch = 0;
		_samples = null;
		_sohParams = null;
		_epochSecs = epochSecs;
		_millis = millis;
		_ch = ch;
		if (epochSecs < 0)
			throw new Error("PebbleOneSecPkt: Invalid EpochSecs " + epochSecs);
		if (millis < 0 || millis > 1005)
			throw new Error("PebbleOneSecPkt: Invalid Millis " + millis);
		if (ch < 1 || ch > 3)
			throw new Error("PebbleOneSecPkt: Invalid Ch " + ch);
		// Millis of 1000 to 1005 pass the check above and roll over: epochSecs 100 with millis
		// 1003 becomes 101 and 3.
		if (millis > 999) {
			_epochSecs++;
			_millis = millis % 1000;
		}
		_samples = samples;
	}


	public int getEpochSecs() {
		return _epochSecs;
	}


	public int getMillis() {
		return _millis;
	}


	public int getTenthIndex() {
		return 0;
	}


	public int getCh() {
		return _ch;
	}


	public int[] getSamples() {
		return _samples;
	}


	/**
	 * Sets the sample count returned by expectedSamples() for all packets.
	 *
	 * @param expSamps int
	 */
	public static void setExpectedSamples(int expSamps) {
		_expectedSamples = expSamps;
	}


	public int expectedSamples() {
		return _expectedSamples;
	}


	public String toString() {
		StringBuffer buf = new StringBuffer(100);
		buf.append("#PebbleOneSecPkt|EpochSecs=");
		buf.append(_epochSecs);
		buf.append("|Millis=");
		buf.append(_millis);
		buf.append("|Ch=");
		buf.append(_ch);
		buf.append("|First=");
		// An empty samples array throws ArrayIndexOutOfBoundsException here, and a null one throws
		// NullPointerException.
		buf.append(_samples[0]);
		buf.append("|Last=");
		buf.append(_samples[_samples.length - 1]);
		buf.append("|#/PebbleOneSecPkt");
		return buf.toString();
	}


	public String toASCIIVals() {
		StringBuffer buf = new StringBuffer(_samples.length * 8);
		int i;
		for (i = 0; i < _samples.length; i++) {
			buf.append(_samples[i]);
			buf.append("\n");
		}
		return buf.toString();
	}


	public void setSOHParams(Parameters sohParams) {
		// A null argument throws NullPointerException at the clone call.
		_sohParams = (Parameters)sohParams.clone();
	}


	public Parameters getSOHParams() {
		return _sohParams;
	}
}
