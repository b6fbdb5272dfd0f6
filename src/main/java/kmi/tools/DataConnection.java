package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-way byte connection, such as a socket or a serial line.
 */
public abstract class DataConnection
{
    public abstract void connect() throws Exception;

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    public boolean isBreakSupported()
    {
	return false;
    }

    /** Sends a break of the given milliseconds where the line supports it. */
    public void sendBreak(int millis) throws IOException
    {
    }
}
