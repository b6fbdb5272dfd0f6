/*
 * Runs the test programs in separate JVMs, with the classes from target/classes. The stubs folder
 * comes first on PATH, and a board state file lives in a new temporary folder for each test. Runs
 * within one test share that state; separate tests don't. pru1dump fills a dump folder before a
 * run. The tests then check the text printed, which ends in PASS or FAIL, and the files written.
 */
package kmi.etna2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import kmi.tools.ConfigFile;

import org.junit.Test;

/**
 * Etna2SignalTests and Etna2PruDumpTest, run as programs with the board stand-ins in
 * stubs/ on PATH, and the limits and calibration values they rest on.
 */
public class Etna2SignalTestsTest {
	private static final String CAL = "/usr/rock/SMARTSDist/calibrationextras.cfg";

	private static String run(File dir, String... args) throws Exception {
		// The command starts with the java binary of the JVM running the tests.
		ArrayList cmd = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
			new File("target/classes").getAbsolutePath()));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		// Putting stubs ahead of the inherited PATH means the commands the programs run are looked
		// up there first.
		pb.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
		pb.environment().put("ETNA2_BOARD_STATE", new File(dir, "board.state").getPath());
		Process p = pb.start();
		// Closing stdin gives the program end of input at once if it reads from it.
		p.getOutputStream().close();
		// stderr is merged into stdout, and all output is read before waitFor, so a full pipe
		// can't stall the child.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** Runs the pru1dump stand-in into a folder emptied first. */
	private static void pru1dump(String folder, String count) throws Exception {
		// Deleting the old files leaves only this run's dumps. listFiles returns null for a
		// missing folder, and the loop then does nothing.
		File[] old = new File(folder).listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		ProcessBuilder pb = new ProcessBuilder("stubs/pru1dump", "1", count).inheritIO();
		// The environment variable tells pru1dump which folder to write into.
		pb.environment().put("PRU1DUMP_DIR", folder);
		pb.start().waitFor();
	}

	private static File tempDir() throws Exception {
		return Files.createTempDirectory("etna2").toFile();
	}

	@Test
	public void testNtdumpWritesFilteredData() throws Exception {
		File dir = tempDir();
		pru1dump("/data/pru1dump/", "2");
		// The run must finish with PASS. prudump.txt in the working folder must then hold 200 rows
		// of 5 tab-separated columns.
		assertTrue(run(dir, "kmi.etna2.Etna2SignalTests", "ntdump").endsWith("PASS\n"));
		String[] rows = new String(Files.readAllBytes(new File(dir, "prudump.txt").toPath())).split("\n");
		assertEquals(200, rows.length);
		assertEquals(5, rows[0].split("\t").length);
	}

	@Test
	public void testPruDumpTestPrintsStatistics() throws Exception {
		File dir = tempDir();
		// run makes dir the program's working folder, so this is the same folder the name reaches
		// when taken relative to that working folder.
		pru1dump(new File(dir, "C:\\Users\\someuser\\Desktop\\junk").getPath(), "3");
		String out = run(dir, "kmi.etna2.Etna2PruDumpTest");
		assertTrue(out, out.contains("PRU size: 3000\nPRU sps1: 1000\n"));
		assertTrue(out.contains("PRU sps2: 100\nPRU size: 300\n"));
		assertTrue(out.contains("FRMSinDB4: "));
	}

	@Test
	public void testNoiseLimitDecidesPass() throws Exception {
		File dir = tempDir();
		// Only the last argument differs between the two runs. With 125 the run passes. With 150 a
		// dB line is marked with " *" and the run fails.
		String out = run(dir, "kmi.etna2.Etna2SignalTests", "noise", "2", "125");
		assertTrue(out, out.endsWith("dB\nPASS\n"));
		out = run(dir, "kmi.etna2.Etna2SignalTests", "noise", "2", "150");
		assertTrue(out, out.contains("dB *\n") && out.endsWith("FAIL Noise test\n"));
	}

	@Test
	public void testRangeLimitsDecidePass() throws Exception {
		File dir = tempDir();
		// The measured Ch1 step is 0.513V in both runs. Only the second pair of arguments changes,
		// and in the second run that step is flagged and the range checks fail.
		String out = run(dir, "kmi.etna2.Etna2SignalTests", "range", "1.025", "0.01", "0.5125", "0.01", "0.256", "0.01");
		assertTrue(out, out.endsWith("PASS\n"));
		// the zero is the average of the two steps' means
		assertTrue(out.contains("Ch1 zero: 0.009V\n"));
		out = run(dir, "kmi.etna2.Etna2SignalTests", "range", "1.025", "0.01", "0.6", "0.05", "0.256", "0.01");
		assertTrue(out, out.contains("Ch1 step: 0.513V *\n") && out.endsWith("FAIL Range checks\n"));
	}

	@Test
	public void testCalibrationValuesWritten() throws Exception {
		File dir = tempDir();
		// The calibration file is at an absolute system path. Deleting it first means its
		// existence afterwards proves that this test wrote it.
		new File(CAL).getParentFile().mkdirs();
		new File(CAL).delete();
		// With this first set of Min, Mid and Max values, daccal fails on the DAC offset. adccal
		// then refuses to run, and no calibration file appears.
		FileWriter fw = new FileWriter("/tmp/cal_caldac.txt");
		fw.write("Min=-2.35\nMid=0.05\nMax=2.45\n");
		fw.close();
		assertTrue(run(dir, "kmi.etna2.Etna2SignalTests", "daccal").startsWith("FAIL: DAC offset"));
		assertTrue(run(dir, "kmi.etna2.Etna2SignalTests", "adccal").startsWith("FAIL: DAC has not been calibrated"));
		assertFalse(new File(CAL).exists());

		fw = new FileWriter("/tmp/cal_caldac.txt");
		fw.write("Min=-2.38\nMid=0.02\nMax=2.42\n");
		fw.close();
		// The second set passes both steps, and both steps' values end up in the same file.
		assertTrue(run(dir, "kmi.etna2.Etna2SignalTests", "daccal").endsWith("PASS\n"));
		assertTrue(run(dir, "kmi.etna2.Etna2SignalTests", "adccal").endsWith("PASS\n"));
		ConfigFile cal = new ConfigFile(CAL);
		cal.read();
		assertEquals("0.97561", cal.getValue("DACScaleFactor"));
		assertEquals("-256", cal.getValue("DACOffset"));
		for (int t = 0; t < 3; t++) {
			assertEquals(1.06667, Double.parseDouble(cal.getValue("ADCScaleFactor" + t)), 0.001);
		}
		// the board's ADC offsets, less what the DAC's rounding leaves
		assertEquals(-2000 - 1412, Integer.parseInt(cal.getValue("ADCOffset0")), 50);
		// Channel 3 gets fixed values, compared as exact strings.
		assertEquals("2.13333332", cal.getValue("ADCScaleFactor3"));
		assertEquals("0", cal.getValue("ADCOffset3"));
		new File("/tmp/cal_caldac.txt").delete();
	}
}
