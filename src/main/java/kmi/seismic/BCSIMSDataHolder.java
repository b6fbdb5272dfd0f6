/*
 * Collects per-channel seismic samples and channel settings, then writes them as one fixed-layout
 * binary record through a DataOutputStream. A caller creates the holder with a channel count and
 * calls setSampleData for each channel before that channel's settings; setStartTime fixes the GMT
 * time used by both makeFileName and write. write emits a header, then one block per filled
 * channel, with every number routed through ByteUtil swaps. cleanupBeforeExit frees each channel's
 * temporary sample storage, so it must come last.
 */
package kmi.seismic;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import kmi.tools.ByteUtil;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

public class BCSIMSDataHolder
{
  String    _errorVal;

  /**
   * One slot per device channel, indexed by device channel number; it stays null with the
   * no-argument constructor, which turns every per-channel setter into a no-op and makes every
   * getter return 0 or an empty string.
   */
  ChannelData[] _channelData = null;

  /**
   * Number of slots that write and cleanupBeforeExit iterate; setChannelCode, setFSV and
   * setSensitivity bound-check against this rather than the array length.
   */
  int       _channelCount = 0;
  long      _startTimeMsec = 0;
  String    _smartsId = null;
  String    _siteId = null;
  String    _comment = null;

  /**
   * Fixed to GMT, so the date fields read by makeFileName and write are UTC; until setStartTime
   * runs it holds the time the holder was created.
   */
  private Calendar _calendar 
  = Calendar.getInstance ( TimeZone.getTimeZone ("GMT"));

  Vector _dataHeader = null;

  static final int BCSIMS_VERSION = 1;
  static final int VDAS_SHORT_STRING_LENGTH = 128;
  static final int VDAS_LONG_STRING_LENGTH = 1024;
  /**
   * In-memory sample count handed to FileBasedTempDataArray when a channel allocates its own
   * storage.
   */
  static final int RAMSAMPLES = 100000;

  public BCSIMSDataHolder ()
  {
    _channelCount = 0;

    _smartsId = "KMI";
  }

  /**
   * Slots start empty, and the metadata setters silently ignore an empty slot.
   */
  public BCSIMSDataHolder ( int nchannels )
  {
    _channelCount = nchannels;
    _channelData = new ChannelData[nchannels];

    _smartsId = "KMI";
  }


  public String error ()
  {
    return _errorVal;
  }


  public int getChannelCount ()
  {
    return _channelCount;
  }

  /**
   * Like the other per-channel getters, this returns 0 for a missing array or slot; an index
   * outside the array still throws ArrayIndexOutOfBoundsException.
   */
  public int getScanCount ( int device_channel )
  {
    ChannelData cData = null;

    if ( _channelData == null ) return 0;
    else cData = _channelData[device_channel];

    if ( cData == null ) return 0;

    return cData.dataScans ();
  }

  public int getSample ( int device_channel, int sample )
  {
    ChannelData cData = null;

    if ( _channelData == null ) return 0;
    else cData = _channelData[device_channel];

    if ( cData == null ) return 0;

    return cData.getSample ( sample );
  }

  /**
   * Always installs a fresh ChannelData, so any id, scale or type set earlier for this channel is
   * discarded; call it before those setters. count becomes the scan count used by write.
   */
  public void setSampleData (int device_channel, int sps,
      FileBasedTempDataArray data,int count)
  {
    ChannelData cData = null;

    if ( _channelData == null ) return;

    _channelData[device_channel] = new ChannelData ( count );

    cData = _channelData[device_channel];
    if ( cData == null ) return;

    cData.setData ( data, count );
    cData.setSps ( sps );
  }

  public void setStationID ( String  stationId )
  {
    _smartsId = stationId;
  }

  public void setSiteID ( String  siteId )
  {
    _siteId = siteId;
  }

  public void setComment ( String  comment )
  {
    _comment = comment;
  }

  public int getSPS ( int device_channel )
  {
    ChannelData cData = null;

    if ( _channelData == null ) return 0;
    else cData = _channelData[device_channel];

    if ( cData == null ) return 0;

    return cData.getSPS ();
  }

  public String getChannelName ( int device_channel )
  {
    ChannelData cData = null;

    if ( _channelData == null ) return "";
    else cData = _channelData[device_channel];

    if ( cData == null ) return "";

    return cData.getChannelId ();
  }

  public void setChannelCode ( int device_channel, 
      int digNum, int chNum, String channelId )
  {
    ChannelData cData = null;

    if ( device_channel >= _channelCount ) return;

    cData = _channelData[device_channel];

    if ( cData == null ) return;

    cData.setChannelId ( channelId );
    cData.setDigNum ( digNum );
    cData.setChNum ( chNum );
  }

  public double getChannelFSVolts ( int device_channel )
  {
    ChannelData cData = null;

    if ( _channelData == null ) return 0.0;
    else cData = _channelData[device_channel];

    if ( cData == null ) return 0.0;

    return cData.getFSVolts ();
  }

  public void setFSV ( int device_channel, double fsv )
  {
    ChannelData cData = null;

    if ( device_channel >= _channelCount ) return;

    cData = _channelData[device_channel];

    if ( cData == null ) return;

    cData.setFSVolts ( fsv );
  }

  public double getChannelSensitivity ( int device_channel )
  {
    ChannelData cData = null;

    if ( _channelData == null ) return 0.0;
    else cData = _channelData[device_channel];

    if ( cData == null ) return 0.0;

    return cData.getSensitivity ();
  }

  public void setSensitivity ( int device_channel, double sensitivity )
  {
    ChannelData cData = null;

    if ( device_channel >= _channelCount ) return;

    cData = _channelData[device_channel];

    if ( cData == null ) return;

    cData.setSensitivity ( sensitivity );
  }

  public int getChannelFSADC ( int device_channel )
  {
    ChannelData cData = null;

    if ( _channelData == null ) return 0;
    else cData = _channelData[device_channel];

    if ( cData == null ) return 0;

    return cData.getFSADC ();
  }

  public void setFSADC ( int device_channel, int fsadc )
  {
    ChannelData cData = null;

    if ( _channelData == null ) return;
    else cData = _channelData[device_channel];

    if ( cData == null ) return;

    cData.setFSADC ( fsadc );
  }

  public void setChType ( int device_channel, int chtype )
  {
    ChannelData cData = null;

    if ( _channelData == null ) return;
    else cData = _channelData[device_channel];

    if ( cData == null ) return;

    cData.setChType ( chtype );
  }

  /**
   * Keeps the calendar in step; makeFileName and the date fields in write read the calendar, while
   * the nanosecond field reads _startTimeMsec.
   */
  public void setStartTime (long start_msec )
  {
    _startTimeMsec = start_msec;
    _calendar.setTime ( new Date (_startTimeMsec) );
  }

  public long getStartTime ()
  {
    return _startTimeMsec;
  }

  public String getStationName ()
  {
    return _smartsId;
  }

  /**
   * Once the array is dropped, getters return defaults and setters do nothing; write must run
   * before this because it indexes the array for all _channelCount slots.
   */
  public void cleanupBeforeExit ()
  {
    ChannelData cData;

    if ( _channelData == null ) return;

    for ( int i=0; i<_channelCount; i++ )
    {
      cData = _channelData[i];
      if ( cData != null )
        cData.cleanup ();
    }
    _channelData = null;
  }

  /**
   * Builds site_YYYY-MM-DD_HH-MM-SS-mmm.vif from the squeezed site id and the GMT start time,
   * giving Misc.itoa widths 4, 2 and 3. setSiteID must be called first, because a null id makes
   * StringTokenizer throw NullPointerException.
   */
  public String makeFileName ()
  {
    StringBuffer sb = new StringBuffer ();
    sb.append ( squeeze ( _siteId) );
    sb.append ( "_" );
    sb.append ( Misc.itoa ( _calendar.get ( Calendar.YEAR ), 4 ) );
    sb.append ( "-" );
    sb.append ( Misc.itoa ( 1+_calendar.get ( Calendar.MONTH ), 2 ) );
    sb.append ( "-" );
    sb.append ( Misc.itoa ( _calendar.get ( Calendar.DAY_OF_MONTH ), 2 ) );
    sb.append ( "_" );
    sb.append ( Misc.itoa ( _calendar.get ( Calendar.HOUR_OF_DAY ), 2 ) );
    sb.append ( "-" );
    sb.append ( Misc.itoa ( _calendar.get ( Calendar.MINUTE ), 2 ) );
    sb.append ( "-" );
    sb.append ( Misc.itoa ( _calendar.get ( Calendar.SECOND ), 2 ) );
    sb.append ( "-" );
    sb.append ( Misc.itoa ( _calendar.get ( Calendar.MILLISECOND ), 3 ) );
    sb.append ( ".vif" );

    return sb.toString ();
  }

  /**
   * Joins the StringTokenizer tokens, which strips spaces, tabs, newlines, carriage returns and
   * form feeds: "North Pier 3" becomes "NorthPier3". An empty or all-whitespace string has no
   * tokens and comes back unchanged.
   */
  public String squeeze ( String inString )
  {
    String             retString,
                       token;
    StringTokenizer    sTok;

    sTok = new StringTokenizer ( inString );

    if ( sTok.countTokens () <= 0 )
      return inString;

    retString = "";

    while ( sTok.hasMoreTokens () )
    {
      token = sTok.nextToken ();
      retString = retString + token;
    }

    return retString;
  }

  /**
   * A null slot writes no block at all, even though the header's channel count still includes it.
   */
  public void write ( DataOutputStream out ) throws IOException
  {
    long currentTime = System.currentTimeMillis ();

    dumpInt ( out, BCSIMS_VERSION );
    dumpInt ( out, _calendar.get ( Calendar.YEAR ) );
    dumpInt ( out, 1+_calendar.get ( Calendar.MONTH ) );    // 0-11 -> 1-12
    dumpInt ( out, _calendar.get ( Calendar.DAY_OF_MONTH ) );    
    dumpInt ( out, _calendar.get ( Calendar.HOUR_OF_DAY ) );    
    dumpInt ( out, _calendar.get ( Calendar.MINUTE ) );    
    dumpInt ( out, _calendar.get ( Calendar.SECOND ) );    
    dumpInt ( out, _calendar.get ( Calendar.MILLISECOND ) );    
    dumpLong ( out, _startTimeMsec* 1000000 );   // nanoseconds, GMT
    // Channel 0's rate, and below its scan count, are written once for the whole file.
    dumpDouble ( out, 1.0 / getSPS ( 0 ) );   // sample interval
    dumpInt ( out, _channelCount );
    dumpInt ( out, getScanCount(0) );
    dumpString ( out, _smartsId, VDAS_SHORT_STRING_LENGTH );
    dumpString ( out, _comment, VDAS_LONG_STRING_LENGTH );

    ChannelData c;

    for ( int i=0; i<_channelCount; i++ )
    {
      c = _channelData[i];
      if ( c == null ) continue;

      // Each block starts with the id in a 128-byte field, an empty 1024-byte field, then an int
      // and three floats written as zeros.
      dumpString (out, c.getChannelId (), VDAS_SHORT_STRING_LENGTH );
      dumpString (out, "", VDAS_LONG_STRING_LENGTH );
      dumpInt (out, 0 );
      dumpFloat (out, 0 );
      dumpFloat (out, 0 );
      dumpFloat (out, 0 );

      dumpInt (out, c.getChType () );
      // Scale is fsVolts / (fsadc * sensitivity); for example, 2.5 full-scale volts, fsadc 8388608
      // and sensitivity 1.25 give 2.5 / 8388608 / 1.25 ≈ 2.384e-7.
      dumpDouble (out, (1.0/c.getFSADC ()) * c.getFSVolts ()
          / c.getSensitivity () );
      dumpDouble (out, 0.0 );
      // channels shorter than channel 0 are padded with zeros
      for ( int j=0; j<getScanCount(0); j++ )
      {
        // The block length comes from channel 0, so a longer channel's samples past that count are
        // never written.
        if ( j < getScanCount(i) )
        {
          dumpInt ( out, getSample(i,j) );
        }
        else dumpInt ( out, 0 );
      }
    }
  }

  /**
   * Applies the same swap as dumpInt but stores the result in buf at offset instead of a stream;
   * bufDouble does this with the double's raw long bits.
   */
  public void bufInt ( int val, byte[] buf, int offset )
  {
    int swapped = ByteUtil.swapInt ( val );

    ByteUtil.stuffInt(swapped,buf, offset);
  }

  public void bufDouble ( double val, byte[] buf, int offset )
  {
    long swapped = ByteUtil.swapLong ( Double.doubleToLongBits ( val ) );

    ByteUtil.stuffLong ( swapped, buf, offset );
  }

  public void dumpInt ( DataOutputStream out, int val )
    throws IOException
  {
    out.writeInt ( ByteUtil.swapInt ( val ) );
  }

  public void dumpLong ( DataOutputStream out, long val )
    throws IOException
  {
    out.writeLong ( ByteUtil.swapLong ( val ) );
  }

  public void dumpFloat ( DataOutputStream out, float val )
    throws IOException
  {
    // The float's IEEE 754 bits go out as a swapped int, four bytes wide like dumpInt.
    out.writeInt ( ByteUtil.swapInt ( Float.floatToIntBits ( val ) ) );
  }

  public void dumpDouble ( DataOutputStream out, double val )
    throws IOException
  {
    out.writeLong ( ByteUtil.swapLong ( Double.doubleToLongBits(val) ) );
  }

  /**
   * Writes the low byte of each char, then zero bytes up to maxLen; a null value, such as a
   * comment or channel code never set, writes zeros only. The value must be no longer than
   * maxLen to keep the field width fixed.
   */
  public void dumpString ( DataOutputStream out, String val, int maxLen )
    throws IOException
  {
    if ( val != null && val.length() > 0 )
    {
      out.writeBytes ( val );
      maxLen -= val.length();
    }
    for ( int i=0; i<maxLen; i++ ) out.writeByte ( 0 );
  }

  /**
   * Holds one channel's scan count, its sample storage in a FileBasedTempDataArray and the
   * metadata read by write.
   */
  private class ChannelData
  {
    int _scans;
    String _id;
    int _sps;
    int _fsadc;
    int _dignum;
    int _chnum;
    int _chtype;

    double _fsVolts;
    double _sensitivity;

    FileBasedTempDataArray _data = null;

    public ChannelData ( int scans )
    {
      _scans = scans;
      _id = null;
    }

    /**
     * Raises the count only; _data keeps its size.
     */
    public void add ( int scans )
    {
      _scans += scans;
    }

    /**
     * Sizes storage from _scans, so the count must be set first; before setChannelId the name
     * prefix ends in "null". An IOException leaves _data null, and every sample then reads as 0.
     */
    public void allocData ()
    {
      try
      {
      _data = new FileBasedTempDataArray (
          "bcssamples_"+_id,
          RAMSAMPLES,
          _scans );
      }
      catch ( IOException e )
      {
        _data = null;
      }
    }

    /**
     * Takes the caller's array as is and makes count the value dataScans reports.
     */
    public void setData ( FileBasedTempDataArray data, int count )
    {
      _data = data;
      _scans = count;
    }

    public void setSps ( int sps )
    {
      _sps = sps;
    }

    public void setFSADC ( int fsadc )
    {
      _fsadc = fsadc;
    }

    public void setChType ( int type )
    {
      _chtype = type;
    }

    public void setFSVolts ( double fsVolts )
    {
      _fsVolts = fsVolts;
    }

    public void setSensitivity ( double sensitivity )
    {
      _sensitivity = sensitivity;
    }

    public int dataScans ()
    {
      return _scans;
    }

    public int allocSize ()
    {
      return _scans;
    }

    /**
     * With no storage attached this yields 0; the index is not checked against _scans.
     */
    public int getSample ( int index )
    {
      if ( _data != null )
        return _data.get ( index );

      return 0;
    }

    public void setSample ( int index, int val )
    {
      if ( _data != null )
        _data.set ( index, val );
    }

    public int getSPS ()
    {
      return _sps;
    }

    public void setChannelId ( String id )
    {
      _id = id;
    }

    public void setDigNum ( int n )
    {
      _dignum = n;
    }

    public int getDigNum ()
    {
      return _dignum;
    }

    public void setChNum ( int n )
    {
      _chnum = n;
    }

    public int getChNum ()
    {
      return _chnum;
    }

    public String getChannelId ()
    {
      return _id;
    }

    public double getFSVolts ()
    {
      return _fsVolts;
    }

    public double getSensitivity ()
    {
      return _sensitivity;
    }

    public int getFSADC ()
    {
      return _fsadc;
    }

    public int getChType ()
    {
      return _chtype;
    }

    /**
     * Nulling _data makes a repeated call do nothing and makes later reads return 0.
     */
    public void cleanup ()
    {
      if ( _data != null )
      {
        _data.cleanup ();
        _data = null;
      }
    }
  }
}
