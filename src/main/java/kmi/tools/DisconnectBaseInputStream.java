package kmi.tools;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of a connection that notes when the connection is lost: end of stream, close and
 * I/O errors set disconnectDetected(). A read timeout is not a loss.
 */
public abstract class DisconnectBaseInputStream extends FilterInputStream
{
    protected DisconnectBaseInputStream(InputStream in)
    {
	super(in);
    }

    public boolean disconnectDetected()
    {
	return _disconnect;
    }

    public void close() throws IOException
    {
	_disconnect = true;
	super.close();
    }

    /** Records what a read returned or threw; an end of stream is a disconnect. */
    protected int checked(int n)
    {
	if (n < 0)
	    _disconnect = true;
	return n;
    }

    protected IOException checked(IOException e)
    {
	_disconnect = true;
	return e;
    }

    protected volatile boolean _disconnect = false;
}
