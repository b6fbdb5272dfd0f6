package kmi.jsupport;

import java.util.StringTokenizer;

import kmi.tools.Misc;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Static facade over the native support library. The library is loaded once when the class
 * initializes. Every public method delegates to the single instance created there.
 */
public class JSupport {
    private static JSupport _staticThis = null;
    private static String _macAddr = null;
    private static boolean _libLoaded = false;
    private static String _libName = null;

    static {
        // A load failure is reported and then rethrown, so class initialization fails instead of
        // continuing without the library.
        try {
            _libName = getNativeLibName();
            System.loadLibrary(_libName);
            _libLoaded = true;
        } catch (LinkageError e) {
            UserMsg.error("Failed to load " + _libName);
            throw e;
        }

        // The native methods are instance methods, so an instance is created, but only after the
        // library has loaded.
        _staticThis = new JSupport();
    }

    private native String native_getMACAddr();

    private native long native_getDiskKBAvailable(String dir);

    private native long native_getDiskKBTotal(String dir);

    private native void native_setOSTime(int year, int month, int day,
            int hour, int minute, int sec, int msec, int dayOfweek);

    private native boolean native_ioperm(int from, int num, boolean turnOn);

    private native int native_inb(int port);

    private native void native_outb(int port, int value);

    private native boolean native_isKMIHardware();

    private native long native_regCalc(int plevel, String field);

    /**
     * Builds "kmijsupport" + arch + os. For example, os.arch "x86_64" on Linux gives
     * "kmijsupportamd64linux". The JSUPPORTLIBNAME property, when set, replaces the computed name
     * entirely. Arch or OS names that match no rule pass through lowercased.
     */
    private static String getNativeLibName() {
        String prop = System.getProperty("JSUPPORTLIBNAME");
        if (prop != null)
            return prop; // for override

        String osName = System.getProperty("os.name").toLowerCase();

        String osArch = System.getProperty("os.arch").toLowerCase();
        // Mapped first so that every 64-bit x86 spelling ends up as the same suffix.
        if (osArch.equalsIgnoreCase("x64") || osArch.equalsIgnoreCase("x86_64")) {
            osArch = "amd64";
        }

        // unify the architecture name
        if (osArch.endsWith("86")) {
            // Turns i386, i686 and x86 into "x86".
            if (osArch.startsWith("i") || osArch.startsWith("x")) {
                osArch = "x86";
            }
        } else if (osArch.startsWith("arm") || osArch.indexOf("xscale") != -1
                || osArch.indexOf("strong") != -1 && osArch.indexOf("arm") != -1) {
            // arm, armv61, armel, XScale, StrongARM
            osArch = "arm";
        } else if (osArch.indexOf("sparc") != -1) {
            osArch = "sparc";
        } else if (osArch.startsWith("ppc") || osArch.indexOf("power") != -1
                && osArch.endsWith("pc")) {
            // ppc*, power*pc
            osArch = "ppc";
        }

        // unify the os name
        if (osName.indexOf("windows") != -1) {
            osName = "win";
        } else if (osName.indexOf("linux") != -1) {
            osName = "linux";
        } else if (osName.indexOf("solaris") != -1) {
            osName = "solaris";
        } else if (osName.startsWith("mac")) {
            // "mac os x" ends in 'x' and becomes "macosx". Any other mac name becomes "mac".
            if (osName.endsWith("x")) {
                osName = "macosx";
            } else {
                osName = "mac";
            }
        }

        return "kmijsupport" + osArch + osName;
    }

    /**
     * Get the MAC address of this computer. On Windows the native method is
     * used, falling back to parsing the output of ipconfig. Elsewhere the
     * output of ifconfig and dmesg is parsed. The result is cached.
     * 
     * @param parseOutput
     *            Set to true if sure that parsing different outputs is fine.
     *            Otherwise, disabling parsing output is a must.
     * @return The MAC address in upper case, or "ERROR GETMACADDR" if none
     *         was found
     */
    public final static String getMACAddr(boolean parseOutput) {
        // The first result is kept for the rest of the process, even the error text, so
        // parseOutput only has an effect on the first call.
        if (_macAddr == null) {
            String ret = null;

            if (Misc.isWindows()) {
                if (_libLoaded) {
                    ret = _staticThis.native_getMACAddr();
                }

                // if ret is an error msg and we are parsing the output...
                if ((_libLoaded == false || ret.indexOf("ERROR") != -1)
                        && parseOutput) {
                    // if native error, parse output
                    ret = MACAddrParser.parseIPConfig();
                }
            } else {
                if (parseOutput) {
                    // first run ifconfig
                    ret = MACAddrParser.parseIFConfig();
                }

                // dmesg is tried even when parseOutput is false.
                if (ret == null) {
                    // parsing ifconfig failed; use last resort dmesg
                    ret = MACAddrParser.parseDMesg();
                }
            }

            if (ret == null) {
                // After upper-casing below, callers see "ERROR GETMACADDR".
                ret = "ERROR getMACAddr";
            }

            _macAddr = ret.toUpperCase();
        }

        return _macAddr;
    }

    /**
     * Returns the first field of /proc/loadavg as text, e.g. "0.42" from "0.42 0.30 0.25 1/123
     * 4567". Returns null when the command throws.
     */
    public final static String getCPULoad() {
        String outLine = null;
        try {
            String result[] = SystemCall.runWithStdIO("cat /proc/loadavg", null, null);
            outLine = result[0];
        } catch (Exception e) {
            // ignore it
        }

        if (outLine != null) {
            StringTokenizer st = new StringTokenizer(outLine);
            String firstLoad = st.nextToken();
            return firstLoad;
        } else {
            return null;
        }
    }

    /**
     * 
     * @param dir
     *            directory to check
     * @return Available space in directory 'dir', in kilobytes. -1 if the
     *         native library is not loaded.
     */
    public final static long getDiskKBAvailable(String dir) {
        if (_libLoaded) {
            return _staticThis.native_getDiskKBAvailable(dir);
        } else
            return -1;
    }

    /**
     * 
     * @param dir
     *            directory to check
     * @return Total size of disk that contains directory 'dir', in kilobytes.
     *         -1 if the native library is not loaded.
     */
    public final static long getDiskKBTotal(String dir) {
        if (_libLoaded) {
            return _staticThis.native_getDiskKBTotal(dir);
        } else
            return -1;
    }

    public final static void setOSTime(int year, int month, int day, int hour,
            int minute, int sec, int msec, int dayOfweek) {
        // Does nothing when the library is not loaded.
        if (_libLoaded) {
            _staticThis.native_setOSTime(year, month, day, hour, minute, sec,
                    msec, dayOfweek);
        }
    }

    /*
     * Requests permission from the native code to access the given range of
     * i/o ports. Always false on Windows or without the native library.
     */
    public final static boolean ioPerm(int from, int num, boolean turnOn) {
        boolean ret = false;
        if (!Misc.isWindows() && _libLoaded) {
            ret = _staticThis.native_ioperm(from, num, turnOn);
        }
        return ret;
    }

    /**
     * Reads a byte from an i/o port. ioPerm(port, 1, true) should be called
     * first. Not available on Windows.
     * 
     * @param port
     *            i/o port that should be read from.
     * @return int value read from the port, 0 if the native library is not
     *         loaded.
     */
    public final static int inB(int port) {
        // On Windows this throws, whether or not the library is loaded.
        if (Misc.isWindows()) {
            throw new UnsupportedOperationException("inB()");
        } else {
            int ret = 0;

            if (_libLoaded) {
                ret = _staticThis.native_inb(port);
            }
            return ret;
        }
    }

    /**
     * Writes a byte to an i/o port. Not available on Windows.
     * 
     */
    public final static void outB(int port, int value) {
        if (Misc.isWindows()) {
            throw new UnsupportedOperationException("outB()");
        } else {
            if (_libLoaded) {
                _staticThis.native_outb(port, value);
            }
        }
    }

    /**
     * Check if the current hardware is manufactured by the vendor. False if
     * the native library is not loaded.
     * 
     */
    public final static boolean isKMIHardware() {
        boolean ret = false;

        if (_libLoaded) {
            ret = _staticThis.native_isKMIHardware();
        }

        return ret;
    }

    /**
     * Returns 0 when the library is not loaded.
     */
    public final static long regCalc(int plevel, String field) {
        long ret = 0;
        if (_libLoaded) {
            ret = _staticThis.native_regCalc(plevel, field);
        }
        return ret;
    }

    public static void main(String args[]) {
        System.out.println("KMI java jsupport test.");
        System.out.println("MAC addr: " + JSupport.getMACAddr(true));

        System.out.println("Disk total: "
                + JSupport.getDiskKBTotal(".")
                + " KB");
        System.out.println("Disk avail: "
                + JSupport.getDiskKBAvailable(".")
                + " KB");

        System.out.println("Is KMI Hw: " + JSupport.isKMIHardware());

        System.out.println("regCalc: "
                + JSupport.regCalc(1, "(c) Copyright Example Systems Inc. All rights reserved."));

        int portLp0 = 0x379;
        // The port is read only after ioPerm has granted access to it.
        if(JSupport.ioPerm(portLp0, 1, true)) {
            int lp0Stat = JSupport.inB(portLp0);
            System.out.println("lp0 Stat  : " + lp0Stat);
        }
    }
}
