/*
 * Checks RockDSPPacket framing and PartialPktCombiner. data() builds raw data packets, and the
 * tests pass them through stream writes and reads, RockDPktType_Data decoding and joins of
 * partials. The combiner keeps state per board between calls, so the joins use boards 0, 1 and 3
 * to stay apart.
 */
package kmi.rock;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * DSP packets: command packets through a stream, data packets read, partial packets joined.
 */
public class RockDSPPacketTest
{
	static final int P = RockDPktType_Data.FlagPartial, F = RockDPktType_Data.FlagFirst,
		L = RockDPktType_Data.FlagLast;

	/** A data packet from board who, channel 1 at 100 sps: little-endian header, big-endian samples. */
	static RockDSPPacket data( int who, int flags, int sec, int... samples ) throws Exception
	{
		ByteBuffer b = ByteBuffer.allocate( 24 + 4 * samples.length ).order( ByteOrder.LITTLE_ENDIAN );
		// Writes 18 header bytes (channel, rate, flags, count, a zero short, seconds,
		// nanoseconds); bytes 18 to 23 stay zero.
		b.putShort( (short)1 ).putShort( (short)100 ).putShort( (short)flags )
			.putShort( (short)samples.length ).putShort( (short)0 ).putInt( sec ).putInt( 500 );
		b.order( ByteOrder.BIG_ENDIAN ).position( 24 );
		for( int s : samples ) b.putInt( s );
		// A full RockDSPPacket adds its own 4-byte header, so a data packet is 28 + 4 × samples
		// bytes long.
		return new RockDSPPacket( RockDSPPacket.PktData, who, b.array(), b.capacity() );
	}

	@Test public void commandPacketGoesThroughAStream() throws Exception
	{
		RockDSPPacket cmd = new RockDSPPacket( "sp1,1", 2 );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cmd.write( out );
		byte[] wire = out.toByteArray();
		// The 10 is the length, low byte first: 4 header bytes, then 5 command characters and a
		// nul.
		assertArrayEquals( new byte[] { 10, 0, 2, RockDSPPacket.PktCmd, 's', 'p', '1', ',', '1', 0 }, wire );
		RockDSPPacket in = new RockDSPPacket( new ByteArrayInputStream( wire ) );
		assertEquals( 10, in.getLength() );
		assertEquals( 2, in.getWho() );
		assertEquals( "sp1,1", in.getCmd() );

		// available() of 0 shows all 10 bytes were read before the type was rejected.
		wire[3] = 9;	// bad type: the packet is consumed, then refused
		ByteArrayInputStream is = new ByteArrayInputStream( wire );
		try { new RockDSPPacket( is ); fail(); } catch( RockDSPPacketException e ) {}
		assertEquals( 0, is.available() );
		// The length field says 3, less than the four header bytes already read.
		try { new RockDSPPacket( new ByteArrayInputStream( new byte[] { 3, 0, 0, 1 } ) ); fail(); }
		catch( RockDSPPacketException e ) {}
		try { new RockDSPPacket( RockDSPPacket.PktCmd, 0, RockDSPPacket.MaxLength - 3 ); fail(); }
		catch( RockDSPPacketException e ) {}
	}

	@Test public void dataPacketSamples() throws Exception
	{
		RockDPktType_Data d = new RockDPktType_Data( data( 2, 0, 77, 5, -5, 0x01000000, -0x01000000 ) );
		assertEquals( 9, d.getChannelIndex() );		// board 2, channel 1
		assertEquals( 100, d.getSPS() );
		assertEquals( 4, d.getSampleCount() );
		assertEquals( 77, d.getTimeSec() );
		assertEquals( 500, d.getTimeNanoSec() );
		// 0x01000000 is beyond the 24-bit maximum 0x7FFFFF, so it becomes ±0x7FFFFF.
		assertArrayEquals( new int[] { 5, -5, 0x7FFFFF, -0x7FFFFF }, d.getSamples() );	// clipped to 24 bits
	}

	@Test public void partialsJoinIntoWholePackets() throws Exception
	{
		RockDSPPacket whole = data( 0, 0, 1, 1 );
		// A packet without the partial flag comes back as the very same object.
		assertSame( whole, PartialPktCombiner.addDataPacket( whole ) );
		assertNull( PartialPktCombiner.addDataPacket( data( 0, P | F, 1, 1, 2 ) ) );
		assertNull( PartialPktCombiner.addDataPacket( data( 0, P, 1, 3, 4 ) ) );
		RockDSPPacket joined = PartialPktCombiner.addDataPacket( data( 0, P | L, 1, 5 ) );
		RockDPktType_Data d = new RockDPktType_Data( joined );
		assertArrayEquals( new int[] { 1, 2, 3, 4, 5 }, d.getSamples() );
		ByteArrayOutputStream out = new ByteArrayOutputStream();	// the joined packet's header tells its length
		joined.write( out );
		// 28 header bytes plus 5 × 4 sample bytes give 48.
		assertEquals( 48, new RockDSPPacket( new ByteArrayInputStream( out.toByteArray() ) ).getLength() );

		// without a first, or with another second, nothing comes out
		assertNull( PartialPktCombiner.addDataPacket( data( 1, P | L, 1, 5 ) ) );
		assertNull( PartialPktCombiner.addDataPacket( data( 1, P | F, 1, 1 ) ) );
		assertNull( PartialPktCombiner.addDataPacket( data( 1, P | L, 2, 2 ) ) );
		assertNull( PartialPktCombiner.addDataPacket( data( 1, P | L, 1, 2 ) ) );
		// a new first drops the leftovers
		assertNull( PartialPktCombiner.addDataPacket( data( 1, P | F, 3, 7 ) ) );
		assertNull( PartialPktCombiner.addDataPacket( data( 1, P | F, 3, 8 ) ) );
		d = new RockDPktType_Data( PartialPktCombiner.addDataPacket( data( 1, P | L, 3, 9 ) ) );
		// The second first at second 3 drops the 7, so only 8 and 9 are joined.
		assertArrayEquals( new int[] { 8, 9 }, d.getSamples() );
	}

	@Test public void joinsFillUpToMaxLength() throws Exception
	{
		// 28 header bytes and 8184 samples make 32764 bytes, the most whole samples that fit
		assertNull( PartialPktCombiner.addDataPacket( data( 3, P | F, 1, new int[8000] ) ) );
		RockDSPPacket pkt = PartialPktCombiner.addDataPacket( data( 3, P | L, 1, new int[184] ) );
		assertEquals( 32764, pkt.getLength() );
		assertEquals( 8184, new RockDPktType_Data( pkt ).getSamples().length );
		assertNull( PartialPktCombiner.addDataPacket( data( 3, P | F, 1, new int[8000] ) ) );
		// 8185 samples would make 32768 bytes, so the join gives nothing.
		assertNull( PartialPktCombiner.addDataPacket( data( 3, P | L, 1, new int[185] ) ) );
	}
}
