/*
 * Each string store is filled, partly drained, then reopened by a new object on the same path to
 * show that what remains comes back in order. The vector deletes its file once emptied, while the
 * queue leaves an empty one. The array cases use an anonymous FileBasedArray to show cleanup calls
 * cacheFlush, then use hand-built block records and /dev/full to provoke read and write failures.
 */
package kmi.tools;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DiskStringVector and DiskStringQueue keep their strings across a restart (a new object); the
 * file-backed arrays save their cached data and report read and write errors.
 */
public class DiskStringTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void vectorKeepsStringsAcrossRestart()
    {
	String f = new File(_tmp.getRoot(), "files.txt").getPath();
	DiskStringVector v = new DiskStringVector(f);
	v.put("a.dat");
	v.put("b.dat");
	v.put("c.dat");
	// remove returns the string it takes out, here the middle one.
	assertEquals("b.dat", v.remove(1));
	// A new object on the same path models a restart and sees the two strings left, in order.
	DiskStringVector v2 = new DiskStringVector(f);
	assertEquals(2, v2.size());
	assertEquals("a.dat", v2.get(0));
	assertEquals("c.dat", v2.get(1));
	v2.remove(0);
	v2.remove(0);
	// Removing the last string deletes the file instead of leaving it empty.
	assertFalse(new File(f).exists());
    }

    @Test
    public void queueKeepsOrderAfterReload()
    {
	String f = new File(_tmp.getRoot(), "queue.txt").getPath();
	DiskStringQueue q = new DiskStringQueue(f);
	q.put("one");
	q.put("two");
	q.put("three");
	assertEquals("one", q.get());

	// The reloaded queue starts at the first string not yet taken, and put appends after it.
	DiskStringQueue q2 = new DiskStringQueue(f);
	q2.put("four");
	assertEquals("two", q2.peek());
	assertEquals("two", q2.get());
	assertEquals("three", q2.get());
	assertEquals("four", q2.get());
	assertNull(q2.get());
	// A drained queue leaves its file empty but present.
	assertEquals(0, new File(f).length());
	assertFalse(new DiskStringQueue(f).hasData());
    }

    @Test
    public void forcedFileArrayFlushesAtCleanup() throws Exception
    {
	File f = new File(_tmp.getRoot(), "ints.dat");
	// cacheFlush is replaced to write one int, so a 4-byte file shows cleanup called it;
	// allocArray does nothing here.
	FileBasedArray a = new FileBasedArray(f.getPath(), 10, 4, true) {
	    public void allocArray(int size) {}
	    public void cacheFlush() throws IOException { _fp.writeInt(42); }
	};
	a.cleanup();
	assertEquals(4, f.length());
    }

    /** A short block record, or a block that cannot be saved (disk full), is reported. */
    @Test
    public void tempArrayReportsFileErrors() throws Exception
    {
	File f = new File(_tmp.getRoot(), "blocks.dat");
	DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
	// Each record is a length int, a zero byte and a GencPacket; b[0] / 5 is 0 for the first block
	// and 1 for the second, which drops one byte.
	for (int[] b : new int[][] { { 1, 2 }, { 5, 6 } }) {
	    byte[] rec = new GencPacket(100.0F, 0.0F, 0.0F, "V").makePacket(b);
	    out.writeInt(rec.length);
	    out.writeByte(0);
	    out.write(rec, 0, rec.length - b[0] / 5);	// the second record lacks its last byte
	}
	out.close();
	FileBasedTempDataArray a = new FileBasedTempDataArray(f.getPath(), 4, 4, true);
	// Index 1 lies in the whole first record and index 2 in the cut one.
	assertEquals(2, a.get(1));
	try {
	    fail("short record read as " + a.get(2));
	} catch (UncheckedIOException e) {}
	a.cleanup();

	// /dev/full fails every write, so this part is skipped where it does not exist.
	Assume.assumeTrue(new File("/dev/full").exists());
	FileBasedTempDataArray full = new FileBasedTempDataArray("/dev/full", 8000, 8000, true);
	// Alternating 0 and 1 << 30 gives differences of 2^30, which need the widest sample width.
	for (int i = 0; i < 4000; i++)
	    full.set((i % 2) << 30, i);	// 32-bit differences, a record larger than the write buffer
	try {
	    // Reaching index 4000 is where block 0 must be saved, and the failed write has to surface
	    // as an exception.
	    full.set(1, 4000);
	    fail("block 0 dropped");
	} catch (UncheckedIOException e) {}
	full.cleanup();
    }
}
