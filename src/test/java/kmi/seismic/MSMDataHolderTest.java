/*
 * Builds an MSM file from a style file plus header fields and count data, writes it to a temporary
 * folder, then checks the file name, the value column of each header section, the trailing data
 * block, and that readFile returns the values scaled to cm/sec^2. writeMSM sets numchannels and
 * _samplecount directly and fills chnums itself before write, then calls cleanup once the writer
 * is closed.
 */
package kmi.seismic;

import static org.junit.Assert.*;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.FileBasedTempDataArray;

/**
 * MSM files: a style file loaded, an MSM file written and read back, and each header section.
 */
public class MSMDataHolderTest
{
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * The path is relative, so it resolves against the working directory and needs the project
	 * root there.
	 */
	static final String STYLE = "src/test/resources/kmi/seismic/msm.sty";
	// one count at 2 g full scale and 24 bits, in cm/sec^2
	static final double SCALE = 2.0 * 980.665 / 8388607;

	/**
	 * Channel c, sample i holds 1000 c + 100 i counts, so every value is distinct and can be
	 * checked by formula; channel numbers start at 1.
	 */
	File writeMSM( int channels, int samples ) throws Exception
	{
		MSMDataHolder m = new MSMDataHolder();
		assertTrue( m.error(), m.loadStyle( STYLE ) );
		m.setHeaderString( "STATIONNAME", "North Hill" );
		m.setHeaderString( "STATIONCODE", "NH01" );
		m.setHeaderString( "RECORDERMODEL", "Rec" );
		m.setHeaderInteger( "RECORDERSN", 1234 );
		m.setHeaderInteger( "CHANNELCOUNT", channels );
		m.setHeaderReal( "STALATITUDE", 19.432 );
		m.setHeaderString( "EQDATE", "2001/09/09" );
		m.setHeaderString( "RECORDSTART", "01:46:40.000" );
		m.setHeaderString( "TOTALDUR1", "1/1" );
		m.setHeaderString( "TOTALSAMPLES1", samples + "/" + samples );
		m.setHeaderString( "ACCELCOMMENT1", "sensor note" );
		m.setHeaderString( "COMMENT1", "free note" );
		m.numchannels = channels;
		m._samplecount = samples;
		for( int c = 0; c < channels; c++ )
		{
			FileBasedTempDataArray d = new FileBasedTempDataArray( "c" + c, 1000, samples );
			for( int i = 0; i < samples; i++ ) d.set( 1000 * c + 100 * i, i );
			m.setData( d, c );
			m.chnums[c] = c + 1;
		}
		// The name is built from the station code and the instant 1000000000 s, shown as
		// 2001-09-09 01:46:40.
		File f = _tmp.newFile( m.makeFileName( 1000000000, true ) );
		BufferedWriter out = new BufferedWriter( new FileWriter( f ) );
		assertTrue( m.write( out ) );
		out.close();
		m.cleanup();
		return f;
	}

	@Test public void writesAndReadsBack() throws Exception
	{
		// Seven channels is more than the six fields a 6F9.3 record holds.
		File f = writeMSM( 7, 4 );
		assertEquals( "NH01-2001-09-090146-40", f.getName() );
		MSMDataHolder r = new MSMDataHolder();
		assertTrue( r.readFile( f.getPath() ) );
		assertEquals( "NH01", r.recorderName );
		assertEquals( 1234, r.recorderSN );
		assertEquals( 7, r.chcount );
		// The sample rate, units and data format come back from the file even though writeMSM sets
		// none of them.
		assertEquals( 100, r.spsfromfile );
		assertEquals( 4, r.smplcnt );
		assertEquals( "cm/sec^2", r.unitsfromfile );
		assertEquals( "6F9.3", r.dataformatfromfile );
		assertEquals( "01:46:40.000", r.recstart );
		// The tolerance 0.0005 is half the 0.001 step of three decimals; for example, 100 counts
		// is 100 × SCALE, about 0.0234 cm/sec^2.
		for( int c = 0; c < 7; c++ )
			for( int i = 0; i < 4; i++ )
				assertEquals( ( 1000 * c + 100 * i ) * SCALE, r.datas[c][i], 0.0005 );
	}

	@Test public void eachSectionKeepsItsFields() throws Exception
	{
		File f = writeMSM( 1, 2 );
		List<String> l = Files.readAllLines( f.toPath() );
		String[][] want = {
			{ "ARCHIVO ESTANDAR", "MSM" }, { "FECHA DEL ARCHIVO", "Sun Sep 09 01:46:40 2001" },
			{ "NOMBRE DE LA ESTACION", "North Hill" }, { "LATITUD ", "19.432" },
			{ "NUMERO DE SERIE", "1234" }, { "FECHA DEL SISMO", "2001/09/09" },
			{ "UNIDADES DE LOS DATOS", "cm/sec^2" }, { "COMENTARIOS DEL SENSOR", "sensor note" },
			{ "COMENTARIOS ", "free note" } };
		// at only moves forward, so a section out of order runs off the end of the list instead of
		// matching an earlier line.
		int at = 0;
		for( String[] w : want )
		{
			while( !l.get( at ).startsWith( w[0] ) ) at++;		// sections come out in order
			// Values start at column 41, after the padded label.
			assertEquals( w[1], l.get( at++ ).substring( 41 ).trim() );
		}
		assertTrue( l.get( 0 ).startsWith( "*****" ) );
		// Counted from the end: the data heading, the channel label row, then one line per sample;
		// channel 0's first sample is 0 counts, printed in a 10-character field.
		assertEquals( "DATOS DE ACELERACION", l.get( l.size() - 8 ).trim() );
		assertEquals( "   CANAL-1", l.get( l.size() - 5 ).substring( 0, 10 ) );
		assertEquals( "     0.000     ", l.get( l.size() - 2 ).substring( 0, 15 ) );
		// The second sample is 100 counts, about 0.023 once scaled.
		assertEquals( 100 * SCALE, Double.parseDouble( l.get( l.size() - 1 ).substring( 0, 10 ) ), 0.0005 );
		MSMDataHolder r = new MSMDataHolder();		// one channel reads back
		assertTrue( r.readFile( f.getPath() ) );
		assertEquals( 100 * SCALE, r.datas[0][1], 0.0005 );
	}
}
