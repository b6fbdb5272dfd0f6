/*
 * Wraps a data-type packet and decodes its payload header fields and 32-bit samples straight from
 * the packet's byte buffer, following the layout table at the end. Sample rate, channel index and
 * seconds are decoded once at construction and cached, so their setters change only the cached
 * value. The other getters read the buffer on every call, and the sample-count and nanosecond
 * setters write into it. Samples are decoded on first request and then cached. Two static values
 * are shared by all instances: the lowest channel index seen and the mask applied to decoded
 * samples.
 */
package kmi.rock;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;

public class RockDPktType_Data
{
	public static final int ChannelIndex  =  4;
	public static final int SPSIndex      =  6;
	public static final int FlagsIndex    =  8;
	public static final int SampleCountIndex  = 10;
	public static final int TrigOffsMSIndex   = 12;
	public static final int TimeSecIndex      = 14;
	public static final int TimeNanoSecIndex  = 18;
	public static final int TimeHResIndex     = 22;
	public static final int TimeQualIndex     = 26;
	public static final int TimeSrcIndex      = 27;
	public static final int SamplesIndex      = 28;
	/**
	 * Smallest channel index of any instance constructed so far; setChannelIndex does not update
	 * it.
	 */
	private static int _lowestChIndex = Integer.MAX_VALUE;

	private RockDSPPacket _dspPkt = null;
	private byte[] _pktBuf = null;
	private int[] _samples = null;
	private int _sps = 0;
	private int _chIndex = 0;
	private int _timeSec = 0;
	private static boolean _debug = false;
	private static int _dataMask = 0xFFFFFFFF;

	public final static int FlagPartial = 0x8000;
	public final static int FlagFirst   = 0x4000;
	public final static int FlagLast    = 0x2000;

	public RockDPktType_Data( RockDSPPacket packet )
	{
		_dspPkt = packet;
		_pktBuf = _dspPkt.getBuf();
		_sps = ByteUtil.toInt2Swapped( _pktBuf, SPSIndex );

		// Adds the board number from the who byte times 4 to the raw channel, so board 2, channel
		// 1 gives 9.
		_chIndex = _dspPkt.getBFBoard() * 4 + ByteUtil.toInt2Swapped( _pktBuf, ChannelIndex );

		_timeSec  = ByteUtil.swapInt( ByteUtil.toInt4( _pktBuf, TimeSecIndex ) ); // time seconds
		if( getChannelIndex() < _lowestChIndex )
			_lowestChIndex = getChannelIndex();
	}

	public static void setDebug( boolean to )
	{
		_debug = to;
	}

	public static void setENOBS( int ENOBS )	// data bits
	{
		/**
		 * ENOBS
		 * 	0x00800000	8388608,      00 80 00 00
		 * 0x00400000	4194304,	  00 40 00 00
		 *  0x00200000  2097152,      00 20 00 00
		 *  0x00100000	1048576       00 10 00 00
		 */
		_dataMask = 0xFF000000;
		// Keeps the top byte and sets ENOBS bits counting down from 0x00800000; ENOBS 2 gives
		// 0xFFC00000, and ENOBS 0 leaves 0xFF000000.
		int bit = 0x00800000;
		for( int i=0; i<ENOBS; i++ )
		{
			_dataMask |= bit;
			bit >>= 1;
		}
	}

	public int getChannelIndex()
	{
		return _chIndex;
	}
	public void setChannelIndex( int idx )
	{
		_chIndex = idx;
	}

	public int getSPS()
	{
		return _sps;
	}
	public void setSPS( int sps )
	{
		_sps = sps;
	}

	public int getFlags()
	{
		return ByteUtil.toInt2Swapped( _pktBuf, FlagsIndex );
	}

	public int getSampleCount()
	{
		return ByteUtil.toInt2Swapped( _pktBuf, SampleCountIndex );
	}
	public void setSampleCount( int count )
	{
		ByteUtil.stuff2ByteInt( 
			ByteUtil.swap2ByteUnsignedInt( count ), _pktBuf, RockDPktType_Data.SampleCountIndex );
	}

	public int getTriggerOffsMS()
	{
		return ByteUtil.toInt2Swapped( _pktBuf, TrigOffsMSIndex );
	}

	public int getTimeSec()
	{
		return _timeSec;
	}
	public void setTimeSec( int sec )
	{
		_timeSec = sec;
	}

	public int getTimeNanoSec()
	{
		return ByteUtil.swapInt( ByteUtil.toInt4( _pktBuf, RockDPktType_Data.TimeNanoSecIndex) );
	}
	public void setTimeNanoSec( int nsec )
	{
		ByteUtil.stuffInt( ByteUtil.swapInt( nsec ), _pktBuf, RockDPktType_Data.TimeNanoSecIndex );
	}

	public int getTimeHResCounter()
	{
		return ByteUtil.toInt2Swapped( _pktBuf, TimeHResIndex );
	}

	public int getTimeQual()
	{
		// Returns a single signed byte, so stored values above 127 come back negative.
		return _pktBuf[TimeQualIndex];
	}

	public int getTimeSrc()
	{
		return _pktBuf[TimeSrcIndex];
	}

	public int[] getSamples()
	{
		// The result is cached, so buffer changes made later by setSamples or an append are not
		// seen through this instance.
		if( _samples == null )
		{
			int sampleCount = getSampleCount();
			// Clamps to the samples actually present; a length of 60 holds (60 - 28) / 4 = 8
			// samples, so a declared count of 10 yields 8, and a length below 28 yields none.
			int available = ( _dspPkt.getLength() - SamplesIndex ) / 4;
			if( available < 0 )
				available = 0;
			if( sampleCount > available )
				sampleCount = available;
			_samples = new int[sampleCount];
			for( int i=0, idx=SamplesIndex; i < sampleCount; i++, idx+=4 )
			{
				// Each raw value goes through Misc.sampleClip with 0x007FFFFF and is then ANDed
				// with the static mask set by setENOBS.
				_samples[i] = ( Misc.sampleClip( ByteUtil.toInt4( _pktBuf, idx ), 0x007FFFFF ) & _dataMask );
			}
		}
		return _samples;
	}

	public void setSamples( int[] samples )
	{
		// Writes as many values as the header count, so samples must be at least that long; values
		// are stored as given, without the clip or mask applied on read.
		int sampleCount = getSampleCount();
		for( int i=0, idx=SamplesIndex; i < sampleCount; i++, idx+=4 )
			ByteUtil.stuffInt( samples[i], _pktBuf, idx );
	}

	public static int getLowestChIndex()
	{
		return _lowestChIndex;
	}

	public int getWho()
	{
		return _pktBuf[RockDSPPacket.WhoIndex];
	}

	public byte[] getBuf()
	{
		return _pktBuf;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer( 128 );
		sb.append( "#RockDPktType_Data|Ch=" );
		sb.append( getChannelIndex() );
		sb.append( "|SPS=" );
		sb.append( getSPS() );
		sb.append( "|Flags=" );
		sb.append( getFlags() );
		sb.append( "|SampleCount=" );
		sb.append( getSampleCount() );
		sb.append( "|TimeSec=" );
		sb.append( getTimeSec() );
		sb.append( "|#/RockDPktType_Data" );
		return sb.toString();
	}

	/**
 Byte   Size   Name             desc
 -----  ------ ---------------- -------------------------------------------------
 4      2      ch               channel index (board * 4 added on read)
 6      2      sps              samples per second
 8      2      flags            Bitfield; 0x8000 partial, 0x4000 first partial, 0x2000 last partial
 10     2      sample count     number of 32b sample frames
 12     2      trig offs (ms)   Trigger time offset
 14     4      time_sec         seconds
 18     4      time_nanosec     nanoseconds from beginning of second
 22     2      time_hr_counter  high-res counter
 26     1      time_quality     time quality
 27     1      time_src         time source
 28     4*n    samples          data samples, clipped to 24 bits on read
		*/

}
