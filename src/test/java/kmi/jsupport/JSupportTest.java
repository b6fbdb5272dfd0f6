package kmi.jsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import kmi.tools.SystemCall;

public class JSupportTest {
    /** The disk figures are the file system's, as Java sees them. */
    @Test
    public void diskFiguresAreTheMachines() {
        File dir = new File(".");
        assertEquals(dir.getTotalSpace() / 1024, JSupport.getDiskKBTotal("."));
        assertEquals(dir.getUsableSpace() / 1024, JSupport.getDiskKBAvailable("."), 10240);
    }

    /** ifconfig gives the address of one of this machine's interfaces; JSupport keeps it upper case. */
    @Test
    public void macAddrIsAnInterfaces() throws Exception {
        String mac = MACAddrParser.parseIFConfig();
        StringBuffer known = new StringBuffer();
        for (File f : new File("/sys/class/net").listFiles())
            known.append(new String(Files.readAllBytes(new File(f, "address").toPath())).replace(":", ""));
        assertTrue(mac, mac != null && known.indexOf(mac) >= 0);
        assertEquals(mac.toUpperCase(), JSupport.getMACAddr(true));
    }

    /** SystemCall, which MACAddrParser runs ifconfig with: a child that prints more than a pipe holds ends. */
    @Test(timeout = 20000)
    public void systemCallEndsOnLongOutput() throws Exception {
        String flood = "head -c 300000 /dev/zero | tr '\\0' x";
        assertEquals(0, SystemCall.run(new String[] { "sh", "-c", flood }, true));
        String[] out = SystemCall.runWithStdIO(new String[] { "sh", "-c", flood + " >&2; echo done" }, null, null);
        assertEquals("done", String.join(",", out));
    }
}
