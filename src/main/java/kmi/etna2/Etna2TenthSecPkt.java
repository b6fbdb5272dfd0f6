/*
 * Holds one tenth of a second of data from one channel: epoch seconds plus a millisecond offset,
 * the index 0..9 of this tenth within its second, a metadata word and 100 integer samples. A
 * packet is built from caller values, read from a binary stream, or filled with one repeated
 * sample. Each route checks the time stamp, tenth index and channel 1..5, throwing Error when one
 * is out of range. After that a packet offers only getters and a one-line text summary.
 */
package kmi.etna2;

import java.io.DataInputStream;
import java.io.IOException;

public class Etna2TenthSecPkt {

  /**
   * The array constructor rejects any other length, while the other two constructors always
   * allocate exactly this many.
   */
  private static final int _N_SAMPLES = 100;

  private int _epochSecs = 0;   // Seconds from Epoch
  private int _millis = 0;      // Millisecond offset
  private int _tenthIndex = 0;  // Tenth of a second subpacket index 0..9
  private int _ch = 0;          // Channel this data came from
  private int _meta = 0;        // Metadata
  private int[] _samples;       // A tenth of a second's worth of samples

  public Etna2TenthSecPkt(
        int epochSecs
       ,int millis
       ,int tenthIndex
       ,int ch
       ,int meta
       ,int[] samples
  ) {
    _samples = null;

    if ((epochSecs < 0))
      throw(new Error("Etna2TenthSecPkt: Invalid EpochSecs " + epochSecs));
    if ((millis < 0))
      throw(new Error("Etna2TenthSecPkt: Invalid Millis " + millis));
    if ((tenthIndex < 0) || (tenthIndex > 9))
      throw(new Error("Etna2TenthSecPkt: Invalid TenthIndex " + tenthIndex));
    if ((ch < 1) || (ch > 5))
      throw(new Error("Etna2TenthSecPkt: Invalid Ch " + ch));
    if (samples.length != _N_SAMPLES)
      throw(new Error("Etna2TenthSecPkt: Invalid sample count " + samples.length));

    _epochSecs = epochSecs;
    _millis = millis;
    _tenthIndex = tenthIndex;
    _ch = ch;
    _meta = meta;
    // The caller's array is kept as is, not copied.
    _samples = samples;
  }

  /**
   * Reads a fixed record of 105 big-endian 32-bit ints (420 bytes): epoch seconds, millis, tenth
   * index, channel, meta, then 100 samples. The header is checked before any sample is read, so a
   * rejected header leaves the sample ints unread in the stream.
   */
  public Etna2TenthSecPkt(DataInputStream dis) throws IOException {
    _samples = new int[_N_SAMPLES];

    _epochSecs = dis.readInt();
    _millis = dis.readInt();
    _tenthIndex = dis.readInt();
    _ch = dis.readInt();
    _meta = dis.readInt();

    if ((_epochSecs < 0))
      throw(new Error("Etna2TenthSecPkt: Invalid EpochSecs " + _epochSecs));
    if ((_millis < 0))
      throw(new Error("Etna2TenthSecPkt: Invalid Millis " + _millis));
    if ((_tenthIndex < 0) || (_tenthIndex > 9))
      throw(new Error("Etna2TenthSecPkt: Invalid TenthIndex " + _tenthIndex));
    if ((_ch < 1) || (_ch > 5))
      throw(new Error("Etna2TenthSecPkt: Invalid Ch " + _ch));

    for (int i=0; i<_N_SAMPLES; i++)
      _samples[i] = dis.readInt();
  }

  /**
   * Fills all 100 samples with the one value, and here millis must also lie in 0..999.
   */
  public Etna2TenthSecPkt(
        int epochSecs
       ,int millis
       ,int tenthIndex
       ,int ch
       ,int meta
       ,int sample
  ) {
    _samples = null;

    if (epochSecs < 0)
      throw(new Error("Etna2TenthSecPkt: Invalid EpochSecs " + epochSecs));
    if ((millis < 0) || (millis > 999))
      throw(new Error("Etna2TenthSecPkt: Invalid Millis " + millis));
    if ((tenthIndex < 0) || (tenthIndex > 9))
      throw(new Error("Etna2TenthSecPkt: Invalid TenthIndex " + tenthIndex));
    if ((ch < 1) || (ch > 5))
      throw(new Error("Etna2TenthSecPkt: Invalid Ch " + ch));

    _epochSecs = epochSecs;
    _millis = millis;
    _tenthIndex = tenthIndex;
    _ch = ch;
    _meta = meta;
    _samples = new int[_N_SAMPLES];
    for (int i=0; i<_N_SAMPLES; i++)
      _samples[i] = sample;
  }

  public int getEpochSecs() { return(_epochSecs); }
  public int getMillis() { return(_millis); }
  public int getTenthIndex() { return(_tenthIndex); }
  public int getCh() { return(_ch); }
  public int getMeta() { return(_meta); }
  /**
   * Returns the stored array itself, so a caller's writes change this packet.
   */
  public int[] getSamples() { return(_samples); }

  public String toString() {
    StringBuffer sb = new StringBuffer(100);
    sb.append("#Etna2TenthSecPkt|");
    sb.append("EpochSecs=");
    sb.append(_epochSecs);
    sb.append("|");
    sb.append("Millis=");
    sb.append(_millis);
    sb.append("|");
    sb.append("TenthIndex=");
    sb.append(_tenthIndex);
    sb.append("|");
    sb.append("Ch=");
    sb.append(_ch);
    sb.append("|");
    sb.append("Meta=");
    sb.append(_meta);
    sb.append("|");
    sb.append("First=");
    // Only the ends of the sample array are shown, e.g. First=7|Last=9 for samples running from 7
    // to 9.
    sb.append(_samples[0]);
    sb.append("|");
    sb.append("Last=");
    sb.append(_samples[_samples.length-1]);
    sb.append("|");
    sb.append("#/Etna2TenthSecPkt");

    return(sb.toString());
  }


}
