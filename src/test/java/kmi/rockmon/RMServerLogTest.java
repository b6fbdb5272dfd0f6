/*
 * Checks that RMServer.logMsg writes through RMServer._logFile and keeps the file within its set
 * size. 400 lines go to a 4 KiB log, then the test checks the newest line is kept and the first is
 * dropped.
 */
package kmi.rockmon;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import kmi.tools.LogFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RMServer's web log, kept within LogSize KiB by dropping its oldest lines.
 */
public class RMServerLogTest
{
    @Rule public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void logIsTrimmedToLogSize() throws Exception
    {
	File f = new File(_tmp.getRoot(), "RockMonWebLog.txt");
	int logSize = 4;	// LogSize in rockmon.cfg, KiB
	RMServer._logFile = new LogFile(f.getPath());
	// The limit in bytes is 4 × 1024 = 4096.
	RMServer._logFile.setMaxSize(logSize * 1024, 100);
	// 400 lines of "RockMon: message N" need far more than 4096 bytes, so trimming has to happen.
	for (int i = 0; i < 400; i++)
	    RMServer.logMsg("message " + i);

	assertTrue(f.length() <= logSize * 1024);
	List lines = Files.readAllLines(f.toPath());
	assertTrue(((String)lines.get(lines.size() - 1)).endsWith("RockMon: message 399"));
	assertTrue(((String)lines.get(0)).contains("RockMon: message "));
	assertFalse(((String)lines.get(0)).endsWith(" message 0"));
	RMServer._logFile.close();
    }
}
