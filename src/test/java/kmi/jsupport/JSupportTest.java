package kmi.jsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JSupportTest {
    /** JS1: the disk figures are the file system's, as Java sees them. */
    @Test
    public void diskFiguresAreTheMachines() {
        File dir = new File(".");
        assertEquals(dir.getTotalSpace() / 1024, JSupport.getDiskKBTotal("."));
        assertEquals(dir.getUsableSpace() / 1024, JSupport.getDiskKBAvailable("."), 10240);
    }

    /** JS2: ifconfig gives the address of one of this machine's interfaces; JSupport keeps it upper case. */
    @Test
    public void macAddrIsAnInterfaces() throws Exception {
        String mac = MACAddrParser.parseIFConfig();
        StringBuffer known = new StringBuffer();
        for (File f : new File("/sys/class/net").listFiles())
            known.append(new String(Files.readAllBytes(new File(f, "address").toPath())).replace(":", ""));
        assertTrue(mac, mac != null && known.indexOf(mac) >= 0);
        assertEquals(mac.toUpperCase(), JSupport.getMACAddr(true));
    }
}
