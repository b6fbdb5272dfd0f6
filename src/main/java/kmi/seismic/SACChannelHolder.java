/*
 * Builds, reads and writes the header and samples of one SAC seismic trace in big-endian binary.
 * The header is held in four arrays (70 floats, 35 ints, 5 logicals and 192 text bytes). The
 * no-arg constructor fills them with the -12345 undefined marker and typed setters then fill them
 * in, and writeHeader writes them in the same order readFile reads them. Samples live in a
 * FileBasedTempDataArray: either readFile allocates it, or loadData takes one from the caller and
 * derives NPTS, B, E and the min, max and mean from it. A buffer allocated by readFile must be
 * released with cleanupBeforeExit, and finalize reports when that was not done.
 */
package kmi.seismic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

/**
 * Holds a single channel of sac data.  Can read in data from a file (provided it is a single
 * channel sac file), and can write to a file.
 */
public class SACChannelHolder
{
	/**
	 * Set only by the two-argument constructor and read only by loadData, which derives NPTS and E
	 * from them.
	 */
	int _sampleCount;
	int _sps;
	/**
	 * Sample store: allocated by readFile, which then owns it, or handed in by the caller through
	 * loadData.
	 */
	FileBasedTempDataArray dataBuf;
	/**
	 * True only while dataBuf was allocated by readFile and not yet released; loadData never sets
	 * it, so a buffer passed in by a caller is not cleaned up here.
	 */
	boolean _cleanupNeeded = false;

	/**
	 * Sized in the no-arg constructor: 70*4 + 35*4 + 5*4 + 192 = 632 bytes, the header size that
	 * readFile reads and writeHeader writes.
	 */
	float[] floatHdr;
	int[] intHdr;
	int[] logicalHdr;
	byte[] textHdr;


	/**
	 * Indices into floatHdr.
	 */
	static final int SAC_DELTA = 0;
	static final int SAC_DEPMIN = 1;	// Smallest value of time series
	static final int SAC_DEPMAX = 2;	// Largest value of time series
	static final int SAC_B = 5;
	static final int SAC_E = 6;			// End of event time, based on B in float sec (just did end time)
	static final int SAC_INTERNL1 = 9;	// Float file version number
	static final int SAC_RESP0 = 21;	// Station serial number
	static final int SAC_RESP1 = 22;	// Float channel number from SIO file
	static final int SAC_RESP2 = 23;	// From SIO file
	static final int SAC_RESP3 = 24;	// Natural frequency of channel
	static final int SAC_RESP4 = 25;	// Damping of channel
	static final int SAC_RESP5 = 26;	// Counts per given digitizer units of channels
	static final int SAC_RESP6 = 27;
	static final int SAC_RESP7 = 28;
	static final int SAC_RESP8 = 29;
	static final int SAC_RESP9 = 30;
	static final int SAC_STLA = 31;		// Station latitude (deg)
	static final int SAC_STLO = 32;		// Station longitude (deg)
	static final int SAC_STEL = 33;		// Station elevation 
	static final int SAC_DEPMEN = 56;	// Mean of this channel's data
	static final int SAC_CMPAZ = 57;	// Default up =0, CCW relatively negative
	static final int SAC_CMPINC = 58;	// Verticle being 0

	/**
	 * Indices into intHdr.
	 */
	static final int SAC_NZYEAR = 0;
	static final int SAC_NZJDAY = 1;
	static final int SAC_NZHOUR = 2;
	static final int SAC_NZMIN  = 3;
	static final int SAC_NZSEC  = 4;
	static final int SAC_NZMSEC = 5;
	static final int SAC_NVHDR  = 6;
	static final int SAC_NORID  = 7;
	static final int SAC_NEVID  = 8;
	static final int SAC_NPTS   = 9;	// # of points encoded in file total of # of channels times
										// # of samples.
	static final int SAC_IFTYPE = 15;	// Time series file, normal case of 1
	static final int SAC_IDEP   = 16;	// From SIO, unknown =5, Strain = 10. 
	static final int SAC_IZTYPE = 17;	// Reference time equivalence, IO normal zero time =9
	
	/**
	 * Indices into logicalHdr.
	 */
	static final int SAC_LEVEN  = 0;	// True(1) always ( like evenly spaced, ya ya )
	static final int SAC_LPSPOL = 1;	// True = (+ go right) , False (- go right)
	static final int SAC_LOVROK = 2;	// Overwrite TRUE=1
	static final int SAC_LCALDA = 3;	// Calc derivatives TRUE=1

	// Station name
	static final int SAC_KSTNM  = 0;	// MAX is 8
	
	// Event name
	static final int SAC_KEVNM  = 8;	// 16 chars long, also covers 16
	/**
	 * Text constants are byte offsets into textHdr, not field numbers; fields are 8 bytes wide,
	 * except the event name, which spans 16 bytes from SAC_KEVNM.
	 */
	static final int SAC_KEVNM2 = 16;   
	static final int SAC_KHOLE  = 24;   

	// Extra notes
	static final int SAC_KUSER0 = 136;  // Original file name
	static final int SAC_KUSER1 = 144;  // Channel type
	static final int SAC_KUSER2 = 152;  // Channel serial number

	static final int SAC_KCMPNM = 160;

	// Network
	static final int SAC_KNETWK = 168;  // Network code

	// Instrument Type
	static final int SAC_KINST  = 184;  // Instrument Type is put in here

	// For boolean unsets
	static final int SAC_ITIME  = 1;
	/**
	 * These are values stored into fields, not indices.
	 */
	static final int SAC_FALSE  = 0;
	static final int SAC_TRUE   = 1;
	static final int SAC_IUNKN  = 5;

	/**
	 * Used both as the int-header index and as the version value stored there, so readFile's
	 * version check compares intHdr[6] with 6.
	 */
	static final int SAC_HDRVER = 6;
	static final int SAC_IT9    = 9;
	static final int EPISENSOR  = 32;

	final int MAX_ARRAY    = 100000;
	final int RAMSAMPLES   = 800000;

	public SACChannelHolder(int sampleNum, int sps)
	{
		this();
		_sampleCount = sampleNum;
		_sps = sps;
		// DELTA is the sample interval: at 200 sps it is 0.005, and getSPS recovers 200 by
		// rounding 1/DELTA.
		setFloat1Field(SAC_DELTA, 1f/sps);
	}

	public SACChannelHolder()
	{
		floatHdr = new float[ 70 ];
		intHdr = new int[ 35 ];
		logicalHdr = new int[ 5 ];
		textHdr = new byte[ 192 ];

		// -12345 is the SAC marker for an undefined value.
		for( int i = 0; i < 70; i++ )
			setFloat1Field( i, -12345f );

		for( int i = 0; i < 35; i++ )
		{
			setIntField( i, -12345 );
		}

		for( int i = 0; i < 5; i++ )
			setLogicalField( i, SAC_FALSE ); // You MUST set these afterwards

		// Walks in 8-byte steps: at offset 8 the KEVNM case writes 16 bytes, and at offset 16
		// setTextField returns, so every byte gets "-12345" plus space padding.
		for( int i = 0; i < 192; i+=8 )
			setTextField( i, "-12345".getBytes() );

		setIntField( SAC_IFTYPE, SAC_TRUE );
		setIntField( SAC_IZTYPE, SAC_IT9 );
		setIntField( SAC_IDEP, SAC_IUNKN );
		setIntField( SAC_HDRVER, SAC_HDRVER );
		setIntField( SAC_NORID, 0 );
		setIntField( SAC_NEVID, 0 );

		setLogicalField( SAC_LEVEN, SAC_TRUE );
		setLogicalField( SAC_LOVROK, SAC_TRUE );
		setLogicalField( SAC_LCALDA, SAC_TRUE );
		// An empty array leaves the instrument field as 8 spaces.
		setTextField( SAC_KINST, "".getBytes() );
	}

	/**
	 * Returns true only when the version is 6, the file type is time series, the samples are
	 * evenly spaced, DEPMIN and DEPMAX exactly equal the extremes read, B is 0, and E equals
	 * (NPTS-1)/sps. A missing file, a short read or a NaN all yield false. Even on false, dataBuf
	 * may already be allocated and must be released with cleanupBeforeExit.
	 */
	public boolean readFile(String fullFileName)
	{
		DataInputStream in = null;

		// DataInputStream reads big-endian, matching the DataOutputStream used by writeHeader and
		// writeSamples.
		try
		{
			in = new DataInputStream( new FileInputStream( fullFileName ) );
		}
		catch( FileNotFoundException fnfe )
		{
			return false;
		}

		boolean ok = false;

		try
		{
			if( in != null )
			{
				// Float
				for( int i = 0; i < 70; i++ )
				{
					floatHdr[ i ] = in.readFloat();

					// Throwing jumps to the catch below, which leaves ok false.
					if( Float.isNaN(floatHdr[i] ) )
						throw new IOException( "NaN" );
				}

				// Int
				for( int i = 0; i < 35; i++ )
					intHdr[ i ] = in.readInt();

				// Logical
				for( int i = 0; i < 5; i++ )
					logicalHdr[ i ] = in.readInt();

				// Text
				for( int i = 0; i < 192; i++ )
					textHdr[ i ] = in.readByte();

				if( getIntField( SAC_HDRVER ) == SAC_HDRVER &&
					getIntField( SAC_IFTYPE ) == SAC_TRUE &&
					getLogicalField( SAC_LEVEN ) == SAC_TRUE )
				{
					int dataSize = getIntField( SAC_NPTS );
					float min = Float.MAX_VALUE;
					float max = -Float.MAX_VALUE; // good for floats
					float val;
					// A negative NPTS, such as the -12345 marker, gives a zero-size buffer, and
					// the loop below then reads nothing.
					dataBuf = new FileBasedTempDataArray( "samples", RAMSAMPLES, Math.max( dataSize, 0 ) );
					_cleanupNeeded = true;

					for( int i = 0; i < dataSize; i++ )
					{
						val = in.readFloat();

						if( Float.isNaN(val ) )
							throw new IOException( "NaN" );

						// set takes the value first and the index second; the float is cast to int
						// before it is stored.
						dataBuf.set( (int)val, i );

						if( val < min )
							min = val;

						if( val > max )
							max = val;
					}

					// Exact float equality: header extremes that differ by any rounding make the
					// file be rejected.
					if( getFloat1Field( SAC_DEPMIN ) == min && getFloat1Field( SAC_DEPMAX ) == max &&
						getFloat1Field( SAC_B ) == 0 )
					{
						int sps = Math.round( 1f / getFloat1Field( SAC_DELTA ) );
						float trcTime  = getFloat1Field( SAC_E );
						// Example: NPTS 1000 and DELTA 0.01 give sps 100 and sacTime 999/100 =
						// 9.99, which E must equal; loadData sets E with the same formula.
						float sacTime = (float)( dataSize - 1 ) / sps;
	
						if( trcTime == sacTime )
							ok = true;
					}
				}
			}
		}
		catch (IOException ioe){}

		// Runs after both success and failure; errors while closing are ignored.
		if( in != null )
		{
			try { in.close(); } catch (IOException e){}
			in = null;
		}

		return ok;
	}

	/**
	 * Calling this again after the first call does nothing.
	 */
	public void cleanupBeforeExit()
	{
		if( _cleanupNeeded == true )
		{
			if( dataBuf != null )
			{
				dataBuf.cleanup();
				dataBuf = null;
			}

			_cleanupNeeded = false;
		}
	}

	/**
	 * Only reports the missed call; the buffer is not released here.
	 */
	protected void finalize() throws Throwable
	{
		if( _cleanupNeeded == true )
		{
			System.err.println( "*** cleanupBeforeExit() method must be called when done with SACChannelHolder" );
			new Throwable().printStackTrace();
		}
	}

	// Utilities

	public void setTextField( int charField, byte[] text )
	{		
		// Default field width: text longer than the width is cut off, and shorter text is padded
		// with spaces (byte 32).
		int charLen = 8;
		
		if( charField == SAC_KEVNM )
			charLen = 16;
		
		// Second half of the event name is written through SAC_KEVNM
		if( charField == SAC_KEVNM2 )
			return;
		
		for( int i = 0; i < charLen; i++ )
		{
			byte b = 32; // Space for the default
	
			if( i < text.length )
				b = text[ i ];
			
			textHdr[ charField + i ] = b;
		}
	}

	/**
	 * Returns a copy of the raw bytes with padding included; charField is a byte offset such as
	 * SAC_KSTNM.
	 */
	public byte[] getTextField( int charField )
	{
		int charLen = 8;

		if( charField == SAC_KEVNM )
			charLen = 16;
		
		byte[] field = new byte[ charLen ];
		System.arraycopy( textHdr, charField, field, 0, charLen );
		return field;
	}

	public String getTextFieldString( int charField )
	{
		// Decodes with the platform default charset and trims the space padding, so "AB" stored as
		// "AB      " comes back as "AB".
		return new String( getTextField( charField ) ).trim();
	}

	public void setFloat1Field( int field, float value ){ floatHdr[ field ] = value; }
	public float getFloat1Field( int field ){ return floatHdr[ field ]; }

	public void setIntField( int field, int value ){ intHdr[ field ] = value; }
	public int getIntField( int field ){ return intHdr[ field ]; }

	public void setLogicalField( int field, int value ){ logicalHdr[ field ] = value; }
	public int getLogicalField( int field ){ return logicalHdr[ field ]; }

	// Misc

	public void setStationName( byte[] stationName ){ setTextField( SAC_KSTNM, stationName ); }
	public String getStationName(){ return getTextFieldString( SAC_KSTNM ); }

	/**
	 * Keeps only the last four decimal digits: 123456 is stored as 3456.
	 */
	public void setStationSN( int stationSN ){ setFloat1Field( SAC_RESP0, stationSN % 10000 ); }
	public int getStationSN(){ return (int)getFloat1Field( SAC_RESP0 ); }

	public void setNetworkCode( byte[] networkCode ){ setTextField( SAC_KNETWK, networkCode ); }
	public String getNetworkCode(){ return getTextFieldString( SAC_KNETWK ); }

	public void setLocationCode( byte[] locationCode ){ setTextField( SAC_KHOLE, locationCode ); }
	public String getLocationCode(){ return getTextFieldString( SAC_KHOLE ); }
	
	public void setInstrumentType( byte[] instType ){ setTextField( SAC_KINST, instType ); }
	public String getInstrumentType(){ return getTextFieldString( SAC_KINST ); }

	public void setChannelName( byte[] channelName ){ setTextField( SAC_KCMPNM, channelName ); }
	public String getChannelName(){ return getTextFieldString( SAC_KCMPNM ); }

	public void setChannelNumber( int channelNumber ){ setFloat1Field( SAC_RESP1, channelNumber ); }
	public int getChannelNumber(){ return (int)getFloat1Field( SAC_RESP1 ); }

	public void setChannelSN( int sn )
	{
		// The same value goes to both the float and the text field: 45678 becomes 15678 in RESP2
		// and "15678" in KUSER2.
		setFloat1Field( SAC_RESP2, sn % 30000 );
		setTextField( SAC_KUSER2, ( "" + (sn % 30000) ).getBytes() );
	}

	public int getChannelSN(){ return (int)getFloat1Field( SAC_RESP2 ); } // sn from sio file

	public void setLongitude( float longitude ){ setFloat1Field( SAC_STLO, longitude ); }
	public float getLongitude(){ return getFloat1Field( SAC_STLO ); }

	public void setLatitude( float latitude ){ setFloat1Field( SAC_STLA, latitude ); }
	public float getLatitude(){ return getFloat1Field( SAC_STLA ); }

	public void setDepth( float depth ){ setFloat1Field( SAC_STEL, depth ); }
	public float getDepth(){ return getFloat1Field( SAC_STEL ); }

	public void setIncident( float incident ){ setFloat1Field( SAC_CMPINC, incident ); }
	public float getIncident(){ return getFloat1Field( SAC_CMPINC ); }

	public void setAzimuth( float azimuth ){ setFloat1Field( SAC_CMPAZ, azimuth ); }
	public float getAzimuth(){ return getFloat1Field( SAC_CMPAZ ); }

	public void setChannelNaturalFreq( float naturalFreq ){ setFloat1Field( SAC_RESP3, naturalFreq ); }
	public float getChannelNaturalFreq(){ return getFloat1Field( SAC_RESP3 ); }

	public void setChannelDamping( float damp ){ setFloat1Field( SAC_RESP4, damp ); }
	public float getChannelDamping(){ return getFloat1Field( SAC_RESP4 ); }
	
	public void setChannelBitWt( double bitWeight ){ setFloat1Field( SAC_RESP5, (float)bitWeight ); }
	public float getChannelBitWt(){ return getFloat1Field( SAC_RESP5 ); }

	public void setOrigFileName( byte[] origFileName ){ setTextField( SAC_KUSER0, origFileName ); }
	public String getOrigFileName(){ return getTextFieldString( SAC_KUSER0 ); }

	/**
	 * Changes the caller's array: from the first '[' on, every byte becomes a space, so "ABC[x]"
	 * is stored as "ABC   " and read back as "ABC". A name starting with "EpiSensor" is replaced
	 * by the 8-byte "EpiSensr" so it fits the field.
	 */
	public void setChannelType( byte[] chTypeName )
	{
		for( int i = 0;i < chTypeName.length; i++ )
		{
			if( chTypeName[ i ] == '[' )
			{
				for( int j = i; j < chTypeName.length; j++ )
					chTypeName[ j ] = 32; // 32 = space
			}
		}

		if( (new String( chTypeName )).startsWith( "EpiSensor" ) )
			chTypeName = "EpiSensr".getBytes();

		setTextField( SAC_KUSER1, chTypeName );
	}

	public String getChannelType()
	{
		return getTextFieldString( SAC_KUSER1 );
	}

	public void setLeftHandRule( int RHorLH )
	{
		int ruleVal = SAC_TRUE;

		// Only a space character selects SAC_FALSE; any other code, including 'L', gives SAC_TRUE.
		switch( RHorLH )
		{
			case ' ': ruleVal = SAC_FALSE; break; // Its left
			default: ruleVal = SAC_TRUE; // Its Right
		}

		setLogicalField( SAC_LPSPOL, ruleVal );
	}

	public int getLeftHandRule()
	{
		return getLogicalField( SAC_LPSPOL );
	}

	public void setTime( int secs, short ms )
	{
		// GMT keeps the fields from shifting with the local zone, and the long cast keeps
		// secs*1000 from overflowing int.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTime( new Date( (long)secs * 1000 + ms ) );

		setIntField( SAC_NZYEAR, c.get( Calendar.YEAR ) );
		setIntField( SAC_NZJDAY, c.get( Calendar.DAY_OF_YEAR ) );
		setIntField( SAC_NZHOUR, c.get( Calendar.HOUR_OF_DAY ) );
		setIntField( SAC_NZMIN, c.get( Calendar.MINUTE ) );
		setIntField( SAC_NZSEC, c.get( Calendar.SECOND ) );
		// ms is stored as passed, so the fields agree with the instant only for ms 0 to 999; for
		// example, secs 0 and ms 500 give 1970, day 1, 00:00:00 and 500.
		setIntField( SAC_NZMSEC, ms );
	}

	public long getTime()
	{
		// getInstance starts from the current time, and the fields set below replace its date and
		// time parts before the epoch milliseconds are read.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

		c.set( Calendar.YEAR, getIntField( SAC_NZYEAR ) );
		c.set( Calendar.DAY_OF_YEAR, getIntField( SAC_NZJDAY ) );  	
		c.set( Calendar.HOUR_OF_DAY, getIntField( SAC_NZHOUR ) );
		c.set( Calendar.MINUTE, getIntField( SAC_NZMIN) );
		c.set( Calendar.SECOND, getIntField( SAC_NZSEC ) );
		c.set( Calendar.MILLISECOND, getIntField( SAC_NZMSEC ) );
		
		return c.getTime().getTime();
	}

	// data stuff
	public void loadData( FileBasedTempDataArray samples )
	{
	  // Needs the two-argument constructor, because NPTS and E come from _sampleCount and _sps;
	  // for example, 1000 samples at 100 sps give E = 9.99, which matches readFile's check.
	  dataBuf = samples;
	  setIntField( SAC_NPTS, _sampleCount );
	  setFloat1Field( SAC_B, 0f );
	  setFloat1Field( SAC_E, (float)( _sampleCount - 1 ) / _sps );  // Set end time of averaged data
	  setFloat1Field( SAC_INTERNL1, 2 );
	  // Must calculate max and min and mean of an averaged data file here

	  double min = Double.MAX_VALUE;
	  double max = -Double.MAX_VALUE;
	  double sum = 0;

	  // One pass over the samples gives the extremes and the sum; the mean is the sum divided by
	  // _sampleCount.
	  for(int i = 0; i < _sampleCount; i++ )
	  {
		double val = dataBuf.get( i );
		if( val < min )
			min = val;

		if( val > max )
			max = val;

		sum += val;
	  }

	  setFloat1Field(SAC_DEPMIN, (float)min );
	  setFloat1Field(SAC_DEPMAX, (float)max );
	  setFloat1Field(SAC_DEPMEN, (float)( sum / _sampleCount ) );
	}

	public int getScanCount()
	{
		return getIntField( SAC_NPTS );
	}

	public int getSPS()
	{
		// Example: a DELTA of 0.004 gives 250.
		return Math.round( 1f / getFloat1Field( SAC_DELTA ) );
	}

	public int getSample( int index )
	{
		return dataBuf.get( index );
	}

	/**
	 * Builds a name from the GMT time of secs (year, then day of year or month and day, then hour,
	 * minute and second), then nummer, the network text, and either the location text or "ch" with
	 * the channel, then a suffix; spaces become underscores. With use2byteChannelNum false, the
	 * suffix holds ch-1 padded to two digits: ch 3 gives ".s02" and ch 12 gives ".s11".
	 */
	public static String makeFileName( int secs, int nummer, byte[] net, int ch, byte[] loc,
	  boolean useJulianDay, boolean use2byteChannelNum )
	{
	  Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	  c.setTime( new Date( (long)secs * 1000 ));

	  String fileName = Misc.itoa(c.get( Calendar.YEAR ), 4 );

	  if( useJulianDay == true )
		fileName += Misc.itoa( c.get( Calendar.DAY_OF_YEAR ), 3 );
	  else
		fileName += Misc.itoa( c.get( Calendar.MONTH ) + 1, 2 ) +
					Misc.itoa( c.get( Calendar.DAY_OF_MONTH ), 2 );

	  fileName += Misc.itoa( c.get( Calendar.HOUR_OF_DAY ), 2 )
					  + Misc.itoa( c.get( Calendar.MINUTE ), 2 )
					  + Misc.itoa( c.get( Calendar.SECOND ), 2 ) + ".";

	  fileName += Misc.itoa( nummer, 4 ) + "." + new String( net ) + ".";

	  if( loc.length == 0 )
		  fileName += "ch" + Misc.itoa( ch, 2 );
	  else
		  fileName += new String( loc );

	  if( use2byteChannelNum == true )
		fileName += ".sac";
	  else
	  {
		fileName += ".s";
		if( (ch - 1) < 10 )
		  fileName += "0";

		fileName += ( ch - 1 );
	  }

	  return strReplace( fileName, " ", "_" );
	}

	// Replaces the first occurrence of pattern, searching again from the start, until none is left
	static String strReplace(String str, String pattern, String replace)
	{
	  int pos = 0;
	  int patternLength = pattern.length();

	  // Example: "a b c" becomes "a_b_c" after two replacements, and the third search returns -1,
	  // which ends the loop.
	  while( pos >= 0 )
	  {
		pos = str.indexOf(pattern);
		if( pos >= 0 )
		  str = str.substring(0, pos) + replace + str.substring(pos + patternLength);
	  }

	  return str;
	}

	/**
	 * Writes the fields in the same order and widths that readFile reads, 632 bytes big-endian;
	 * call it before writeSamples.
	 */
	public void writeHeader( DataOutputStream out ) throws IOException
	{
		// Float
		for( int i = 0; i < 70; i++ )
			out.writeFloat( floatHdr[ i ] );

		// Int
		for( int i = 0; i < 35; i++ )
			out.writeInt( intHdr[ i ] );

		// Logical
		for( int i = 0; i < 5; i++ )
			out.writeInt( logicalHdr[ i ] );

		// Text
		for( int i = 0; i < 192; i++ )
			out.writeByte( textHdr[ i ] );
	}

	/**
	 * Samples go out as 4-byte floats converted from the int values held in dataBuf.
	 */
	public void writeSamples( DataOutputStream out ) throws IOException
	{
		// Writes the header's point count, SAC_NPTS, which loadData and readFile set.
		for( int i = 0; i < getScanCount(); i++ )
			out.writeFloat( dataBuf.get( i ) );
	}

}
