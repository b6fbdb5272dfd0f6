/*
 * Checks PebbleADC and PebbleTSPAccumulator. The first test runs PebbleADC against an external
 * stream process until that stream ends. The second builds seconds out of tenth-second packets
 * directly.
 */
package kmi.pebble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * PebbleADC on the stand-in PRU stream, and its one-second accumulation at the board's rate.
 */
public class PebbleADCTest {

	@Test(timeout = 60000)
	public void testReadsOneSecondPacketsUntilStreamEnds() throws Exception {
		// The stub program feeds PebbleADC for as long as it runs; destroying it ends the stream.
		Process stream = new ProcessBuilder("stubs/pru-stream", "--pebble", "--fast").inheritIO().start();
		PebbleADC adc = new PebbleADC(false);
		try {
			adc.start();
			PebbleOneSecPkt first = adc.getNextOneSecPkt();
			assertEquals(1, first.getCh());
			for (int ch = 2; ch <= 3; ch++) {
				PebbleOneSecPkt pkt = adc.getNextOneSecPkt();
				assertEquals(ch, pkt.getCh());
				assertEquals(first.getEpochSecs(), pkt.getEpochSecs());
				// Channels 1 to 3 share one epoch second, with 2000 samples each.
				assertEquals(2000, pkt.getSamples().length);
			}
			// the worker ends with the stream: the readers get what is left, then null
			stream.destroy();
			// Both queues are drained to null before isQuit() is checked.
			while (adc.getNextOneSecPkt() != null) {
			}
			while (adc.getNextTenthSecPkt() != null) {
			}
			assertTrue(adc.isQuit());
		} finally {
			adc.quit();
			stream.destroy();
		}
	}

	@Test
	public void testAccumulatesAtRateAndDropsBrokenSecond() {
		PebbleTSPAccumulator acc = new PebbleTSPAccumulator(1);
		PebbleOneSecPkt pkt = null;
		for (int tenth = 0; tenth < 10; tenth++) {
			if (tenth != 3) {
				// The tenth with index 3 is never added, so second 50 never completes and every
				// add returns null.
				assertNull(acc.addPkt(new PebbleTenthSecPkt(50, tenth * 100, tenth, 1, 0, tenth, 400), 4000));
			}
		}
		for (int tenth = 0; tenth < 10; tenth++) {
			// Only the tenth with index 9 completes second 51; pkt keeps that last result.
			pkt = acc.addPkt(new PebbleTenthSecPkt(51, tenth * 100, tenth, 1, 0, tenth, 400), 4000);
		}
		assertEquals(51, pkt.getEpochSecs());
		assertEquals(4000, pkt.getSamples().length);
		// Index 399 is the last sample of the first tenth and 3999 the last of the tenth with
		// index 9, so the tenths are laid out in order.
		assertEquals(0, pkt.getSamples()[399]);
		assertEquals(9, pkt.getSamples()[3999]);
	}
}
