package kmi.tools;

import java.io.InputStream;

/**
 * Input from a remote server that this side connected to (SimpleSocket.useServerDisconnect):
 * the same rules as DisconnectDetectInputStream.
 */
public class DisconnectDetectServerInputStream extends DisconnectDetectInputStream
{
    public DisconnectDetectServerInputStream(InputStream in)
    {
	super(in);
    }
}
