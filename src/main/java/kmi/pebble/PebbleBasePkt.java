package kmi.pebble;

import kmi.tools.Parameters;

/**
 *
 * Specifies the functionality required by any Pebble data packet
 *
 */
public abstract class PebbleBasePkt {

	/**
	 * Returns Java-style epoch seconds (GMT).
	 *
	 * @return int
	 */
	public abstract int getEpochSecs();


	/**
	 * Returns milliseconds offset inside of current epoch second.
	 *
	 * @return int
	 */
	public abstract int getMillis();


	/**
	 * Returns the 10th-of-a-second index for this packet, 0 to 9. Returns "0"
	 * for all one-second packets.
	 *
	 * @return int
	 */
	public abstract int getTenthIndex();


	/**
	 * Returns the channel number (1-3).
	 *
	 * @return int
	 */
	public abstract int getCh();


	/**
	 * Returns the raw integer sample data contained in the packet.
	 *
	 * @return int[]
	 */
	public abstract int[] getSamples();


	/**
	 * Returns the expected number of samples in this packet:
	 *
	 * @return int
	 */
	public abstract int expectedSamples();


	/**
	 * Returns simple-delimited (|) string representation of this packet.
	 * Sub-classes must implement taking care to enclose type-specifics between
	 * the prefix '#' and suffix '#'
	 *
	 * @return java.lang.String
	 */
	public abstract String toString();


	/**
	 * Returns ASCII representation of sample data, one sample per line.
	 *
	 * @return String
	 */
	public abstract String toASCIIVals();


	/**
	 * Sets the state-of-health parameters for this packet.
	 *
	 * @param sohParams kmi.tools.Parameters
	 * @see #getSOHParams
	 */
	public abstract void setSOHParams(Parameters sohParams);


	/**
	 * Returns the state-of-health parameters set for this packet, null if none.
	 *
	 * @return Parameters
	 * @see #setSOHParams
	 */
	public abstract Parameters getSOHParams();
}
