package kmi.tools;

import java.awt.Toolkit;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

public class Misc
  {
    /** Platform agnostic string representing an End-Of-Line character(s). */
    public final static String EOL      = System.getProperty("line.separator");
    /** Platform agnostic string representing a directory separator. */
    public final static String FILESEP  = System.getProperty("file.separator");

    private static boolean _isWindows   = false;  // Used in isWindows().
    private static boolean _isLinux     = false;  // Used in isLinux().
    private static DateFormat _dateFormat = null;
    private static String _osName       = null;   // Used in getOSName().
    private static String _myIPAddr     = null;   // Last IP address determined.

      /**
       *  Sleep, in millisecond increments. An interrupt ends the sleep
       *  early and the interrupt status of the thread is restored.
       *
       *  @param msec The number of milliseconds to sleep for.
       *  @return True, or False if interrupted.
       */
    public static final boolean sleep(long msec)
      {
        // Determine the time at which the sleep should end.
        long endtime  = System.currentTimeMillis() + msec;
        // Sleeping in one-hour chunks and recomputing from endtime ties the total to the wall
        // clock over long waits.
        boolean sleep = true;

        // Sleep until the proper number of ms has elapsed.
        try
          {
            while(msec > (1000 * 60 * 60))
              {
                // More than an hour left, just sleep for the next hour.
                Thread.sleep(1000 * 60 * 60);

                // Re-calculate the amount of time remaining to sleep for.
                msec = endtime - System.currentTimeMillis();
              }

            if(msec > 0)
              {
                // Sleep can be odd, so we are at least striving for 1/100 sec.
                long extra = msec % 10;

                // Rounds the last chunk up to a multiple of 10 ms, so 23 ms becomes 30 ms. A zero
                // or negative msec skips the sleep and returns true.
                if(extra > 0)
                    msec += 10 - extra;

                Thread.sleep(msec);
              }
          }
        catch(InterruptedException e)
          {
            // Thread.sleep clears the interrupted flag when it throws. The finally block sets it
            // again so callers can still see it.
            sleep = false;
          }
        finally
          {
            // Restore the interrupt status before returning.
            if(!sleep)
                Thread.currentThread().interrupt();
          }  // end of finally block.

        // Return success/failure.
        return(sleep);
      }  // end of sleep().

      /**
       *  Sleep, in millisecond increments, without breaking out due to any
       *  interrupts.
       *
       *  @param msec The number of milliseconds to sleep for.
       *  @return void
       */
    public static final void absoluteSleep(long msec)
      {
        // Determine the time at which the sleep should end.
        long endtime  = System.currentTimeMillis() + msec;

        // msec must be 0 or more, since Thread.sleep throws IllegalArgumentException for a
        // negative value. An interrupt only restarts the loop with the time left, so the method
        // never returns before endtime and the interrupt is not passed on.
        do
          {
            // Sleep until the proper number of ms has elapsed.
            try
              {
                Thread.sleep(msec);
              }
            catch(InterruptedException e)
              {
              }  // end of try-catch clause.

            // Re-calculate the amount of time remaining to sleep for.
            msec = endtime - System.currentTimeMillis();
          } while(msec > 0);

        // Bail out of the method.
        return;
      }  // end of absoluteSleep().

      /**
       *  Sleep until a certain target time in milliseconds elapses. An
       *  interrupt ends the wait early and the interrupt status of the
       *  thread is restored.
       *
       *  @param msec The amount of time in ms to wait until.
       *  @return True, or False if interrupted.
       */
    public static final boolean waitUntil(long msec)
      {
        // msec is an absolute System.currentTimeMillis() value, not a duration. A time already
        // past returns true without sleeping.
        boolean rc = true;

        // Sleep until the proper number of ms has elapsed.
        try
          {
            long now  = 0;
            // Each pass sleeps half the time left (100 ms left gives about 50, 25, 12, 6 ms and so
            // on), so the wake-up does not overshoot. The final millisecond is spent re-polling
            // the clock with sleeps of 0.
            while((now = System.currentTimeMillis()) < msec)
                Thread.sleep((msec - now) / 2);
          }
        catch(InterruptedException e)
          {
            // Restore the interrupt status before returning.
            rc = false;
            Thread.currentThread().interrupt();
          }  // end of try-catch clause.
        return(rc);
      }  // end of waitUntil().

      /**
       *  Sends a system beep.
       *
       *  @return void
       */
    public static final void beep()
      {
        // Get the default tool kit, then beep.
        Toolkit.getDefaultToolkit().beep();
      }  // end of beep().

      /**
       *  Returns the integer value represented by the passed in string.
       *  If the decimal part can't be parsed, the whole string is parsed
       *  as hexadecimal instead.
       *
       *  @param valstr The string value of the integer.
       *  @return The integer value.
       */
    public static final int atoi(String valstr)
      {
        int rval = 0;
        // Only the leading signed decimal digits count, so " 42abc" gives 42 and "+7" gives 7. A
        // null or all-blank string gives 0.
        String intstr = extractIntStr(valstr);

        if(intstr != null)
          {
            try
              {
                rval =Integer.parseInt(intstr);
              }
            catch(Exception e)
              {
                // Reached when the decimal part is empty, a lone '-', or out of int range. The
                // whole original string then goes to htoi, so "FF" gives 255, while "0x1F" gives 0
                // because "0" parses as decimal first.
                rval = htoi(valstr);
              }
          }  // end of if()
        return(rval);
      }  // end of atoi().

      /**
       *  Returns the long value represented by the passed in string.
       *  If the decimal part can't be parsed, the whole string is parsed
       *  as hexadecimal instead.
       *
       *  @param valstr The string value of the integer.
       *  @return The integer value.
       */
    public static final long atol(String valstr)
      {
        long rval = 0;
        // Follows the same rules as atoi, over the long range.
        String intstr = extractIntStr(valstr);

        if(intstr != null)
          {
            try
              {
                rval = Long.parseLong(intstr);
              }
            catch(Exception e)
              {
                rval = htol(valstr);
              }
          }  // end of if()
        return(rval);
      }  // end of atol().

      /**
       *  Returns the float value represented by the passed in string,
       *  or 0 if it can't be parsed.
       *
       *  @param valstr The string value of the float.
       *  @return The float value.
       */
    public static final float atof(String valstr)
      {
        float rval = 0;

        // A null, blank or unparseable string gives 0. Text after the number is ignored, so
        // "2.5kg" gives 2.5.
        if((valstr = extractFloatStr(valstr)) != null)
          {
            try
              {
                rval = Float.parseFloat(valstr);
              }
            catch(Exception e)
              {
              }
          }  // end of if()
        return(rval);
      }  // end of atof().

      /**
       *  Returns the double value represented by the passed in string,
       *  or 0 if it can't be parsed.
       *
       *  @param valstr The string value of the double.
       *  @return The double value.
       */
    public static final double atod(String valstr)
      {
        double rval = 0;
        // Follows the same rules as atof, at double precision.
        if((valstr = extractFloatStr(valstr)) != null)
          {
            try
              {
                rval = Double.parseDouble(valstr);
              }
            catch(Exception e)
              {
              }
          }  // end of if()
        return(rval);
      }  // end of atod().

      /**
       *  Returns the String representation a hex value.
       *
       *  @param value  The integer to convert to a string.
       *  @param digits The number of hex digits to return.
       *  @return The String
       */
    public static final String toHex(int value, int digits)
      {
        // The int is widened with its sign, so a negative value carries leading F digits that the
        // clip removes: toHex(-1, 4) gives "FFFF".
        return(toHex((long)value, digits));
      }  // end of toHex().

      /**
       *  Returns the String representation a hex value.
       *
       *  @param value  The long to convert to a string.
       *  @param digits The number of hex digits to return.
       *  @return The String
       */
    public static final String toHex(long value, int digits)
      {
        // Pads or clips to exactly digits characters, keeping the low-order ones: 255 with 4 gives
        // "00FF", and 0x12345 with 4 gives "2345". digits must be 0 or more for substring.
        String rval = null;

        // Initialize the return string to uppercase hex.
        rval = Long.toHexString(value).toUpperCase();

        // Pad out the leading 0's.
        while(rval.length() < digits)
            rval = "0" + rval;

        // Clip off any excess digits.
        rval = rval.substring(rval.length() - digits);

        // Return the hex representation to the caller.
        return(rval);
      }  // end of toHex().

      /**
       *  Returns the String representation of an integer.
       *
       *  @param value  The integer to convert to a string.
       *  @param digits The number of decimal digits to return.
       *  @return The String
       */
    public static final String itoa(int value, int digits)
      {
        return(ltoa(value, digits));
      }  // end of itoa().

      /**
       *  Returns the String representation of a long value.
       *
       *  @param value  The long to convert to a string.
       *  @param digits The number of decimal digits to return.
       *  @return The String
       */
    public static final String ltoa(long value, int digits)
      {
        // Zeros go after the minus sign, and the sign counts toward digits, so -5 with 3 gives
        // "-05". A value already that wide is not clipped.
        String rval = "" + value;

        while(rval.length() < digits)
          {
            // Less digits in the string then requested. Prepend a 0.
            if(value < 0)
                rval = "-0" + rval.substring(1);
            else
                rval = "0" + rval;
          }  // end of while()
        return(rval);
      }  // end of ltoa().

      /**
       *  Returns the integer value represented by the passed in string.
       *  The string is assumed to be hexadecimal.
       *
       *  @param valstr The string value of the integer.
       *  @return The integer value.
       */
    public static final int htoi(String valstr)
      {
        // valstr must not be null. Leading blanks, '0' and 'X' in any mix are skipped, then hex
        // digits are read up to the first other char: "0x1f" gives 31, " ff-" gives 255, and "0"
        // or "" gives 0. Past 8 significant digits the value wraps, as int arithmetic does.
        int ival  = 0;
        int idx   = 0;
        char ch   = '0';
        int slen  = 0;

        // Convert the string to uppercase.
        valstr= valstr.toUpperCase();
        slen  = valstr.length();

        // Strip out any leading spaces or 0X.
        for(idx = 0; idx < slen; ++idx)
          {
            ch = valstr.charAt(idx);
            if((Character.isWhitespace(ch) == true) ||
               (ch == '0') || (ch == 'X'))
                continue;
            break;
          }  // end of for()

        // Return immediately if reached the end of the string.
        if(idx >= slen)
            return(0);

        // Parse out the hex string.
        for(; idx < slen; ++idx)
          {
            ch = valstr.charAt(idx);
            if(ch >= 'A' && ch <= 'F')
              {
                ival *= 16;
                ival += (ch - 'A' + 10);
              }  // end of if()
            else if(ch >= '0' && ch <= '9')
              {
                ival *= 16;
                ival += (ch - '0');
              }  // end of else if()
            else    // Not a hex digit.
                break;
          }  // end of for()
        return(ival);
      }  // end of htoi().

      /**
       *  Returns the long value represented by the passed in string.
       *  The string is assumed to be hexadecimal.
       *
       *  @param valstr The string value of the integer.
       *  @return The integer value.
       */
    public static final long htol(String valstr)
      {
        // Follows the same rules as htoi with long arithmetic, wrapping past 16 significant
        // digits.
        long lval = 0;
        int idx   = 0;
        char ch   = '0';
        int slen  = 0;

        // Convert the string to uppercase.
        valstr= valstr.toUpperCase();
        slen  = valstr.length();

        // Strip out any leading spaces or 0X.
        for(idx = 0; idx < slen; ++idx)
          {
            ch = valstr.charAt(idx);
            if((Character.isWhitespace(ch) == true) ||
               (ch == '0') || (ch == 'X'))
                continue;
            break;
          }  // end of for()

        // Return immediately if reached the end of the string.
        if(idx >= slen)
            return(0);

        // Parse out the hex string.
        for(; idx < slen; ++idx)
          {
            ch = valstr.charAt(idx);
            if(ch >= 'A' && ch <= 'F')
              {
                lval *= 16;
                lval += (ch - 'A' + 10);
              }  // end of if()
            else if(ch >= '0' && ch <= '9')
              {
                lval *= 16;
                lval += (ch - '0');
              }  // end of else if()
            else    // Not a hex digit.
                break;
          }  // end of for()
        return(lval);
      }  // end of htol().

      /**
       *  Helper methods to extract the string portion of a String representing
       *  an integer. (Used by atoi(), atol() methods.
       */
    private static String extractIntStr(String valstr)
      {
        // Returns an optional '-' and the decimal digits that follow leading blanks, never a '+'.
        // It returns null for a null or all-blank string, and "" or "-" when no digit follows,
        // which makes the caller's parse fail.
        int slen    = -1;
        int idx     = 0;
        int start   = 0;
        char ch     = '0';
        String rval = null;

        if(valstr == null)
            return(rval);

        // Parse out the string.
        slen = valstr.length();

        // Strip any leading whitespace chars.
        for(idx = 0; idx < slen; ++idx)
            if(Character.isWhitespace(valstr.charAt(idx)) == false)
                break;

        // Did we hit the end of the string?
        if(idx >= slen)
            return(rval);

        // Check for a leading '-' or '+' chars. A '+' is not kept.
        start = idx;
        ch = valstr.charAt(idx);
        if(ch == '-')
            ++idx;
        else if(ch == '+')
          {
            ++idx;
            // Moving start past the '+' leaves it out of the returned text.
            ++start;
          }  // end of else if()

        // Locate the terminating digit char.
        for(; idx < slen; ++idx)
          {
            ch = valstr.charAt(idx);
            if(Character.isDigit(ch) == false)
                break;
          }  // end of for()

        // Return the numeric portion of the string as a substring.
        rval = valstr.substring(start, idx);
        return(rval);
      }  // end of extractIntStr().

    private static String extractFloatStr(String valstr)
      {
        // Accepts an optional sign, at most one '.' before any exponent, one 'e' or 'E', and one
        // sign after it. "-1.5e-3kg" yields "-1.5e-3" and "+.5" yields ".5". A trailing "1e" is
        // returned as is and left for the parse to reject.
        int slen        = -1;
        int idx         = 0;
        int start       = 0;
        char ch         = '0';
        String rval     = null;
        boolean hasDot  = false;      // Used in extractFloatStr().
        boolean hasE    = false;      // Used in extractFloatStr().
        boolean hasExpSign = false;   // Used in extractFloatStr().

        if(valstr == null)
            return(rval);

        // Parse out the string.
        slen = valstr.length();

        // Strip any leading whitespace chars.
        for(idx = 0; idx < slen; ++idx)
            if(Character.isWhitespace(valstr.charAt(idx)) == false)
                break;

        // Did we hit the end of the string?
        if(idx >= slen)
            return(rval);

        // Check for a leading '-' or '+' chars. A '+' is not kept.
        start = idx;
        ch = valstr.charAt(idx);
        if(ch == '-')
            ++idx;
        else if(ch == '+')
          {
            ++idx;
            ++start;
          }  // end of else if()

        // Check for a decimal point as the first character, possibly
        // folowing a sign character.
        if(idx < slen && valstr.charAt(idx) == '.')
          {
            // No numeric digits preceded the '.' char.
            hasDot = true;
            ++idx;
          }  // end of if()

        // Locate the terminating digit char.
        for(; idx < slen; ++idx)
          {
            ch = valstr.charAt(idx);
            if(Character.isDigit(ch))
                continue;

            // Handle the occurance decimal points.
            if(hasDot == false && hasE == false && ch == '.')
              {
                hasDot = true;
              }
            else if(hasE == false && (ch == 'E' || ch == 'e'))
              {
                hasE = true;
              }  // end of else if()
            else if(hasE == true && hasExpSign == false &&
                    (ch == '-' || ch == '+'))
              {
                // Set once the exponent has its sign, whether '-' or '+'.
                hasExpSign = true;
              }
            else
                break;
          }  // end of for()

        // Return the numeric portion of the string as a substring.
        rval = valstr.substring(start, idx);
        return(rval);
      }  // end of extractFloatStr().

      /**
       *  Returns true if the value of the character passed in is a
       *  member of the set of characters that make up a hex number,
       *  or false otherwise.
       *
       *  @param digit  The character to be tested.
       *  @return Boolean true if its one of the hex digit characters,
       *    else a Boolean false.
       */
    public static final boolean isHexDigit(char digit)
      {
        // Character.isDigit also accepts non-ASCII decimal digits, which htoi and htol do not
        // parse.
        boolean rc = false;

        // See if its one of the hex digits.
        if(Character.isDigit(digit))
            return(true);

        switch(digit)
          {
            case 'a':
            case 'A':
            case 'b':
            case 'B':
            case 'c':
            case 'C':
            case 'd':
            case 'D':
            case 'e':
            case 'E':
            case 'f':
            case 'F':
                rc = true;
          }
        return(rc);
      }  // end of isHexDigit().

      /**
       *  Returns the string representation of a double rounded to the
       *  desired number of decimal points.
       *
       *  @param val    The double value to round and convert to a string.
       *  @param places The number of digits to include past the decimal point.
       *  @return The string representation of the rounded value.
       */
    public static String places(double val, int places)
      {
        // Scales by 10 per place, then rounds to a long: 3.14159 with 2 gives 314, printed as
        // "3.14". With zero or negative places the rounded whole number is printed; -2.5 rounds to
        // -2, since Math.round rounds half up.
        int idx   = 0;
        long lval = 0;

        for(idx = places; idx > 0; --idx)
            val *= 10;
        lval = Math.round(val);
        return(Misc.places(lval, places));
      }  // end of places();

      /**
       *  Returns the string representation of the integer placed places to the
       *  right of the decimal point.
       *
       *  @param val    The int value to round and convert to a string.
       *  @param places The number of digits to include past the decimal point.
       *  @return The string representation of the rounded long.
       */
    public static String places(int val, int places)
      {
        // Prints val as if divided by 10^places: 1234 with 2 gives "12.34", and -5 with 2 gives
        // "-0.05". The sign is set aside so both parts come from the magnitude.
        String rval= null;

        if(places > 0)
          {
            int ires = 0;
            int left = 0;
            int right= 0;
            int idx  = 0;
            String sign = "";
            String rs= "";

            // Create the left hand string.
            if(val < 0)
              {
                sign = "-";
                val= -val;
              }  // end of if()

            // Determine ires, the portion of the resulting value to the
            // right of the decimal point.
            ires = 1;
            for(idx = 0; idx < places; ++idx)
                ires *= 10;

            // Compute the parts of the resulting value.
            right = val % ires;
            left  = val / ires;

            // Construct the fractional part of the result.
            rs = "";
            rs += right;
            // Zero-pads the fraction, so 5 with 2 places prints as "05", not "5".
            while(rs.length() < places)
                rs = '0' + rs;

            // Return the formatted value.
            rval= sign + left + "." + rs;
          }  // end of if()
        else
          {
            // Specifying -1 or 0 places to the right of the decimal
            // point causes the method to simply place the value into
            // a string.
            rval = "" + val;
          }  // end of else()
        return(rval);
      }  // end of places();

      /**
       *  Returns the string representation of the long placed places to the
       *  right of the decimal point.
       *
       *  @param val    The long value to round and convert to a string.
       *  @param places The number of digits to include past the decimal point.
       *  @return The string representation of the rounded long.
       */
    public static String places(long val, int places)
      {
        // Follows the same rules as the int version, over the long range.
        String rval= null;

        if(places > 0)
          {
            long ires = 0;
            long left = 0;
            long right= 0;
            int idx   = 0;
            String sign = "";
            String rs = "";

            // Create the left hand string.
            if(val < 0)
              {
                sign = "-";
                val= -val;
              }  // end of if()

            // Determine ires, the portion of the resulting value to the
            // right of the decimal point.
            ires = 1;
            for(idx = 0; idx < places; ++idx)
                ires *= 10;

            // Compute the parts of the resulting value.
            right = val % ires;
            left  = val / ires;

            // Construct the fractional part of the result.
            rs = "";
            rs += right;
            while(rs.length() < places)
                rs = '0' + rs;

            // Return the formatted value.
            rval= sign + left + "." + rs;
          }  // end of if()
        else
          {
            // Specifying -1 or 0 places to the right of the decimal
            // point causes the method to simply place the long into
            // a string.
            rval = "" + val;
          }  // end of else()
        return(rval);
      }  // end of places();

      /**
       *  Returns the OS this program is running under.
       *
       *  Note that there is an initialization dependency on this method
       *  because the _isWindows and _isLinux members are initialized from
       *  here. So please be careful about calling this method, and _most_
       *  other Misc methods, from within static variable initializers or
       *  within blocks.
       * 
       *  @return String representing the detected OS.
       */
    public static String getOSName()
      {
        // The first call fixes the name and the Windows and Linux flags. Later calls return the
        // cached name and never change the flags.
        if(_osName != null)
            return(_osName);

        // What OS are we on?
        String osname = System.getProperty("os.name").toLowerCase();
        // Tests run on the lowercased os.name in this order, and the first match wins. A name
        // starting with "mac" and ending in 'x' gives "macosx". A name matching none is kept
        // lowercased, with blanks turned into underscores.
        if(osname.indexOf("windows") != -1)
          {
            // Reduce the number of permutations of windows by lumping
            // together all the windows varients.
            osname = "win";
            _isWindows = true;
          }  // end of if()

        // Are we running on a linux variant?
        else if(osname.indexOf("linux") != -1)
          {
            osname = "linux";
            _isLinux = true;
          }  // end of else if()

        // Are we running on a solaris machine?
        else if(osname.indexOf("solaris") != -1)
            osname = "solaris";

        // Are we running on a mac?
        else if(osname.startsWith("mac"))
            osname = osname.endsWith("x") ? "macosx" : "mac";

        // Are we running on a BSD system?
        else if(osname.indexOf("bsd") != -1)
            osname = "bsd";

        // Are we running on a AIX system.
        else if(osname.indexOf("aix") != -1)
            osname = "aix";

        // Are we running on a HP-UX system?
        else if(osname.startsWith("hp"))
            osname = "hpux";

        // Finally, are we running on any unix system?
        else if(osname.indexOf("unix") != -1)
            osname = "unix";

        // Replace any embeded blanks with underscores before returning.
        _osName = osname.replace(' ', '_');
        return(_osName);
      }  // end of getOSName().

      /**
       *  Returns true if running under a Windows OS, or false otherwise.
       * 
       *  @return Boolean true, or false.
       */
    public static final boolean isWindows()
      {
        // getOSName sets _isWindows on its first call, so it must run before the flag is read.
        getOSName();
        return(_isWindows);
      }  // end of isWindows().

      /**
       *  Returns true if running under a Linux OS, or false otherwise.
       * 
       *  @return Boolean true, or false.
       */
    public static final boolean isLinux()
      {
        // getOSName must run first so that _isLinux is set.
        getOSName();
        return(_isLinux);
      }  // end of isLinux().

      /**
       *  Method to read an exact number of bytes from a InputStream,
       *  repeating the read until all requested bytes have arrived.
       * 
       *  @param istream    The InputStream to read bytes from.
       *  @param buf        The byte array to read bytes into.
       *  @param off        The offset to start writting into the buf array from.
       *  @param count      The number of bytes to read from the istream.
       *  @throws IOException as this is the type of exception thrown by
       *    read(..), or EOFException if the stream ends early.
       */
    public static final void readFully(InputStream istream,
        byte[] buf, int off, int count) throws IOException
      {
        // A count of 0 returns after one read, because read returns 0 for a zero length. A partial
        // read advances off and shrinks count. A -1 before all bytes arrive throws EOFException,
        // leaving the bytes read so far in buf.
        int num = 0;

        while(true)
          {
            num = istream.read(buf, off, count);
            if(num >= count)
                break;
            if(num < 0)
                throw(new EOFException());
            off += num;
            count -= num;
          }  // end of for(;;)
        return;
      }  // end of readFully().

    public final static synchronized String dateToGMTString(Date d)
      {
        // The format is built once and shared by later calls, one at a time. It prints day, short
        // month name, four-digit year, 24-hour time and the zone name, always in GMT.
        if(_dateFormat == null)
          {
            SimpleTimeZone tzGMT = new SimpleTimeZone(0, "GMT");
            _dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss zzz");
            _dateFormat.setTimeZone(tzGMT);
          }  // end of if()
        return(_dateFormat.format(d));
      }  // end of dateToGMTString().


      /*
       *  Routine to return the outside IP address of this host.
       *
       *  @param forceIPAddr  A supplied address to return (if not null).
       *  @return IP-Addr, or null if none was found.
       */
    public final static String getMyOutsideIPAddress(String forceIPAddr)
      {
        // A non-null forceIPAddr is returned as given, unchecked and not stored. Every other
        // successful path stores its result in _myIPAddr before returning.
        if(forceIPAddr != null)
            return(forceIPAddr);

        // Start out assuming our host address and check the usual suspects.
        if(isWindows() == false)
          {
            // Attempt to execute the script to infer the appropriate IP
            // address of the host.
            String   cmd = "kmiipaddr_" + getOSName();
            // The command name carries the OS name from getOSName, for example "kmiipaddr_linux".
            try
              {
                // Execute the script to get the IP address of the host.
                String[] result = SystemCall.runWithStdIO(cmd, null, null);
                if(result != null && result.length > 0)
                  {
                    // If the data returned looks like an IP-Address then return it.
                    if(result[0].length() >= 7 && result[0].length() <= 15)
                      {
                        // Return the IP address.
                        _myIPAddr = result[0];
                        return(_myIPAddr);
                      }  // end of if()
                  }  // end of if()
              }  // end of try block.
            catch(Exception exc)
              {
                // A failed command falls through to the host address lookup below.
                System.err.println("Unable to execute " + cmd);
              } // end of catch().
          }  // end of if()
        else
          {
            // On Windows, read the address from the config file.
            ConfigFile cfg = new ConfigFile("OutsideIPAddr.cfg");
            try
              {
                // Read any settings that might have been configured.
                cfg.read();

                // Pickup the IP address specified in the config file.
                String result = cfg.getValue("ipaddr");
                // The configured value is used whenever it has 4 or more characters.
                if(result != null)
                  {
                    // If the data returned looks like an IP-Address then return it.
                    if(result.length() >= 4)
                      {
                        // Return the IP address.
                        _myIPAddr = result;
                        return(_myIPAddr);
                      }  // end of if()
                  }  // end of if()
              }  // end of try block.
            catch(IOException exc)
              {
                // NO-OP.
              }  // end of catch().
          }  // end of else()

        // Punt. Use the first non-loop-back address of the host.
        try
          {
            // Initialize for the returning a valid result.
            String addr   = null;
            // Both branches end here when they found nothing usable. The first address not
            // starting with "127.0." wins; null comes back if all addresses are loopback or the
            // lookup fails.
            InetAddress host  = InetAddress.getLocalHost();
            InetAddress[] as  = InetAddress.getAllByName(host.getHostName());

            // Look for a non-loop-back address in the result.
            int idx = 0;
            for(idx = 0; idx < as.length; ++idx)
              {
                addr = as[idx].getHostAddress();
                if(addr.startsWith("127.0.") == false)
                  {
                    // Non-loopback address. Return using it.
                    _myIPAddr = addr;
                    return(_myIPAddr);
                  }  // end of if()
              }  // end of if()
          }  // end of try block.
        catch(Exception exc)
          {
            exc.printStackTrace();
          }  // end of catch().
        return(null);
      }  // end of getMyOutsideIPAddress().


      /*
       *  Routine to return the IP address LAN clients must be given
       *  to access this machine (aka system). Attempts to avoid
       *  loopback interfaces.
       *
       *  @param preferIPv6 True when this host has both IPv4 and IPv6
       *    addresses on the interface that is in use by the peer,
       *    but the IPv6 address is preferred over the IPv4 address.
       *  @return IP-Addr used by LAN peers to contact this host. Intended
       *    to be placed in the destination field of packet headers.
       */
    public static final String getMyInsideIPAddress(boolean preferIPv6)
      {
        // Any exception below skips to the outside-address fallback. This method never returns
        // null; its final answer is the IPv4 loopback text.
        try
          {
            // Start out assuming our host address and check the usual suspects.
            if(System.getProperty("java.vm.name").equalsIgnoreCase("J9") == true)
              {
                // For IBM's J9 VM take the first non-loopback address of any kind.
                InetAddress host  = InetAddress.getLocalHost();
                // On this path the first address whose text does not start with "127.0." is taken,
                // whatever its family.
                InetAddress[] as  = InetAddress.getAllByName(host.getHostName());

                // Look for a non-loop-back address in the result.
                int idx = 0;
                for(idx = 0; idx < as.length; ++idx)
                  {
                    String addr = as[idx].getHostAddress();
                    if(addr.startsWith("127.0.") == false)
                      {
                        // Non-loopback address. Return using it.
                        _myIPAddr = addr;
                        return(_myIPAddr);
                      }  // end of if()
                  }  // end of if()
              }  // end of if()

            else
              {
                // For other VM's check the type of each address.
                if(preferIPv6)
                  {
                    // Start by seeing if there is an IPv6 address associated with
                    // this host, and if so use that.
                    InetAddress host = Inet6Address.getLocalHost();
                    // getLocalHost and getAllByName are static InetAddress methods, so this lookup
                    // returns both families. The instanceof test below keeps the IPv6 ones.
                    InetAddress[] as = Inet6Address.getAllByName(host.getHostName());

                    // Now, look for a non-loop-back address in the result.                 
                    int idx;
                    for(idx = 0; idx < as.length; ++idx)
                      {
                        // Get the address and truncate it at the scope ID.
                        String addr = as[idx].getHostAddress();
                        // The scope ID follows '%', so "fe80::1%eth0" becomes "fe80::1".
                        if(as[idx] instanceof Inet6Address && !as[idx].isLoopbackAddress())
                          {
                            // Its a non-loopback IPv6 address, get only the portion before
                            // the '%' char.
                            StringTokenizer st = new StringTokenizer(addr, "%");

                            // Return the non-scoped IPv6 address to the caller.
                            _myIPAddr = st.nextToken();
                            return(_myIPAddr);
                          }  // end of if()
                      }  // end of for()
                  }

                // At this point either preferIPv6 was false or the above was unable to
                // find a non-loopback IPv6 address to use.
                InetAddress host  = InetAddress.getLocalHost();
                // Reached when preferIPv6 is false or no non-loopback IPv6 address exists. Only
                // IPv4 addresses are accepted here.
                InetAddress[] as  = InetAddress.getAllByName(host.getHostName());
                for(int idx = 0; idx < as.length; ++idx)
                  {
                    // Get the IPv4 address and ensure it isn't a loopback iface.
                    String addr = as[idx].getHostAddress();
                    if(as[idx] instanceof Inet4Address && !as[idx].isLoopbackAddress())
                      {
                        // Return non-looped back IPv4 address to the caller.
                        _myIPAddr = addr;
                        return(_myIPAddr);
                      }  // end of if()
                  }  // end of if()
              }  // end of else()
          }  // end of try block.
        catch(Exception exc)
          {
            // Errors are printed, not thrown, and the fallback below still runs.
            exc.printStackTrace();
          }  // end of catch().

        // Punt. Call getMyOutsideIPAddress(..) to use its knowledge of the environment.
        String outsideAddr = getMyOutsideIPAddress(null);
        if(outsideAddr != null)
            return(outsideAddr);

        // Our absolute last attempt at a sane value.
        return("127.0.0.1");
      }  // end of getMyInsideIPAddress().


      /**
       * Is the supplied IPv4 address related to a USB ethernet partner?
       *
       * @param dstIPAddr  The IPv4 address to test out.
       * @return True if it is the USB address we peer with, else False.
       */
    public static boolean isUSB(String dstIPAddr)
      {
        // This is an exact text match, so dstIPAddr must not be null.
        if(dstIPAddr.equals("1.9.9.2") == true)
          {
            return(true);
          }  // end of if()
        else
          {
            return(false);
          }
      }  // end method isUSB().


      /**
       * Is the supplied IPv4 address related to a PPP partner?
       *
       * @param dstIPAddr  The IPv4 address to test out.
       * @return True if it is in the PPP address range we peer with, else False.
       */
    public static boolean isPPP(String dstIPAddr)
      {
        // Any address text starting with "10.9.9." matches.
        if(dstIPAddr.startsWith("10.9.9.") == true)
          {
            return(true);
          }  // end of if()
        else
          {
            return(false);
          }
      }  // end method isPPP().


      /*
       *  Routine to determine the IP address the host to use when sending data to
       *  a LAN peer. Attempts to use the NIC closest to the destination address.
       *
       *  @param dstIPAddr  The IP-address where packet are going to be sent to.
       *  @return The appropriate IP address of this host to use when addressing
       *    packets going to dstIPAddr, or null if dstIPAddr doesn't have four
       *    dotted parts.
       */
    public static final String determineIPAddresstoUse(String dstIPAddr)
      {
        // Default to the outside address of this host.
        String rval = getMyOutsideIPAddress(null);

        // Default IP address of an Android Tablet or the Linux PPP side.
        String androidT = "1.9.9.2";
        String linuxPPP = "1.9.9.1";
        String wifiClnt = "10.9.9.2";
        String wifiSrvr = "10.9.9.1";

        // A failure reading the config file is reported, and the address rules below still apply.
        try
          {
            // Look for the existance of OutsideIPAddr.cfg first.
            if(new File("OutsideIPAddr.cfg").exists() == true)
              {
                // Create an instance of the OutsideIPAddr.cfg file.
                ConfigFile cfgFile = new ConfigFile("OutsideIPAddr.cfg");

                // Read the config values.
                cfgFile.read();

                // Is there an Override network specified?
                String overNet = cfgFile.getValue("Override", null);
                if(overNet != null && dstIPAddr.startsWith(overNet) == true)
                  {
                    // Use the IP address of the "External" NIC.
                    rval = getMyOutsideIPAddress(null);

                    // Return this address as the one to use.
                    return(rval);
                  }  // end of if()
              }  // end of if()
          }  // end of try block.
        catch(Exception exc)
          {
            UserMsg.error("Exception in trying to get override IP address: " + exc);
          }  // end of catch();

        // Obtain the tokens in the destination IP address.
        StringTokenizer topTkn = new StringTokenizer(dstIPAddr, "."); 

        // RFC 1918 - Address Allocation for Private Internets.
        // Class Start IP      End IP         No. of Hosts
        //  A     10.0.0.0     10.255.255.255 16,777,216
        //  B     172.16.0.0   172.31.255.255 1,048,576
        //  C     192.168.0.0  192.168.255.255 65,536
        //
        // A destination in one of these private ranges is addressed using the
        // inside address of this host.
        if(topTkn.countTokens() == 4)
          {
            // Since the two tokens that indicate the RFC address segments are the first two,
            // grab the tokens.
            int rfc1918Msb = Misc.atoi(topTkn.nextToken());
            // Only the first one or two octets decide the branch. atoi reads leading digits, so an
            // octet written "12x" counts as 12.
            switch(rfc1918Msb)
              {
                // rfc1918B is declared in this case, but the whole switch is one scope and the 172
                // case reuses it. This case must stay textually above that one to compile.
                case 192:
                    // Class C address.
                    int rfc1918B = Misc.atoi(topTkn.nextToken());
                    if(rfc1918B == 168)
                      {
                        // Get the inside address.
                        rval = Misc.getMyInsideIPAddress(false);
                      }  // end of if()
                    break;
                case 172:
                    // Class B address.
                    rfc1918B = Misc.atoi(topTkn.nextToken());
                    if(rfc1918B >= 16 && rfc1918B <= 31)
                      {
                        // Get the inside address.
                        rval = Misc.getMyInsideIPAddress(false);
                      }  // end of if()
                    break;
                case 10:
                    // Class A address.
                    rval = Misc.getMyInsideIPAddress(false);

                    // Peer is the Android Tablet.
                    if(dstIPAddr.equals(androidT) == true)
                      {
                        rval  = linuxPPP;
                      }  // end of if()

                    // Peer is the WiFi client, answer with the server side.
                    if(dstIPAddr.equals(wifiClnt) == true)
                      {
                        // Each test compares dstIPAddr, not rval, so the next test cannot undo
                        // this swap.
                        rval  = wifiSrvr;
                      }  // end of if()

                    // Peer is the WiFi server, answer with the client side.
                    if(dstIPAddr.equals(wifiSrvr) == true)
                      {
                        rval  = wifiClnt;
                      }  // end of if()
                    break;
                case 254:
                    // IPv6 link local addr.
                    int rfc4291B = Misc.atoi(topTkn.nextToken());
                    // fe80::/10 begins with byte 0xFE (254) followed by 0x80 to 0xBF (128 to 191).
                    // Here those bytes are read as dotted decimal octets.
                    if(rfc4291B >= 128 && rfc4291B < 192)
                      {
                        // Return an IPv6 addr.
                        rval = Misc.getMyInsideIPAddress(true);
                      }  // end of if()
                    break;

                // Check for Linux connectivity to Android Tablets.
                default:
                    if(dstIPAddr.equals(androidT) == true)
                      {
                        rval  = linuxPPP;
                      }  // end of if()
              }  // end of switch().
            // Four parts always return here. The value is null if no outside address was found and
            // no rule replaced it.
            return(rval);
          }  // end of if()
        // Text without exactly four '.'-separated parts, such as an IPv6 literal, gets null.
        return(null);
      }  // end of determineIPAddresstoUse().


      /*
       *  Convenience function to clip a PCM sample at a certain bound. Assums
       *  that the clipping bound is in the same range as the max passed in
       *  sample value.
       *
       *  @param val    The PCM value to clip.
       *  @param clip   The max/min PCM value.
       */
    public final static int sampleClip(int val, int clip)
      {
        // Bounds val to the range -clip to clip, and clip is expected to be 0 or more. With clip
        // 32767, 40000 gives 32767 and -40000 gives -32767.
        int rval = 0;

        // Place the max range of the val at clip.
        rval = val > clip ? clip : val;

        // Now make sure its not +/- the full scale range.
        rval = rval < -clip ? -clip : rval;
        return(rval);
      }  // end of sampleClip().


      /*
       * Base64 encoding of a String.
       *
       * @param strVal The String value to encode into base64.
       * @return The base 64 representation of strVal.
       */
    public static String base64(String strVal)
      {
        // Encodes the chars of strVal as base64 with '=' padding, one byte (the low 8 bits) per
        // char, so "Man" gives "TWFu". An empty string returns "" at once; without that early
        // return the first read would take -1 as a char.
        char buf[] = new char[80];           // Char buffer.
        int bitsInCTR = 0;                  // Num bits in bitCTR.
        long bitCTR = 0;                     // Accumulator for 8-bit chunks.
        String b64Str = "";                  // Base64 encoded string.
        String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        int offset = 0;                     // Async offset in base64 buffer.
        int lastBitCTR = 0;                 // Bits in bitCTR after EOF.
        int inIdx = 0;                      // Input character index.
        int rawCh = 0;                      // Lookahead character, -1 at end of input.
        // 0x08000 marks that no lookahead char is buffered yet, so only the first pass reads ch
        // straight from the string. Every later pass takes ch from the char read ahead on the pass
        // before.
        int nextCh = 0x08000;               // Buffered lookahead, 0x08000 if none yet.
        boolean draining = false;           // Are we draining bitCTR?
        int ch = 0;                         // Char being encoded.

        // Nothing to encode.
        if(strVal.length() == 0)
            return(b64Str);

        /*
         * Read the next character of input.
         */
        while((rawCh >= 0) || (bitsInCTR != 0))
          {
            /*
             * Read the next 8 bits worth of data and use that to populate
             * the bitCTR.
             */
            if((rawCh >= 0) && (draining == false))
              {
                if(nextCh == 0x08000)
                  {
                    if(inIdx < strVal.length())
                        ch = strVal.charAt(inIdx++);
                    else
                        ch = -1;
                  }  // end of if()
                else
                    ch = nextCh;

                /*
                 * Now, read the *next* character.
                 */
                if(inIdx < strVal.length())
                    nextCh = rawCh = strVal.charAt(inIdx++);
                else
                  {
                    // Setting rawCh to -1 stops further reads. The outer loop then keeps running
                    // only while bits remain, and that pass does the draining.
                    nextCh = rawCh = -1;
                  }  // end of else
              }  // end of if()
            else
              {
                // On the draining pass, zero bits are shifted in so the leftover 2 or 4 bits form
                // one last 6-bit digit. lastBitCTR keeps the leftover count so the padding below
                // can be chosen.
                draining = true;
                ch = 0;
                lastBitCTR = bitsInCTR;
              }  // end of else

            /*
             * Bump the bit counter with the char data.
             */
            if((draining == false) || (bitsInCTR != 0))
              {
                // Leftover counts between bytes are always 0, 2 or 4, so the counter peaks at 12
                // bits before digits are taken out.
                bitCTR = (bitCTR << 8) | (ch & 0x0FF);
                bitsInCTR += 8;
              }  // end of if()

            /*
             * While we have 6 or more bits to work with....
             */
            while(bitsInCTR >= 6)
              {
                int bitNum = 0;

                /*
                 * Extract the most significant 6 bits, not extending sign.
                 */
                bitsInCTR -= 6;
                // Bits above bitsInCTR are stale and the 0x3F mask drops them, so bitCTR never
                // needs clearing.
                bitNum = (int)((bitCTR >> bitsInCTR) & 0x03F);
                ch = base.charAt(bitNum);
                buf[offset++] = (char)ch;
                // Flushing at 60 of the 80 slots keeps offset, and the terminator written at
                // buf[offset], inside the array.
                if(offset >= buf.length - 20)
                  {
                    // Flush.
                    buf[offset] = 0;
                    b64Str += new String(buf, 0, offset);
                    offset = 0;
                  }  // end of if()

                /*
                 * If we are draining the bit stream, then bail out of here.
                 */
                if(draining == true)
                  {
                    // Only one digit is emitted while draining, and clearing the count ends both
                    // loops. For "M", 8 bits give 'T' with 2 left, the drain adds 8 zero bits and
                    // emits 'Q', and lastBitCTR 2 then adds "==" to give "TQ==".
                    bitsInCTR = 0;
                  }  // end of if()
              }  // end of while
          }  // end of while()

        // Pad for absolute last bytes in input data.
        if(lastBitCTR == 2)
          {
            // Drained out at end with only and only 2/3 of a word full.
            // Pad it out to a byte boundary with the '=' character.
            buf[offset++] = '=';
            // A leftover of 2 bits means the last group held one byte and takes two '=' chars. A
            // leftover of 4 bits means two bytes and one '='. Each '=' goes through the same flush
            // check as the digits.
            if(offset >= buf.length - 20)
              {
                buf[offset] = 0;
                b64Str += new String(buf, 0, offset);
                offset = 0;
              }  // end of if()
            buf[offset++] = '=';
            if(offset >= buf.length - 20)
              {
                buf[offset] = 0;
                b64Str += new String(buf, 0, offset);
                offset = 0;
              }  // end of if()
          }  // end of if()
        else if(lastBitCTR == 4)
          {
            // Drained out at end with only and only 4/3 of a word full.
            // Pad it out to a byte boundary with the '=' character.
            buf[offset++] = '=';
            if(offset >= buf.length - 20)
              {
                buf[offset] = 0;
                b64Str += new String(buf, 0, offset);
                offset = 0;
              }  // end of if()
          }  // end of if()

        /*
         * Flush out any remaining data in the buffer.
         */
        if(offset != 0)
          {
            buf[offset] = 0;
            b64Str += new String(buf, 0, offset);
          }  // end of if()

        /*
         * b64Str has the goods. Return them to the caller.
         */
        return(b64Str);
      }  // end of base64().

  }  // end of Misc.
