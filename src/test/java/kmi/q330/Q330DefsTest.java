/*
 * Checks Q330Defs.spsToBitNo over valid and unsupported rates, plus one epoch constant.
 */
package kmi.q330;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Q330Defs: sample rates to frequency bit numbers.
 */
public class Q330DefsTest
{
	@Test public void spsToBitNo()
	{
		int[] sps = { 1, 10, 20, 40, 50, 100, 200, 250, 500, 1000, 0, 5, 2000 };
		// 250, 500 and 1000 all share bit 7; 0, 5 and 2000 give -1.
		int[] bit = { 0, 1, 2, 3, 4, 5, 6, 7, 7, 7, -1, -1, -1 };
		for( int i = 0; i < sps.length; i++ )
			assertEquals( "sps " + sps[i], bit[i], Q330Defs.spsToBitNo( sps[i] ) );
		assertEquals( 946684800000L, Q330Defs.MS_1970_TO_2000 );
	}
}
