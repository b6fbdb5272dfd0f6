/*
 * Holds one framed device packet in a fixed buffer of MaxLength bytes. The frame starts with a
 * two-byte total length that counts the four header bytes, then a who byte and a type byte, with
 * the payload from DataIndex. A packet is built from a payload, an empty sized payload or a
 * zero-terminated command string, or read from a stream, and append keeps the length field in step
 * with _length. getBuf hands out the live buffer, which payload wrappers read and write directly,
 * and only the first _length bytes are meaningful.
 */
package kmi.rock;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;

public class RockDSPPacket
{
	public static final byte PktMsg		= 1;	// notification of significant event
	public static final byte PktData	= 2;	// digitizer data packet
	public static final byte PktSOH		= 3;
	public static final byte PktAck		= 4;
	public static final byte PktCmd		= 5;	// DSP command string
	public static final byte PktConsole	= 6;	// Direct link
	public static final byte PktStatus	= 7;
	public static final byte PktLLData	= 8;

	public static final int MinLength		= 4;

	public static final int MaxCmdLength	= 0x0800;
	public static final int MaxLength		= 0x7FFF;

	public static final int MinType = 1;
	/**
	 * fill accepts type codes only in the range 1 to 8.
	 */
	public static final int MaxType = PktLLData;

	public static final int LengthIndex		= 0;
	public static final int WhoIndex		= 2;
	public static final int TypeCodeIndex	= 3;
	public static final int DataIndex		= 4;

	private int _length = 0;
	/**
	 * Each instance allocates the full maximum, so fill and append never resize the buffer.
	 */
	private byte[] _pktBuf = new byte[MaxLength];

	public RockDSPPacket()
	{
	}

	public RockDSPPacket( byte type, int who, byte[] buf, int len )
		throws RockDSPPacketException
	{
		fill( type, who, buf, len );
	}

	public RockDSPPacket( byte type, int who, int maxLen )
		throws RockDSPPacketException
	{
		_length = 0;
		if( maxLen > MaxLength-4 )
			throw new RockDSPPacketException( "Max data length exceeded." );


		// Payload bytes stay zero from the fresh buffer, and only the header is written.
		_length = maxLen+4;

		ByteUtil.stuff2ByteInt( ByteUtil.swap2ByteUnsignedInt( _length ), _pktBuf, LengthIndex );
		ByteUtil.stuff1ByteInt( (byte)who, _pktBuf, WhoIndex );
		ByteUtil.stuff1ByteInt( type, _pktBuf, TypeCodeIndex );
	}

	public RockDSPPacket( String command, int who )
		throws RockDSPPacketException
	{
		byte[] cmdBytes = command.getBytes();
		_length = 0;
		// The terminating zero counts against the limit, so a command may be at most 2047 bytes;
		// "ABC" gives a length of 4 + 3 + 1 = 8, encoded with the platform default charset.
		if( cmdBytes.length+1 > MaxCmdLength )
			throw new RockDSPPacketException( 
				"Max cmd length exceeded; "+MaxCmdLength );

		// copy command string to rock data packet 
		_length = 4 + cmdBytes.length + 1;
		ByteUtil.stuff2ByteInt( ByteUtil.swap2ByteUnsignedInt( _length ), _pktBuf, LengthIndex );
		ByteUtil.stuff1ByteInt( (byte)who, _pktBuf, WhoIndex );
		ByteUtil.stuff1ByteInt( PktCmd, _pktBuf, TypeCodeIndex );
		for( int i=0; i<cmdBytes.length; i++ )
			_pktBuf[DataIndex+i] = cmdBytes[i];
		_pktBuf[DataIndex+cmdBytes.length] = 0;
	}


	public RockDSPPacket( InputStream is )
		throws RockDSPPacketException, IOException
	{
		fill( is );
	}

	public RockDSPPacket duplicate()
	{
		RockDSPPacket newPkt = new RockDSPPacket();
		newPkt._length = _length;
		// Copies only the used bytes into the new instance's own buffer, so changes to the copy
		// leave this one untouched.
		System.arraycopy( _pktBuf, 0, newPkt._pktBuf, 0, _length );
		return newPkt;
	}	

	public void append( byte[] buf, int start, int len ) 
		throws RockDSPPacketException
	{
		// The check is written as start > buf.length - len so that start + len cannot overflow.
		if( start < 0 || len < 0 || start > buf.length - len )
			throw new RockDSPPacketException( "Append source range out of bounds." );
		int newLen = _length + len;
		if( newLen > MaxLength )
			throw new RockDSPPacketException( "Append would exceed max data length." );
		System.arraycopy( buf, start, _pktBuf, _length, len );
		_length = newLen;
		// The header length follows every append; a 68-byte packet given 40 bytes becomes 108.
		ByteUtil.stuff2ByteInt( ByteUtil.swap2ByteUnsignedInt( _length ), _pktBuf, LengthIndex );
	}

	public void fill( byte type, int who, byte[] buf, int len )
		throws RockDSPPacketException
	{
		_length = 0;
		// The payload limit is MaxLength minus the four header bytes, which is 32763.
		if( len > MaxLength-4 )
			throw new RockDSPPacketException( "Max data length exceeded." );


		_length = len+4;

		ByteUtil.stuff2ByteInt( ByteUtil.swap2ByteUnsignedInt( _length ), _pktBuf, LengthIndex );
		ByteUtil.stuff1ByteInt( (byte)who, _pktBuf, WhoIndex );
		ByteUtil.stuff1ByteInt( type, _pktBuf, TypeCodeIndex );
		System.arraycopy( buf, 0, _pktBuf, DataIndex, len );
	}


	public void write( OutputStream os )
		throws IOException
	{
		// Writes from offset 0, header included, so the output is one complete frame.
		os.write( _pktBuf, LengthIndex, getLength() );
	}

	public void write( DataOutput os )
		throws IOException
	{
		os.write( _pktBuf, LengthIndex, getLength() );
	}

	public void fill( InputStream is )
		throws RockDSPPacketException, IOException
	{
		// Length is reset first, so a failed header read or length check leaves the packet empty.
		_length = 0;

		Misc.readFully( is, _pktBuf, LengthIndex, MinLength );
		int length = ByteUtil.toInt2( _pktBuf, LengthIndex );
		length= ByteUtil.swap2ByteUnsignedInt( length );

		// The length counts the header, so any value under 4 cannot frame a packet.
		if( length < MinLength ||
			length > MaxLength )
			throw new RockDSPPacketException( "Invalid length value "+length+
				", type "+_pktBuf[TypeCodeIndex] );

		_length = length;

		byte type = _pktBuf[TypeCodeIndex];
		// A bad type still has its remaining length - 4 bytes read off the stream before the
		// throw, which leaves the stream at the next packet; _length keeps the value read.
		if( type < MinType || type > MaxType )
		{
			// consume the rest of the packet before reporting the bad type
			Misc.readFully( is, _pktBuf, DataIndex, length - MinLength );
			throw new RockDSPPacketException( "Invalid type value, "+type );
		}
		Misc.readFully( is, _pktBuf, DataIndex, length - MinLength );
	}


	public int getLength()
	{
		return _length;
	}

	public int getDataLen()
	{
		return _length-MinLength;
	}

	public int getWho()
	{
		return _pktBuf[WhoIndex];
	}
	public void setWho( int who )
	{
		ByteUtil.stuff1ByteInt( (byte)who, _pktBuf, WhoIndex );
	}

	public int getTypeCode()
	{
		return _pktBuf[TypeCodeIndex];
	}

	public byte[] getBuf()
	{
		return _pktBuf;
	}

	// the board number is carried in the who byte
	public int getBFBoard()
	{
		return _pktBuf[WhoIndex];
	}
	public void setBFBoard( int bf )
	{
		ByteUtil.stuff1ByteInt( (byte)bf, _pktBuf, WhoIndex );
	}

	// command text without the trailing null byte
	public String getCmd()
	{
		// Subtracts 4 header bytes plus 1 terminator, so a packet shorter than 5 bytes makes the
		// String constructor throw.
		return new String( _pktBuf, DataIndex, _length-5);
	}

	
	public String toString()
	{
		StringBuffer sb = new StringBuffer(64);
		sb.append( "#RockDSPPacket|Length=" );
		sb.append( getLength() );
		sb.append( "|Who=" );
		sb.append( getWho() );
		sb.append( "|TypeCode=" );
		sb.append( getTypeCode() );
		sb.append( "|#/RockDSPPacket" );
		return sb.toString();
	}

	public void dump()
	{
		System.out.println( "RockDSPPacket hex dump:" );
		int length = getLength();
		int lineLen = 0;

		for( int i=0; i<length; i++ )
		{
			// Prints each byte as two hex digits, sixteen to a line.
			System.out.print( "["+Misc.toHex( _pktBuf[i], 2 )+"] " );
			lineLen++;
			if( lineLen == 16 )
			{
				lineLen = 0;
				System.out.println( "" );
			}
		}
		System.out.println( "" );
	}
}
