/*
 * Manual test that reads a PRU dump from a fixed directory through Etna2PruDumpProcessing. It
 * prints the sample count, rate, first values and per-channel statistics for five channels. It
 * prints them again after filterTo(100), and once more after noiseFilter().
 */
package kmi.etna2;

import kmi.tools.PSDDataSet;

public class Etna2PruDumpTest {
	public Etna2PruDumpTest() {
		Etna2PruDumpProcessing pdp = new Etna2PruDumpProcessing("C:\\Users\\someuser\\Desktop\\junk");
		int i;
		// All output depends on read(0) returning true; otherwise only an error line is printed.
		if (pdp.read(0) == true) {
			System.out.println("PRU size: " + pdp.samples());
			System.out.println("PRU sps1: " + pdp.sps());

			for (i = 0; i < 5; i++) {
				System.out.println("First" + i + "=" + pdp.getWData(i, 1));
			}

			for (i = 0; i < 5; i++) {
				PSDDataSet dataset = pdp.getDataSet(i);
				System.out.println("Mean" + i + ": " + dataset.mean());
			}

			// filterTo changes the data in place, so the rate, size and statistics printed below
			// can differ from the ones above.
			pdp.filterTo(100);

			System.out.println("PRU sps2: " + pdp.sps());
			System.out.println("PRU size: " + pdp.samples());

			for (i = 0; i < 5; i++) {
				System.out.println("First" + i + "=" + pdp.getWData(i, 1));
			}

			for (i = 0; i < 5; i++) {
				PSDDataSet dataset = pdp.getDataSet(i);
				System.out.println("Mean" + i + ": " + dataset.mean());
				System.out.println("RMS" + i + ": " + dataset.rms());
				System.out.println("RMSinDB" + i + ": " + dataset.rmsIndB(8388608.0));
			}

			pdp.noiseFilter();

			for (i = 0; i < 5; i++) {
				PSDDataSet dataset = pdp.getDataSet(i);
				System.out.println("FMean" + i + ": " + dataset.mean());
				System.out.println("FRMS" + i + ": " + dataset.rms());
				System.out.println("FRMSinDB" + i + ": " + dataset.rmsIndB(8388608.0));
			}
		} else {
			System.err.println("Unable to read PRU data");
		}
	}


	public static void main(final String[] args) {
		new Etna2PruDumpTest();
		// The process exits with status 1 whether or not the dump was read.
		System.exit(1);
	}

}
