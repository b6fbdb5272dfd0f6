package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Socket input that waits through read timeouts: a read returns data, end of stream (-1) or
 * throws on a real error or close, and each of the last three marks the connection as lost.
 */
public class DisconnectDetectInputStream extends DisconnectBaseInputStream
{
    public DisconnectDetectInputStream(InputStream in)
    {
	super(in);
    }

    public int read() throws IOException
    {
	for (;;)
	{
	    try
	    {
		return checked(in.read());
	    }
	    catch (InterruptedIOException e)
	    {
		timedOut(e);
	    }
	    catch (IOException e)
	    {
		throw checked(e);
	    }
	}
    }

    public int read(byte [] b, int off, int len) throws IOException
    {
	for (;;)
	{
	    try
	    {
		return checked(in.read(b, off, len));
	    }
	    catch (InterruptedIOException e)
	    {
		timedOut(e);
	    }
	    catch (IOException e)
	    {
		throw checked(e);
	    }
	}
    }

    public int available() throws IOException
    {
	try
	{
	    return in.available();
	}
	catch (IOException e)
	{
	    throw checked(e);
	}
    }

    /** A timeout: the read goes on waiting unless the stream was closed meanwhile. */
    protected void timedOut(InterruptedIOException e) throws IOException
    {
	if (_disconnect)
	    throw e;
    }
}
