/*
 * Writes one SAC channel of sawtooth samples with its header, reads it back through readFile, and
 * checks each header field, a byte-identical rewrite, and fixed header offsets read big-endian
 * through RandomAccessFile. It then checks that readFile returns false for mismatched extremes,
 * another header version or a missing file. write fills a FileBasedTempDataArray, loads it into a
 * holder, writes header then samples, and frees the array.
 */
package kmi.seismic;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.FileBasedTempDataArray;

/**
 * SAC files: write and read back, the header's binary layout, and what readFile refuses.
 */
public class SACChannelHolderTest
{
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Sample i is i % 1000 - 300, so values run from -300 to 699 and repeat every 1000.
	 */
	File write( int n ) throws Exception
	{
		FileBasedTempDataArray d = new FileBasedTempDataArray( "t", 1000000, n );
		for( int i = 0; i < n; i++ )
			d.set( i % 1000 - 300, i );
		SACChannelHolder h = new SACChannelHolder( n, 100 );
		h.setStationName( "STA1".getBytes() );
		h.setNetworkCode( "KM".getBytes() );
		h.setChannelName( "HNZ".getBytes() );
		h.setChannelSN( 1234 );
		h.setLatitude( 34.5f );
		// Seconds plus milliseconds; getTime later returns them combined as 1000000000250 ms.
		h.setTime( 1000000000, (short)250 );
		h.loadData( d );
		File f = _tmp.newFile();
		DataOutputStream out = new DataOutputStream( new FileOutputStream( f ) );
		h.writeHeader( out );
		h.writeSamples( out );
		out.close();
		d.cleanup();
		return f;
	}

	@Test public void writesAndReadsBack() throws Exception
	{
		SACChannelHolder r = new SACChannelHolder();
		// With 100001 samples, the last index 100000 wraps back to -300.
		File f = write( 100001 );
		assertTrue( r.readFile( f.getPath() ) );
		assertEquals( "STA1", r.getStationName() );
		assertEquals( "KM", r.getNetworkCode() );
		assertEquals( "HNZ", r.getChannelName() );
		assertEquals( 1234, r.getChannelSN() );
		assertEquals( 34.5f, r.getLatitude(), 0 );
		assertEquals( 1000000000250L, r.getTime() );
		assertEquals( 100, r.getSPS() );
		assertEquals( 100001, r.getScanCount() );
		assertEquals( -300, r.getSample( 0 ) );
		assertEquals( 699, r.getSample( 999 ) );
		assertEquals( -300, r.getSample( 100000 ) );
		File copy = _tmp.newFile();		// what was read writes out the same file
		DataOutputStream out = new DataOutputStream( new FileOutputStream( copy ) );
		r.writeHeader( out );
		r.writeSamples( out );
		out.close();
		// Comparing whole files shows that header and samples survive a read and rewrite
		// unchanged.
		assertArrayEquals( Files.readAllBytes( f.toPath() ), Files.readAllBytes( copy.toPath() ) );
		r.cleanupBeforeExit();
	}

	@Test public void headerLayoutAndRefusals() throws Exception
	{
		File f = write( 10 );
		RandomAccessFile raf = new RandomAccessFile( f, "rw" );
		// 70 floats, 35 ints, 5 logicals, 192 text bytes, then the samples
		assertEquals( 632 + 10 * 4, raf.length() );
		raf.seek( 0 );   assertEquals( 0.01f, raf.readFloat(), 0 );		// DELTA
		raf.seek( 4 );   assertEquals( -300f, raf.readFloat(), 0 );		// DEPMIN
		// With 10 samples the largest is 9 - 300 = -291.
		raf.seek( 8 );   assertEquals( -291f, raf.readFloat(), 0 );		// DEPMAX
		// Nine intervals of DELTA: 9 × 0.01 = 0.09.
		raf.seek( 24 );  assertEquals( 0.09f, raf.readFloat(), 1e-6 );	// E
		raf.seek( 280 ); assertEquals( 2001, raf.readInt() );			// NZYEAR
		// September 9, 2001 is day 243 + 9 = 252 of the year.
		raf.seek( 284 ); assertEquals( 252, raf.readInt() );			// NZJDAY
		raf.seek( 304 ); assertEquals( 6, raf.readInt() );				// NVHDR
		raf.seek( 316 ); assertEquals( 10, raf.readInt() );				// NPTS
		raf.seek( 340 ); assertEquals( 1, raf.readInt() );				// IFTYPE
		raf.seek( 420 ); assertEquals( 1, raf.readInt() );				// LEVEN
		byte[] t = new byte[ 8 ];
		raf.seek( 440 ); raf.readFully( t ); assertEquals( "STA1    ", new String( t ) );	// KSTNM
		raf.seek( 632 ); assertEquals( -300f, raf.readFloat(), 0 );

		// extremes that do not match the samples
		raf.seek( 8 ); raf.writeFloat( 5f );
		// The same holder r is reused for each refusal.
		SACChannelHolder r = new SACChannelHolder();
		// DEPMAX of 5 no longer matches the samples, so the read is refused.
		assertFalse( r.readFile( f.getPath() ) );
		r.cleanupBeforeExit();
		// another header version
		raf.seek( 8 ); raf.writeFloat( -291f );
		// With DEPMAX restored, only NVHDR 7 instead of 6 differs.
		raf.seek( 304 ); raf.writeInt( 7 );
		assertFalse( r.readFile( f.getPath() ) );
		raf.close();
		// A path that does not exist yields false, not an exception.
		assertFalse( r.readFile( new File( _tmp.getRoot(), "none" ).getPath() ) );
	}
}
