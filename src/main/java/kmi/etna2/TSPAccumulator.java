package kmi.etna2;

import java.util.Vector;

/**
 * Joins ten in-order tenth-second packets of one channel into a one-second packet of 1000 samples.
 * addPkt returns null until a second is complete.
 */
public class TSPAccumulator {

  private int _ch = 0;
  private int _epochSecs = 0;
  private int _tenthSecIndex = 0;
  private Vector _buf = null;

  public TSPAccumulator(int ch) {
    super();

    _ch = ch;
    _buf = new Vector(10);
  }

  public int getCh() { return(_ch); }

  public void clear() {
    _buf.clear();
    _epochSecs = 0;
    _tenthSecIndex = 0;
  }
  
  public Etna2OneSecPkt addPkt(
    Etna2TenthSecPkt tsp
  ) {
    int tenthIndex = tsp.getTenthIndex();
    int epochSecs = tsp.getEpochSecs();
    Etna2TenthSecPkt tspBuf = null;
    Etna2OneSecPkt retval = null;

    if (tsp.getCh() != _ch)
      throw(new Error(
         "TSPAccumulator: Invalid ch, expected " + _ch 
       + " got " + tsp.getCh()
      ));

    // Special case on empty - skip if not 0 index of tsp
    if (_buf.size() == 0) {
      // A second may only start at index 0, so other packets are dropped until one arrives.
      if (tenthIndex==0) {
        // After a completed second, _epochSecs still holds that second, so the next one should be
        // exactly one later. After clear() it is 0: there is no earlier second to check against.
        if (epochSecs != _epochSecs+1 && _epochSecs != 0)
          System.err.println(
             "DEBUG: TSPAccumulator data gap, ch=" + _ch
           + ", currentT=" + epochSecs
           + " vs previousT=" + _epochSecs
        );
        _epochSecs = epochSecs;
        _tenthSecIndex = tenthIndex;
        _buf.add(tsp);
      }
      else
        System.err.println(
           "DEBUG: TSPAccumulator tossing data, ch=" + _ch
         + ", T=" + epochSecs
         + ", TSI=" + tenthIndex
      );
      return(retval);
    }

    if ((tenthIndex<0) || (tenthIndex>9)) {
      System.err.println(
         "DEBUG: TSPAccumulator ch=" + _ch
       + ", invalid TSI=" + tenthIndex
      );
      clear();
      if (tenthIndex==0) {
        _epochSecs = epochSecs;
        _tenthSecIndex = tenthIndex;
        _buf.add(tsp);
      }
      return(retval);
    }

    // If the new data isn't in the current second, then data was lost
    // so treat this like 0 index
    if ((epochSecs != _epochSecs) 
     || (tenthIndex   != _tenthSecIndex+1)
    ) {
      System.err.println(
         "DEBUG: TSPAccumulator data gap, ch=" + _ch
       + ", currentT=" + epochSecs
       + " vs previousT=" + _epochSecs
       + ", currentTSI=" + tenthIndex
       + " vs previousTSI=" + _tenthSecIndex
      );
      clear();
      if (tenthIndex==0) {
        _epochSecs = epochSecs;
        _tenthSecIndex = tenthIndex;
        _buf.add(tsp);
      }
      return(retval);
    }

    _tenthSecIndex = tenthIndex;
    _buf.add(tsp);

    if (_buf.size() == 10) {
      // Create the OneSecPkt from the current buffer of TenthSecPkts
      int[] samples = new int[1000];
      // Packet i fills samples[100*i..100*i+99], so index 3 lands at 300..399. Each tenth packet
      // holds exactly 100 samples, as its constructors enforce.
      for (int i=0; i<10; i++) {
        tspBuf = (Etna2TenthSecPkt)(_buf.elementAt(i));
        System.arraycopy(
           tspBuf.getSamples(), 0
          ,samples, 100*i
          ,100
        );
      }
      // Only the buffer is emptied, so _epochSecs stays set for the continuity check on the next
      // index 0.
      _buf.clear();
      // millis comes from the index-9 packet.
      retval = new Etna2OneSecPkt(
         epochSecs            // Any tsp in buf will do
        ,tsp.getMillis()
        ,_ch
        ,samples
      );
    }

    return(retval);
  }
}
