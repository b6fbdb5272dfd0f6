package kmi.tools;

/**
 * Conversions between numbers and byte arrays. Big-endian (network order) unless the name says
 * "Swapped", which means little-endian. The stuff methods write big-endian; the swap methods
 * reverse the byte order of a value.
 */
public class ByteUtil
{

    /** Unsigned 2-byte value. */
    public static int toInt2(byte [] b, int off)
    {
	return ((b[off] & 0xff) << 8) | (b[off+1] & 0xff);
    }

    /** Unsigned 2-byte little-endian value. */
    public static int toInt2Swapped(byte [] b, int off)
    {
	return ((b[off+1] & 0xff) << 8) | (b[off] & 0xff);
    }

    /** Signed 4-byte value. */
    public static int toInt4(byte [] b, int off)
    {
	return ((b[off] & 0xff) << 24) | ((b[off+1] & 0xff) << 16)
	    | ((b[off+2] & 0xff) << 8) | (b[off+3] & 0xff);
    }

    /** Value of len bytes (at most 8), most significant first. */
    public static long toLong(byte [] b, int off, int len)
    {
	long l = 0;
	for (int i = 0; i < len; i++)
	    l = (l << 8) | (b[off+i] & 0xff);
	return l;
    }

    public static float toFloat4(byte [] b, int off)
    {
	return Float.intBitsToFloat(toInt4(b, off));
    }

    public static void stuff1ByteInt(int i, byte [] b, int off)
    {
	b[off] = (byte)i;
    }

    public static void stuff2ByteInt(int i, byte [] b, int off)
    {
	b[off] = (byte)(i >> 8);
	b[off+1] = (byte)i;
    }

    public static void stuffInt(int i, byte [] b, int off)
    {
	b[off] = (byte)(i >> 24);
	b[off+1] = (byte)(i >> 16);
	b[off+2] = (byte)(i >> 8);
	b[off+3] = (byte)i;
    }

    public static void stuffLong(long l, byte [] b, int off)
    {
	stuffInt((int)(l >> 32), b, off);
	stuffInt((int)l, b, off+4);
    }

    public static void stuffFloat(float f, byte [] b, int off)
    {
	stuffInt(Float.floatToIntBits(f), b, off);
    }

    public static void stuffDouble(double d, byte [] b, int off)
    {
	stuffLong(Double.doubleToLongBits(d), b, off);
    }

    public static int swapInt(int i)
    {
	return Integer.reverseBytes(i);
    }

    public static long swapLong(long l)
    {
	return Long.reverseBytes(l);
    }

    /** The low 2 bytes of i in reversed order. */
    public static int swap2ByteUnsignedInt(int i)
    {
	return ((i & 0xff) << 8) | ((i >> 8) & 0xff);
    }

    /** Two hex digits a byte, no separator. */
    public static String toHexString(byte [] b)
    {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < b.length; i++)
	{
	    sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
	    sb.append(Character.forDigit(b[i] & 0xf, 16));
	}
	return sb.toString();
    }
}
