/*
 * Runs Etna2ADC against the stubs/pru-stream program and reads its one-second packets. It also
 * feeds TSPAccumulator tenth-second packets by hand, to check that ten of them in a row make one
 * second. It checks that a missing second or a dropped tenth discards the second in progress and
 * logs both jumps on stderr.
 */
package kmi.etna2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Etna2ADC on the stand-in PRU stream, and the one-second accumulation it rests on.
 */
public class Etna2ADCTest {

	@Test(timeout = 60000)
	public void testPrintsOneSecondPacketsUntilStreamEnds() throws Exception {
		// The stream program starts before the ADC, and its output goes to the test's own console.
		Process stream = new ProcessBuilder("stubs/pru-stream", "--fast").inheritIO().start();
		Etna2ADC adc = new Etna2ADC();
		try {
			adc.enableOneSecPkts(true);
			adc.start();
			// Channel 1 comes first, as checked below. Channels 2 to 5 follow with the same epoch
			// second and 1000 samples each, so the sixth packet read belongs to the next second.
			Etna2OneSecPkt first = adc.getNextOneSecPkt();
			for (int ch = 2; ch <= 5; ch++) {
				Etna2OneSecPkt pkt = adc.getNextOneSecPkt();
				assertEquals(ch, pkt.getCh());
				assertEquals(first.getEpochSecs(), pkt.getEpochSecs());
				assertEquals(1000, pkt.getSamples().length);
			}
			assertEquals(1, first.getCh());
			assertEquals(first.getEpochSecs() + 1, adc.getNextOneSecPkt().getEpochSecs());
			// the worker ends with the stream: the readers get what is left, then null
			stream.destroy();
			// Once the stream is gone, each queue hands out what it still holds and then null.
			// Only after both are empty is the worker expected to have quit.
			while (adc.getNextOneSecPkt() != null) {
			}
			while (adc.getNextTenthSecPkt() != null) {
			}
			assertTrue(adc.isQuit());
		} finally {
			// These run even when an assertion fails, so neither the ADC worker nor the stream
			// process outlives the test.
			adc.quit();
			stream.destroy();
		}
	}

	/**
	 * The checks below show that each tenth fills 100 samples with its own tenth number: sample 99
	 * comes from tenth 0, sample 100 from tenth 1 and sample 999 from tenth 9.
	 */
	private static Etna2TenthSecPkt tsp(int secs, int tenth) {
		return new Etna2TenthSecPkt(secs, tenth * 100, tenth, 2, 0, tenth);
	}

	@Test
	public void testTenTenthsMakeOneSecond() {
		TSPAccumulator acc = new TSPAccumulator(2);
		for (int tenth = 0; tenth < 9; tenth++) {
			// Tenths 0 to 8 only accumulate. Tenth 9 completes the second and returns the packet.
			assertNull(acc.addPkt(tsp(100, tenth)));
		}
		Etna2OneSecPkt pkt = acc.addPkt(tsp(100, 9));
		assertEquals(100, pkt.getEpochSecs());
		assertEquals(2, pkt.getCh());
		assertEquals(0, pkt.getSamples()[99]);
		assertEquals(1, pkt.getSamples()[100]);
		assertEquals(9, pkt.getSamples()[999]);
	}

	@Test
	public void testGapOrDroppedPacketDiscardsTheSecond() {
		// Gap messages go to stderr, so stderr is swapped for a buffer here and restored in the
		// finally block.
		PrintStream err = System.err;
		ByteArrayOutputStream msgs = new ByteArrayOutputStream();
		System.setErr(new PrintStream(msgs, true));
		try {
			TSPAccumulator acc = new TSPAccumulator(2);
			// starts only at tenth 0; the first second is no gap
			assertNull(acc.addPkt(tsp(99, 5)));
			for (int tenth = 0; tenth < 9; tenth++) {
				acc.addPkt(tsp(100, tenth));
			}
			assertTrue(acc.addPkt(tsp(100, 9)) != null);
			assertFalse(msgs.toString().contains("gap"));
			// second 101 lost, then tenth 5 of 102 dropped
			for (int tenth = 0; tenth < 10; tenth++) {
				if (tenth != 5) {
					// Tenth 5 of second 102 is missing, so all of that second's packets return
					// null. The messages report the second jumping from 100 to 102 and the tenth
					// index jumping from 4 to 6.
					assertNull(acc.addPkt(tsp(102, tenth)));
				}
			}
			assertTrue(msgs.toString().contains("currentT=102 vs previousT=100"));
			assertTrue(msgs.toString().contains("currentTSI=6 vs previousTSI=4"));
			for (int tenth = 0; tenth < 9; tenth++) {
				acc.addPkt(tsp(103, tenth));
			}
			// Accumulation recovers with the next full second.
			assertEquals(103, acc.addPkt(tsp(103, 9)).getEpochSecs());
		} finally {
			System.setErr(err);
		}
	}
}
