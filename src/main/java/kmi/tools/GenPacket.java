package kmi.tools;

/**
 * The GenPacket class provides methods to pack and unpack an array of integers
 * into a pack (byte array). The standard format is a 4 byte float expressing
 * the sample rate (for the samples in the packet), followed by a 4 byte float
 * of the calibration at the normalized frequency and then 4 byte float of the
 * normalized frequency. This is followed by a 2 byte int (the number of
 * samples contained in the packet), followed by 2 bytes of segment type, so
 * that the samples are 4 byte aligned. Then come the 4 byte int samples.
 * 
 */
public class GenPacket {
  protected float _sampleRate;
  protected float _calib;
  protected float _calper;
  protected String _segType;
  protected byte _packet[];
  protected int _samples[];

  /**
   * Constructs a GenPacket with the specified sample rate, calib, calper, and
   * segment type. The packet arrays are initialized to null.
   * 
   * @param sampleRate
   *          The sample rate
   * @param calib
   *          The calibration
   * @param calper
   *          The normalized frequency for calibration
   * @param segType
   *          The segment type
   * 
   */
  public GenPacket(float sampleRate, float calib, float calper, String segType) {
    this._sampleRate = sampleRate;
    this._calib = calib;
    this._calper = calper;
    this._segType = segType;
    this._packet = null;
    this._samples = null;
  }

  /**
   * Constructs a GenPacket from the byte array and also sets the sample rate,
   * calib, calper, and segment type as well as the sample int array.
   * 
   * @param pkt
   *          Byte array containing the packet
   * 
   */
  public GenPacket(byte[] pkt) {
    _packet = pkt;
    // Header offsets: 0 sample rate, 4 calib, 8 calper, 12 sample count, 14 and 15 segment type,
    // 16 onward samples.
    _sampleRate = Float.intBitsToFloat(ByteUtil.toInt4(pkt, 0));
    _calib = Float.intBitsToFloat(ByteUtil.toInt4(pkt, 4));
    _calper = Float.intBitsToFloat(ByteUtil.toInt4(pkt, 8));
    // Because zero bytes are dropped, a one-character type written by makePacket reads back as one
    // character.
    _segType = "";
    // Zero bytes in the segment type field are skipped
    if (pkt[14] != (byte) 0) {
      _segType += (char) pkt[14];
    }
    if (pkt[15] != (byte) 0) {
      _segType += (char) pkt[15];
    }
    // The samples are sized and filled from the packet length, not from the count, which holds
    // only the low 16 bits of a larger count.
    _samples = new int[(pkt.length - 16) / 4];
    int k = 0;
    for (int kk = 16; kk < pkt.length; kk += 4) {
      _samples[k++] = ByteUtil.toInt4(pkt, kk);
    }

  }

  /**
   * Builds the packet from the samples.
   * 
   * @param samples
   *          The samples to put into the packet
   * @return A byte array containing the packet
   * 
   */
  public byte[] makePacket(int[] samples) {
    return (makePacket(samples, samples.length));
  }

  /**
   * Builds the packet from the first nSamples samples.
   * 
   * @param samples
   *          The samples to put into the packet
   * @param nSamples
   *          The number of samples to put into the packet
   * @return A byte array containing the packet
   * 
   */
  public byte[] makePacket(int[] samples, int nSamples) {
    // The caller's array is kept by reference, so getSamples returns that same array.
    this._samples = samples;
    // 16 header bytes plus 4 per sample. For example, 3 samples give 28 bytes.
    this._packet = new byte[(nSamples * 4) + 16];
    ByteUtil.stuffFloat(_sampleRate, this._packet, 0);
    ByteUtil.stuffFloat(_calib, this._packet, 4);
    ByteUtil.stuffFloat(_calper, this._packet, 8);
    // The count field is two bytes wide, so a larger nSamples keeps only its low 16 bits.
    ByteUtil.stuff2ByteInt(nSamples, _packet, 12);
    int slen = 0;
    // zero-fill the segType bytes
    _packet[14] = 0;
    _packet[15] = 0;
    slen = _segType.length();
    byte[] segBytes;
    segBytes = _segType.getBytes();
    // Segment types longer than two characters are cut to their first two.
    if (slen > 2) {
      slen = 2;
    }
    for (int k = 0; k < slen; k++) {
      _packet[k + 14] = segBytes[k];
    }
    int kk = 16;
    for (int k = 0; k < nSamples; k++) {
      ByteUtil.stuffInt(_samples[k], _packet, kk);
      kk += 4;
    }
    return (this._packet);
  }

  /**
   * Returns the byte array of the packet.
   * 
   * @return the byte array containing the packet.
   * 
   */
  public byte[] getPacket() {
    return (_packet);
  }

  /**
   * Prints the packet to UserMsg
   * 
   */
  public void printPkt() {
    int byteCount = 0;
    int lineStart = 0;
    String outs = "";
    // Prints 16 bytes per line, prefixed by the offset of the first byte on that line, with a
    // space after every second byte.
    for (int k = 0; k < _packet.length; k++) {
      outs += Misc.toHex(_packet[k], 2);
      if (++byteCount >= 16) {
        UserMsg.info("" + lineStart + ": " + outs);
        outs = "";
        lineStart = k + 1;
        byteCount = 0;
      } else {
        if ((byteCount & 1) == 0) {
          outs += " ";
        }
      }
    }
    if (outs.length() > 0) {
      UserMsg.info("" + lineStart + ": " + outs);
    }
  }

  /**
   * Returns the int array containing the samples of the packet.
   * 
   * @return the int array containing the samples of the packet.
   * 
   */
  public int[] getSamples() {
    return (_samples);
  }

  /**
   * Returns the sample rate of the packet.
   * 
   * @return the sample rate of the packet.
   * 
   */
  public float getSampleRate() {
    return (_sampleRate);
  }

  /**
   * Returns the calibration for the packet.
   * 
   * @return the calibration for the packet.
   * 
   */
  public float getCalib() {
    return (_calib);
  }

  /**
   * Returns the norm period for the packet.
   * 
   * @return the norm period for the packet.
   * 
   */
  public float getCalper() {
    return (_calper);
  }

  /**
   * Returns the segment type for the packet.
   * 
   * @return the segment type for the packet.
   * 
   */
  public String getSegType() {
    return (_segType);
  }
}
