/*
 * Holds one channel's one-second block of samples with its timestamp, as epoch seconds plus
 * milliseconds. The constructor checks every value and throws Error on anything out of range, so
 * any built packet has a channel from 1 to 5, millis from 0 to 999 and exactly 1000 samples. The
 * getters and toString only read these fields.
 */
package kmi.etna2;

/**
 * TSPAccumulator controlled one second data packet.
 */
public class Etna2OneSecPkt {
	//------------------------
	// Metadata and statistics
	//------------------------
	private static final int _N_SAMPLES = 1000;
	private int _epochSecs = 0;
	private int _millis = 0;
	private int _ch = 0;
	private int[] _samples = null;


	public Etna2OneSecPkt(final int epochSecs, final int millis, final int ch, final int[] samples) {
		_epochSecs = epochSecs;
		_millis = millis;
		_ch = ch;
		// The fields are set before the checks, but a failing check throws Error, so no object is
		// handed out with bad values.
		if (epochSecs < 0) {
			throw new Error("Etna2OneSecPkt: Invalid EpochSecs " + epochSecs);
		} else if (millis < 0 || millis > 999) {
			throw new Error("Etna2OneSecPkt: Invalid Millis " + millis);
		} else if (ch < 1 || ch > 5) {
			throw new Error("Etna2OneSecPkt: Invalid Ch " + ch);
		}
		// The caller's array is stored as is, not copied. A null array throws NullPointerException
		// here.
		if (samples.length != _N_SAMPLES) {
			throw new Error("Etna2OneSecPkt: Invalid sample count " + samples.length);
		}
		_samples = samples;
	}


	public int getEpochSecs() {
		return _epochSecs;
	}


	public int getMillis() {
		return _millis;
	}


	/**
	 *
	 * @return
	 *         Channel Id, in visual order.
	 */
	public int getCh() {
		return _ch;
	}


	/**
	 * Returns the internally managed sample array. Returned array is read only.
	 */
	public int[] getSamples() {
		return (_samples);
	}


	public String toString() {
		StringBuffer sb = new StringBuffer(100);
		sb.append("#Etna2OneSecPkt|EpochSecs=");
		sb.append(_epochSecs);
		sb.append("|Millis=");
		sb.append(_millis);
		sb.append("|Ch=");
		sb.append(_ch);
		sb.append("|First=");
		// Indexes 0 and length-1 always exist because the constructor requires 1000 samples.
		sb.append(_samples[0]);
		sb.append("|Last=");
		sb.append(_samples[_samples.length - 1]);
		sb.append("|#/Etna2OneSecPkt");
		return sb.toString();
	}
}
