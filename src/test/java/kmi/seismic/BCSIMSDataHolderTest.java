/*
 * Writes a two-channel BCSIMS file to a temporary folder and reads it back as little-endian bytes,
 * checking header offsets, the per-channel block layout, the file name built from site and start
 * time, and zero padding of the shorter channel. A second test writes one channel to memory and
 * checks the smallest size and that an unset comment and channel code stay zero. Each holder is
 * cleaned up with cleanupBeforeExit once written.
 */
package kmi.seismic;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.FileBasedTempDataArray;

/**
 * BCSIMS files: a little-endian header, then one block a channel, shorter channels padded.
 */
public class BCSIMSDataHolderTest
{
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();

	@Test public void writesHeaderAndSamples() throws Exception
	{
		BCSIMSDataHolder h = new BCSIMSDataHolder( 2 );
		FileBasedTempDataArray a = new FileBasedTempDataArray( "a", 100, 3 );
		FileBasedTempDataArray b = new FileBasedTempDataArray( "b", 100, 2 );
		// set takes the value first and the index second, so channel 0 holds -1, 0, 1 and channel
		// 1 holds 0, 10.
		for( int i = 0; i < 3; i++ ) a.set( i - 1, i );
		for( int i = 0; i < 2; i++ ) b.set( 10 * i, i );
		h.setSampleData( 0, 200, a, 3 );
		h.setSampleData( 1, 200, b, 2 );
		for( int c = 0; c < 2; c++ )
		{
			h.setChannelCode( c, 1, c + 1, "CH" + c );
			h.setFSV( c, 2.5 );
			h.setFSADC( c, 8388608 );
			h.setSensitivity( c, 1.25 );
			h.setChType( c, 7 );
		}
		h.setStationID( "ST01" );
		h.setSiteID( "North Gate" );
		h.setComment( "test" );
		h.setStartTime( 1000000000250L );
		// The site ID loses its space, and 1000000000250 ms renders as 2001-09-09 01:46:40.250.
		assertEquals( "NorthGate_2001-09-09_01-46-40-250.vif", h.makeFileName() );
		File f = _tmp.newFile( h.makeFileName() );
		DataOutputStream out = new DataOutputStream( new FileOutputStream( f ) );
		h.write( out );
		out.close();
		h.cleanupBeforeExit();

		ByteBuffer bb = ByteBuffer.wrap( Files.readAllBytes( f.toPath() ) ).order( ByteOrder.LITTLE_ENDIAN );
		int[] time = { 1, 2001, 9, 9, 1, 46, 40, 250 };	// version, then the GMT start
		for( int i = 0; i < time.length; i++ ) assertEquals( time[i], bb.getInt() );
		// The same instant in nanoseconds (1000000000250 ms times 1000000), then 0.005 s for one
		// sample at 200 sps, then the channel count and the longest sample count.
		assertEquals( 1000000000250000000L, bb.getLong() );
		assertEquals( 0.005, bb.getDouble(), 0 );
		assertEquals( 2, bb.getInt() );
		assertEquals( 3, bb.getInt() );
		// The station ID sits at byte 56, followed by a zero byte; the comment starts at 184.
		assertEquals( "ST01", new String( bb.array(), 56, 4 ) );
		assertEquals( 0, bb.get( 60 ) );
		assertEquals( "test", new String( bb.array(), 184, 4 ) );
		// Channel blocks start at 1208, each with 1188 header bytes and then 4-byte samples, so
		// with 3 samples the stride is 1188 + 12 = 1200.
		int blk = 1208;
		for( int c = 0; c < 2; c++, blk += 1188 + 12 )
		{
			assertEquals( "CH" + c, new String( bb.array(), blk, 3 ) );
			assertEquals( 7, bb.getInt( blk + 1168 ) );
			// Full-scale volts over full-scale counts over sensitivity: 2.5 / 8388608 / 1.25.
			assertEquals( 2.5 / 8388608 / 1.25, bb.getDouble( blk + 1172 ), 1e-20 );
		}
		assertEquals( -1, bb.getInt( 1208 + 1188 ) );
		assertEquals( 1, bb.getInt( 1208 + 1188 + 8 ) );
		assertEquals( 10, bb.getInt( 2408 + 1188 + 4 ) );
		assertEquals( 0, bb.getInt( 2408 + 1188 + 8 ) );	// channel 1 padded to channel 0's count
		// Two 1200-byte blocks after the 1208-byte header make 3608 bytes.
		assertEquals( 2408 + 1200, bb.capacity() );
	}

	@Test public void writesWithoutCommentOrChannelCode() throws Exception
	{
		BCSIMSDataHolder h = new BCSIMSDataHolder( 1 );
		FileBasedTempDataArray a = new FileBasedTempDataArray( "a", 100, 1 );
		a.set( 5, 0 );
		h.setSampleData( 0, 100, a, 1 );
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		h.write( new DataOutputStream( bytes ) );
		h.cleanupBeforeExit();
		byte[] b = bytes.toByteArray();
		// One channel with one sample: 1208 + 1188 + one 4-byte sample = 2400.
		assertEquals( 1208 + 1188 + 4, b.length );
		for( int i = 184; i < 1208 + 128; i++ ) assertEquals( 0, b[i] );	// comment and channel code empty
		// Little-endian order puts the value 5 in the first byte of its int.
		assertEquals( 5, b[1208 + 1188] );
	}
}
