package kmi.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests.
 */
public class MD5Calc
{
    /** The 16-byte MD5 digest of len bytes of b from off. */
    public static byte [] calc(byte [] b, int off, int len)
    {
	try
	{
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    md.update(b, off, len);
	    return md.digest();
	}
	catch (NoSuchAlgorithmException e)
	{
	    throw new RuntimeException(e);
	}
    }
}
