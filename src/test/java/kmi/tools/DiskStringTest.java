package kmi.tools;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DiskStringVector and DiskStringQueue keep their strings across a restart (a new object). */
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
	assertEquals("b.dat", v.remove(1));
	DiskStringVector v2 = new DiskStringVector(f);
	assertEquals(2, v2.size());
	assertEquals("a.dat", v2.get(0));
	assertEquals("c.dat", v2.get(1));
	v2.remove(0);
	v2.remove(0);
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

	DiskStringQueue q2 = new DiskStringQueue(f);
	q2.put("four");
	assertEquals("two", q2.peek());
	assertEquals("two", q2.get());
	assertEquals("three", q2.get());
	assertEquals("four", q2.get());
	assertNull(q2.get());
	assertEquals(0, new File(f).length());
	assertFalse(new DiskStringQueue(f).hasData());
    }
}
