package kmi.tools;

/**
  Packets start with: SampleRate, Calib, Calper, nSamples, segType, followed by
  the compressed first differences of the samples.
  Differences are compressed in groups of 25 samples, each group packed with
  the number of significant bits of its largest absolute difference.
<pre>
AttributeType   Units   Description
floating        Hz      sampleRate
floating        counts  calib
floating        sec     calper
uint(Lsize=2)   counts  nSamples
char(Lsize=2)           segType
uint(Lsize=4)   counts  nDiffSamples
uint(Lsize=1)   counts  nGroups (samples per group, always 25)
binary          counts  differenceCompressedSamples
</pre>
*/
public class GencPacket
{
  protected float _sampleRate;
  protected float _calib;
  protected float _calper;
  protected String _segType;
  protected byte[] _packet;
  protected int[] _samples;

  protected byte[] _csamples;
  protected int _ncsamples;

  private final static int gc_pbit[] =
  { 1, 2, 4, 8, 16, 32, 64, 128,
    256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
    65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608,
    16777216, 33554432, 67108864, 134217728, 268435456, 536870912,
    1073741824 };

  /** Instantiate with params to use for a to-be-created packet.
   * When calling makePacket(), this GencPacket should now contain all the
   * necessary info.
   * @param rate sample rate
   * @param calib calib value
   * @param calper calper value
   * @param segType segment type (at most 2 characters are stored)
   */
  public GencPacket(float rate, float calib, float calper, String segType)
  {
    _sampleRate = rate;
    _calib = calib;
    _calper = calper;
    _segType = segType;
    _packet = null;
    _samples = null;
    _csamples = null;
    _ncsamples = 0;
  }

  /** Instantiate with a compressed packet
   * @param packet compressed packet bytes
   */
  public GencPacket(byte[] packet)
  {
    _packet = packet;
    _segType = "";
    _samples = null;
    // If the packet is too short for a header with its nDiffSamples and nGroups bytes, the floats
    // stay 0, segType stays empty, and getSamples returns null.
    if (packet.length < 21)
      return;

    int p = 0;
    _sampleRate = Float.intBitsToFloat(ByteUtil.toInt4(packet,p)); p += 4;
    _calib = Float.intBitsToFloat(ByteUtil.toInt4(packet,p)); p += 4;
    _calper = Float.intBitsToFloat(ByteUtil.toInt4(packet,p)); p += 4;
    int nSamples = ByteUtil.toInt2(packet, p); p += 2;
    _segType = "";
    if (packet[p] != 0)
      _segType += (char)packet[p];
    p++;
    if (packet[p] != 0)
      _segType += (char)packet[p];
    p++;
    int i, k, bitpos;
    int count = 0;

    // The 4-byte nDiffSamples count gives a count too large for the 2-byte field, when its low
    // 16 bits agree and the packet holds at least one bit for each sample.
    int nDiff = ByteUtil.toInt4(packet, p);
    if ((nDiff & 0xFFFF) == nSamples && (nDiff >>> 3) < packet.length)
      nSamples = nDiff;
    if (nSamples < 0)
      return;
    _samples = new int[nSamples];
    p += 4;  // skip the 4-byte nDiffSamples count
    byte nGroups = packet[p];
    k = 0;
    int mul = 1;
    p++;

    while (p < packet.length && k < nSamples)
    {
      mul = packet[p] + 1;
      p++;
      // Field widths must be 1..32 bits to fit an int; otherwise getSamples returns null.
      if (mul < 1 || mul > 32)
      {
        _samples = null;
        return;
      }
      bitpos = 7;
      for(i=0; i<nGroups; i++)
      {
        // The field's last byte is p plus (bits already used in this byte + mul - 1) / 8, and it
        // must lie inside the packet. For example, bitpos 2 and mul 4 give (5 + 3) / 8 = 1, so
        // bytes p and p+1 are read.
        if (p + (7 - bitpos + mul - 1) / 8 >= packet.length)
        {
          _samples = null;
          return;
        }
        int[] rv = bitunpack(0,p,bitpos,mul,packet);
        int diff = rv[0];
        p = rv[1];
        bitpos = rv[2];
        // sign-extend the 'mul'-bit field
        diff <<= (32-mul);
        diff >>= (32-mul);
        _samples[k++] = diff;
        count++;
        if (count >= nSamples)
          break;
      }
      // Groups end on a byte boundary, matching the padding in makePacket.
      if (bitpos != 7)
        p++;
      if (count > nSamples)
      {
        _samples = null;
        return;
      }
    }

    // A running sum turns the first differences back into samples. The first difference is taken
    // against 0, so 10, 2, -1 gives 10, 12, 11.
    int tot = 0;
    for(i=0; i<nSamples; i++)
    {
      _samples[i] += tot;
      tot = _samples[i];
    }
  }

  /** Fill the GencPacket variables from the integer array of samples,
   * creating a byte array 'packet'.
   * @param samples samples to compress
   * @return the packet, or null if the compressed data did not fit
   */
  public byte[] makePacket(int[] samples)
  {
    return makePacket(samples, samples.length);
  }

  /** Fill the GencPacket variables from the integer array of samples,
   * creating a byte array 'packet'.
   * @param samples samples to compress
   * @param nSamples number of samples to use
   * @return the packet, or null if the compressed data did not fit
   */
  public byte[] makePacket(int[] samples, int nSamples)
  {
    int last,cur,ps;
    int k, r;

    _samples = new int[nSamples];

    last = 0;

    // Save the samples and comput the first differences.
    for(int i=0; i<nSamples; i++)
    {
      cur = samples[i];
      // Only first differences are kept, and the first one is taken against 0.
      _samples[i] = cur - last;
      last = cur;
    }

    int samplesPerGroup = 25;

    int nCompSamples = nSamples;
    int maxNComp = nCompSamples * 8 + 100;
    // The work buffer is reallocated only when its size changes. It allows 8 bytes per sample plus
    // 100, and the 8-byte checks below return null before a write could pass its end.
    if (maxNComp != _ncsamples)
    {
      _ncsamples = maxNComp;
      _csamples = new byte[_ncsamples];
    }

    k = 0;

    ByteUtil.stuffInt(nCompSamples, _csamples, k);
    k += 4;
    _csamples[k] = (byte)samplesPerGroup;
    k++;

    int s_done = 0;
    int g_cnt = 0;
    int m_val, cs;

    while (s_done < nCompSamples)			    /* MAIN LOOP */
    {
      // Find the largest number of significant bits in the group.
      m_val = 0;
      for(r = 0; (r<samplesPerGroup) && ((s_done + r) < nCompSamples); r++)
      {
        int absVal = Math.abs(_samples[s_done + r]);
        // cs ends as the bit length of absVal, capped at 31. For 5 it passes 1, 2 and 4, stops at
        // 8, and gives 3.
        for(cs = 0; (cs < 31) && (absVal >= gc_pbit[cs]); cs++);

        if (cs > m_val)
            m_val = cs;
      }

      cs = m_val;
      // Each value is packed in cs+1 bits, the extra bit holding the sign, so cs 3 covers -8..7.
      // The decoder reads this byte and adds the 1 back.
      _csamples[k++] = (byte)cs;

      if (k + 8 >= _ncsamples) return null;

      // Each group starts at the top bit of a fresh byte, and a partly used last byte is skipped
      // below. The decoder steps over groups the same way.
      r = 7;
      for(; (g_cnt < samplesPerGroup) && (s_done < nCompSamples); s_done++, g_cnt++)
      {
        int[] rv = bitpack(_csamples,k,r,cs+1,_samples[s_done]);
        k = rv[0];
        r = rv[1];

        if (k + 8 >= _ncsamples) return null;
      }

      if (r != 7)
        k++;

      g_cnt = 0;
      if (s_done >= nCompSamples) break;
      if (k + 8 >= _ncsamples) return null;

    }

    // Sixteen header bytes (three floats, the 2-byte count and two segType bytes) come before the
    // k compressed bytes.
    _packet = new byte[k+16];
    ps = 0;
    ByteUtil.stuffFloat(_sampleRate, _packet, ps); ps += 4;
    ByteUtil.stuffFloat(_calib, _packet, ps); ps += 4;
    ByteUtil.stuffFloat(_calper, _packet, ps); ps += 4;
    // A count above 65535 keeps its low 16 bits here; the decoder takes it from nDiffSamples.
    ByteUtil.stuff2ByteInt(nCompSamples, _packet, ps); ps += 2;

    int len = _segType.length();
    byte[] buf = _segType.getBytes();
    // Both segType bytes are zeroed first. The decoder drops zero bytes, so a one-character type
    // reads back as one character.
    _packet[ps++] = 0;
    _packet[ps++] = 0;
    if (len > 2) len = 2;
    for(int i=0; i<len; i++)
      _packet[14+i] = buf[i];

    System.arraycopy(_csamples, 0, _packet, ps, k);

    return _packet;
  }

  /**
   * pack 'value' into 'bytes',<br>
   * starting at byte[p]<br>
   * starting at bit position 'bitpos'<br>
   * ending after pack 'cnt' bits<br>
   * return array containing:<br>
   * position byte in bytes<br>
   * bit position at which to start next [next bitpos=7 on a new byte]
   *
   * @param bytes input byte array
   * @param p position in input byte array, index
   * @param bitpos bit position in byte[p] to start writing at
   * @param cnt number of bits to write
   * @param value input num to pack
   * @return array where rv[0]=p, rv[1]=bitpos
   */
  protected int[] bitpack(byte[] bytes, int p, int bitpos, int cnt, int
      value)
  {
    // Bits are filled from bit 7 downward, so fields run most significant bit first. Target bits
    // are cleared before being ORed in because _csamples is reused between makePacket calls and
    // may still hold old data. Every mask spans at most the 8 bits of one byte, so no shift
    // reaches 32.
    int datamask = 0;  // mask for data bit-field to be written
    int field_mask = 0;// mask for effect bit-field in 'bytes[]'
    int bytemask = 0;  // mask for non effect bit-field in 'bytes[]'
    int numleft = bitpos - cnt + 1;	// num vacant bits in 'bytes[p]'

    // A field that runs past this byte puts its high bits here and the rest from bit 7 of the next
    // byte. With bitpos 2 and cnt 5, 3 bits land here, 2 land in the next byte, and bitpos 5 is
    // returned.
    if (numleft < 0)
    {
      // packet extends beyond present byte
      int bitleft = bitpos + 1;       // num vacant bits in 'bytes[p]'
      int new_cnt = cnt - bitleft;    // num bits to hold for next 'bytes[]'
      numleft = -numleft;             // re-compute numleft
      field_mask = (1<<bitleft)-1;    // field mask comprised of num set
                                      // vacant bits
      bytemask = ~field_mask;         // mask for non effect bit-field in
                                      // 'bytes[p]'

      bytes[p] = (byte)(bytes[p] & bytemask);  // clip vacant bit-field in 'bytes[p]'
      // The mask keeps only the low bits, so negative values are stored as their two's-complement
      // low bits.
      bytes[p] = (byte)(bytes[p] | ( (value >> numleft) & field_mask ));
                                      // mask datum with field size and stuff

      ++p;  // move to next destination byte

      int[] rv = bitpack(bytes,p,7,new_cnt,value);  // pack the rest from the top
      p = rv[0];
      bitpos = rv[1];
    }
    else	// extend field fits in byte
    {
      if (numleft == 0)                     // vacant field to end of byte
      {
        field_mask = (1<<cnt) - 1;          // field mask for data
        bytemask = ~field_mask;             // mask for non effect bit-field in 'bytes[p]'
        bytes[p] =(byte)(bytes[p] & bytemask); // clip vacant bit-field
        bytes[p] =(byte)(bytes[p] | (value & field_mask)); // mask datum and stuff

        ++p;				// move to next byte
        bitpos = 7;			// and start at top of that next byte
      }
      else		// field ends before the end of the byte
      {
        field_mask = ((1<<cnt)-1) << numleft;// field mask in 'bytes[p]'
        bytemask = ~field_mask;              // mask for non effect bit-field in 'bytes[p]'

        bytes[p] =(byte)(bytes[p] & bytemask);        // clip vacant bit-field in 'bytes[p]'
        bytes[p] =(byte)(bytes[p] | ((value << numleft) & field_mask)); // mask datum and stuff

        bitpos -= (cnt);		// and return bit position
      }
    }

    int[] rv = new int[2];
    rv[0] = p;
    rv[1] = bitpos;
    return rv;
  }

  /**
   * unpack 'value' from 'bytes'<br>
   * starting from byte p<br>
   * starting from bit 'bitpos<br>
   * ending after cnt bits<br>
   * new value is or'd into existing value<br>
   * return array containing:<br>
   * unpacked value from byte array<br>
   * position from which byte to start next 'value.' [next bitpos=7 on a new byte]
   *
   * @param value number to stuff bits into
   * @param p position in input byte array, index (byte location)
   * @param bitpos bit position in 8-bit byte[p] to start extracting from
   * @param cnt number of bits in field
   * @param bytes input array
   * @return array where rv[0]=unpacked value from input byte array, rv[1]=p, rv[2]=bitpos
   */
  protected int[] bitunpack(int value, int p, int bitpos, int cnt, byte[] bytes)
  { 
    // Bits are ORed into value, so callers pass 0 to start a new field.
    int fieldmask;	// number extraction mask
    int numleft;	// bits remaining in current 'bytes[]'

    numleft = bitpos - cnt + 1;  		// how many to end of byte
                                
    if (numleft < 0)                   // must extend to next byte
    {
      int bitleft = bitpos + 1;         // bits remaining in current byte
      int newcnt = cnt - bitleft;       // num bits to set in next byte
      numleft = -numleft;               // positive of numleft
      fieldmask = (1<<bitleft)-1;       // mask only valid bits in byte

      // The low bitleft bits of this byte become the top bits of the field. Masking after the
      // shift discards the byte's sign extension.
      value |= ((bytes[p] << numleft) & (fieldmask << numleft));
      ++p;                              // skip to next byte

      int[] rv = bitunpack(value,p,7,newcnt,bytes);
      value = rv[0];
      p = rv[1];
      bitpos = rv[2];
    }
    else
    {
      if (numleft == 0)	  // extract field ends at byte end
      {
        fieldmask = (1<<cnt) - 1;	// field mask is cnt bits in size

        value |= (bytes[p] & fieldmask);
        ++p;
        bitpos = 7;
      }
      else		// field ends before the end of the byte
      {
        fieldmask = (1<<cnt) - 1;	// field is 'cnt' bits in size

        value |= ((bytes[p] >> numleft) & fieldmask);
        bitpos = bitpos - cnt;
      }
    }

    int[] rv = new int[3];
    rv[0] = value;
    rv[1] = p;
    rv[2] = bitpos;
    return rv;

  }

  /** Get a reference to the byte packet
   */
  public byte[] getPacket()
  {
    return _packet;
  }

  /** Display the binary data.
   */
  public void printPkt()
  {
    // Prints 16 bytes per line with a space after every 2, and labels each line with the offset of
    // its first byte.
    int nln = 16;
    int i, j, line;
    String s = "";
    j = line = 0;
    for(i=0; i<_packet.length; i++)
    {
      s += Misc.toHex(_packet[i],2);
      j++;
      if (j >= nln)
      {
        UserMsg.info("" + line + ": " + s);
        s = "";
        line = i+1;
        j = 0;
      }
      else if ((j & 1) == 0)
        s += " ";
    }
    if (s.length() > 0)
      UserMsg.info("" + line + ": " + s);
  }

  /** Get the Samples.
   */
  public int[] getSamples()
  {
    return _samples;
  }

  /** Get the uncompressed sample rate of the data packet.
   */
  public float getSampleRate()
  {
    return _sampleRate;
  }

  /** Get the calib value in the packet.
   */
  public float getCalib()
  {
    return _calib;
  }

  /** Get the calper value in the packet.
   */
  public float getCalper()
  {
    return _calper;
  }

  /** Get the segment type contained in the packet.
   */
  public String getSegType()
  {
    return _segType;
  }
}
