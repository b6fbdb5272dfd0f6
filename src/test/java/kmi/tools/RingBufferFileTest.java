package kmi.tools;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RingBufferFile on file and RAM storage: records wrap around the ring, the oldest is handed back
 * when it would be overwritten, and a ring file keeps its records across a reopen.
 */
public class RingBufferFileTest
{
    @Rule public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void ramRingWrapsAndHandsBackTheOldest() throws Exception
    {
	wrap(new RingBufferFile(100, null));
    }

    @Test
    public void fileRingWrapsAndKeepsItsRecordsOnReopen() throws Exception
    {
	String name = new File(_tmp.getRoot(), "ring").getPath();
	RingBufferFile ring = new RingBufferFile(100, name);
	wrap(ring);
	long oldest = ring.getOldestDataOffset();
	long next = ring.getNextDataOffset();

	RingBufferFile again = new RingBufferFile(100, name);
	assertEquals(oldest, again.getOldestDataOffset());
	assertEquals(next, again.getNextDataOffset());
	assertArrayEquals(ring.readRecord(oldest), again.readRecord(oldest));
    }

    /** Writes 30-byte records numbered 0.. into a 100-byte ring, freeing room as asked. */
    private void wrap(RingBufferFile ring) throws Exception
    {
	int dropped = 0;
	for (int i = 0; i < 8; i++)
	{
	    byte [] rec = new byte[30];
	    java.util.Arrays.fill(rec, (byte)i);
	    byte [] old;
	    while ((old = ring.writeRecord(rec)) != null)
		assertEquals(dropped++, old[0]);
	}
	assertTrue(dropped > 0);
	// The records left run from the oldest kept up to the last written.
	long pos = ring.getOldestDataOffset();
	int expect = dropped;
	while (pos != ring.getNextDataOffset())
	{
	    byte [] rec = ring.readRecord(pos);
	    assertEquals(30, rec.length);
	    assertEquals(expect++, rec[29]);
	    pos = ring.getNextRecordOffset(pos);
	}
	assertEquals(8, expect);
    }
}
