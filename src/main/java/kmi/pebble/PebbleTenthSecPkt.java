/*
 * Holds a tenth of a second of raw samples for one channel, with its epoch second, millisecond
 * offset, tenths index (0-9) and a meta word. It has three constructors: one takes the field
 * values, one reads a binary packet from a stream, and one fills every sample with a single value.
 * The stream form reads a five-int header, checks it, and then reads the sample ints. The caller
 * passes the sample count, and PebbleADC's worker passes a tenth of its sample rate.
 */
package kmi.pebble;

import java.io.DataInputStream;
import java.io.IOException;

import kmi.tools.Parameters;

/**
 *
 * Represents 1/10th of a second of data on one channel.
 * Holds the raw integer samples and associated timing information.
 *
 */
public class PebbleTenthSecPkt extends PebbleBasePkt {
	private int _epochSecs;
	private int _millis;
	private int _tenthIndex; /* 0-9 */
	private int _ch;
	/**
	 * Not checked by any constructor; only getMeta and toString expose it.
	 */
	private int _meta;
	private int[] _samples;
	private Parameters _sohParams;


	public PebbleTenthSecPkt(int epochSecs, int millis, int tenthIndex, int ch,
	        int meta, int[] samples) {
		_epochSecs = 0;
		_millis = 0;
		_tenthIndex = 0;
		_ch = 0;
		_meta = 0;
		_samples = null;
		_sohParams = null;
		if (epochSecs < 0) {
			throw new Error("PebbleTenthSecPkt: Invalid EpochSecs "
				+ epochSecs);
		}
		if (millis < 0) {
			throw new Error("PebbleTenthSecPkt: Invalid Millis " + millis);
		}
		if (tenthIndex < 0 || tenthIndex > 9) {
			throw new Error("PebbleTenthSecPkt: Invalid TenthIndex "
				+ tenthIndex);
		}
		if (ch < 1 || ch > 3) {
			throw new Error("PebbleTenthSecPkt: Invalid Ch " + ch);
		} else {
			_epochSecs = epochSecs;
			_millis = millis;
			_tenthIndex = tenthIndex;
			_ch = ch;
			_meta = meta;
			_samples = samples;
			return;
		}
	}


	/**
	 * Reads bytes from a binary packet off the DataInputStream and constructs a
	 * packet out of them. This constructor blocks until the entire packet is
	 * available in the stream.
	 *
	 * @param diStream DataInputStream
	 * @param expectedSamples int
	 * @throws IOException
	 */
	public PebbleTenthSecPkt(DataInputStream diStream, int expectedSamples)
		throws IOException {

		// The array is sized before any read, so a negative expectedSamples throws
		// NegativeArraySizeException without consuming the stream.
		_samples = new int[expectedSamples];
		// Each readInt takes four big-endian bytes, in the order epoch, millis, tenth index,
		// channel, meta. A stream that ends partway through a packet throws EOFException.
		_epochSecs = diStream.readInt();
		_millis = diStream.readInt();
		_tenthIndex = diStream.readInt();
		_ch = diStream.readInt();
		_meta = diStream.readInt();

		// The header is checked before the sample loop runs. When one of these checks throws, the
		// packet's sample ints stay unread in the stream.
		if (_epochSecs < 0) {
			throw new Error("PebbleTenthSecPkt: Invalid EpochSecs "
				+ _epochSecs);
		}

		// This form sets no upper bound on millis and does no rollover into the next second.
		if (_millis < 0) {
			throw new Error("PebbleTenthSecPkt: Invalid Millis "
				+ _millis);
		}

		if (_tenthIndex < 0 || _tenthIndex > 9) {
			throw new Error("PebbleTenthSecPkt: Invalid TenthIndex "
				+ _tenthIndex);
		}

		if (_ch < 1 || _ch > 3) {
			throw new Error("PebbleTenthSecPkt: Invalid Ch " + _ch);
		}

		for (int i = 0; i < expectedSamples; i++) {
			_samples[i] = diStream.readInt();
		}
	}


	/**
	 * Generates a tenth second packet filled with consistent samples.
	 *
	 * @param epochSecs int
	 * @param millis int
	 * @param tenthIndex int
	 * @param ch int
	 * @param meta int
	 * @param sample int
	 * @param counts int
	 */
	public PebbleTenthSecPkt(int epochSecs, int millis, int tenthIndex, int ch,
	        int meta, int sample, int counts) {
		_epochSecs = 0;
		_millis = 0;
		_tenthIndex = 0;
		_ch = 0;
		_meta = 0;
		_samples = null;
		_sohParams = null;
		if (epochSecs < 0) {
			throw new Error("PebbleTenthSecPkt: Invalid EpochSecs "
				+ epochSecs);
		}
		// The upper bound of 1005 leaves room for the rollover handled below.
		if (millis < 0 || millis > 1005) {
			throw new Error("PebbleTenthSecPkt: Invalid Millis " + millis);
		}
		if (tenthIndex < 0 || tenthIndex > 9) {
			throw new Error("PebbleTenthSecPkt: Invalid TenthIndex "
				+ tenthIndex);
		}
		// The channel range is 1 to 5 in this form, while the other two constructors allow only 1
		// to 3.
		if (ch < 1 || ch > 5) {
			throw new Error("PebbleTenthSecPkt: Invalid Ch " + ch);
		} else {
			_epochSecs = epochSecs;
			_millis = millis;
			_tenthIndex = tenthIndex;
			// Rollover also resets the tenths index. For example, epochSecs 100, millis 1002 and
			// index 7 become 101, 2 and 0.
			if (millis > 999) {
				_epochSecs++;
				_millis = millis % 1000;
				_tenthIndex = 0;
			}
			_ch = ch;
			_meta = meta;
			// With counts 0 the array is empty, and toString then throws on its first-sample
			// lookup.
			_samples = new int[counts];
			for (int i = 0; i < counts; i++) {
				_samples[i] = sample;
			}
			return;
		}
	}


	public int getEpochSecs() {
		return _epochSecs;
	}


	public int getMillis() {
		return _millis;
	}


	public int getTenthIndex() {
		return _tenthIndex;
	}


	public int getCh() {
		return _ch;
	}


	public int getMeta() {
		return _meta;
	}


	public int[] getSamples() {
		return _samples;
	}


	public int expectedSamples() {
		// This is fixed at 200 whatever the real length of _samples is. It matches the stream
		// constructor only when a tenth of the sample rate is 200, as at 2000 samples per second.
		return 200;
	}


	public String toString() {
		StringBuffer buf = new StringBuffer(100);
		buf.append("#PebbleTenthSecPkt|EpochSecs=");
		buf.append(_epochSecs);
		buf.append("|Millis=");
		buf.append(_millis);
		buf.append("|TenthIndex=");
		buf.append(_tenthIndex);
		buf.append("|Ch=");
		buf.append(_ch);
		buf.append("|Meta=");
		buf.append(_meta);
		buf.append("|First=");
		// An empty samples array throws ArrayIndexOutOfBoundsException here.
		buf.append(_samples[0]);
		buf.append("|Last=");
		buf.append(_samples[_samples.length - 1]);
		buf.append("|#/PebbleTenthSecPkt");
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
