package kmi.seismic;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * IIR filtering: a two-stage low-pass, and one stage's difference equation and settling.
 */
public class DblMultiStageIIRImplTest
{
	@Test public void lowPassPassesDCAndDampsTone()
	{
		// two single-pole stages, y = 0.1 x + 0.9 y[-1]: unity gain at DC, about 1/19 each at Nyquist
		DblMultiStageIIRImpl f = new DblMultiStageIIRImpl( 0 );
		f.setStages( 2 );
		for( int s = 0; s < 2; s++ )
			f.setCoefficients( s, new double[] { 0.1, 0, 0 }, new double[] { 0, 0.9, 0 } );
		assertTrue( f.filter( 100 ) );
		assertEquals( 1.0, f.filtered(), 1e-12 );	// no settling asked: the first output counts
		for( int i = 0; i < 300; i++ ) f.filter( 100 );
		assertEquals( 100, f.filtered(), 1e-6 );
		f.reset();
		double peak = 0;
		for( int i = 0; i < 300; i++ )
		{
			f.filter( i % 2 == 0 ? 100 : -100 );
			if( i > 200 ) peak = Math.max( peak, Math.abs( f.filtered() ) );
		}
		assertEquals( 100.0 / 19 / 19, peak, 1e-3 );
	}

	@Test public void stageFollowsItsDifferenceEquation()
	{
		// y[n] = x[n] + 2 x[n-1] + 3 x[n-2] + 0.5 y[n-1] - 0.25 y[n-2]; outputs start after 2 samples
		DblIIRStageImpl s = new DblIIRStageImpl( 2 );
		s.setCoefficients( new double[] { 1, 2, 3 }, new double[] { 0, 0.5, -0.25 } );
		double[] impulse = { 1, 2.5, 4, 1.375 };
		for( int n = 0; n < 4; n++ )
		{
			s.filter( n == 0 ? 1 : 0 );
			assertEquals( n < 2 ? 0 : impulse[n], s.filtered(), 1e-12 );
			assertEquals( n >= 1, s.isSettled() );
		}
		s.reset();
		s.filter( 0 ); s.filter( 0 ); s.filter( 0 );
		assertEquals( 0, s.filtered(), 0 );	// history cleared
		try { s.setCoefficients( new double[] { 1, 2 }, new double[] { 0, 1 } ); fail(); }
		catch( RuntimeException e ) {}
	}
}
