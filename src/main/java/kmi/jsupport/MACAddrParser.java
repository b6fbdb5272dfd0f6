/*
 * Finds a MAC address by running one system command (dmesg, ifconfig or "ipconfig /all") through
 * SystemCall.runWithStdIO with keyword patterns, then scanning each returned line in order for six
 * hex pairs joined by a separator. Each public parser returns the first hit as twelve hex digits
 * with the separators dropped, or null if no line matches or the command throws, in which case the
 * exception is logged.
 */
package kmi.jsupport;

import kmi.tools.Misc;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

public class MACAddrParser {
    public static String parseDMesg() {
        String found = null;
        String cmd = "dmesg";
        // Unix tools print the address with ':' between pairs, so both dmesg and ifconfig search
        // with ':'.
        String patterns[] = {"eth", "ddr", "DDR", "ne0", "le0", "de0", "lan0"};
        try {
            String results[] = SystemCall.runWithStdIO(cmd, null, patterns);
            if (results != null) {
                for (int i = 0; i < results.length; i++) {
                    found = searchForMACPattern(results[i], ':');
                    if (found != null)
                        break;
                }
            }
        } catch (Exception e) {
            UserMsg.error(e);
        }
        return found;
    }

    public static String parseIFConfig() {
        String found = null;
        String cmd = "ifconfig";
        String patterns[] = {"ether", "ddr", "DDR"};
        try {
            String results[] = SystemCall.runWithStdIO(cmd, null, patterns);
            if (results != null) {
                for (int i = 0; i < results.length; i++) {
                    found = searchForMACPattern(results[i], ':');
                    if (found != null)
                        break;
                }
            }
        } catch (Exception e) {
            UserMsg.error(e);
        }
        return found;
    }

    public static String parseIPConfig() {
        String found = null;
        String cmd = "ipconfig /all";
        String patterns[] = {"Physical Addr"};
        try {
            String results[] = SystemCall.runWithStdIO(cmd, null, patterns);
            if (results != null) {
                for (int i = 0; i < results.length; i++) {
                    // ipconfig prints physical addresses with '-' between pairs, so this parser
                    // searches with '-'.
                    found = searchForMACPattern(results[i], '-');
                    if (found != null)
                        break;
                }
            }
        } catch (Exception e) {
            UserMsg.error(e);
        }
        return found;
    }

    // separator should be ':' for Unix, '-' for Windows.
    private static String searchForMACPattern(String line, char separator) {
        // A MAC needs 17 chars: six pairs plus five separators. For "00:1A:2B:3C:4D:5E", k visits
        // i+2, i+5, ..., i+14, each a separator followed by two hex digits, and the result is
        // "001A2B3C4D5E".
        int i, k;
        boolean match = true;
        String found = null;
        for (i = 0; i < line.length(); i++) {
            if (Misc.isHexDigit(line.charAt(i))) {
                // If fewer than 17 chars remain, no later start can fit either, so the scan stops.
                if ((line.length() - i) < 17)
                    break; // not enough chars for MAC pattern

                // This index is in range because at least 17 chars remain from i.
                if (Misc.isHexDigit(line.charAt(i + 1))) {
                    for (k = (i + 2); k < (i + 17); k += 3) {
                        if (line.charAt(k) != separator
                            || !Misc.isHexDigit(line.charAt(k + 1))
                            || !Misc.isHexDigit(line.charAt(k + 2))) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        StringBuffer buf = new StringBuffer(16);
                        for (k = i; k < (i + 17); k += 3) {
                            buf.append(line.charAt(k));
                            buf.append(line.charAt(k + 1));
                        }
                        found = buf.toString();
                        break;
                    } else {
                        // Reset so the next start position is checked from scratch.
                        match = true;
                        // look for next char
                    }
                }
            }
        }

        // A result equal to this fixed value becomes null, so the caller's loop moves on to the
        // next line.
        if (found != null && found.equals("444553540000")) {
            found = null;
        }
        return found;
    }

    /**
     * Prints each parser's result in turn, or "null" where it found nothing.
     */
    public static void main(String args[]) {
        String mac = parseDMesg();
        System.out.println(mac);

        mac = parseIFConfig();
        System.out.println(mac);

        mac = parseIPConfig();
        System.out.println(mac);
    }
}
