/*
 * Wraps one TCP connection as a DataConnection. It is built either on the client side from host
 * and port, or on the server side from a ServerSocket that accepts the next client. connect first
 * drops any earlier connection, then sets a 2 second read timeout and wraps the input in a
 * disconnect-detecting stream whose kind follows useServerDisconnect, so that call must come
 * before connect. The _quit flag, set by disconnect, ends a server-side accept wait that wakes
 * every 2 seconds, and quit also closes the ServerSocket.
 */
package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
* Input/output over a socket.
* Either used on the client side where you specify the host and port number.
* Or used on the server side by <code>TCPServer</code> where
* the <code>ServerSocket</code> is created before actual client connect.
*/
public class SimpleSocket extends DataConnection
{
    public SimpleSocket(ServerSocket serverSocket)
    {
	_serverSocket = serverSocket;
    }

    public SimpleSocket(String host, int port)
    {
	_host = host;
	_port = port;
    }

    public void useServerDisconnect()
    {
	_useServerDisconnect = true;
    }

    public void connect()
	throws Exception
    {
	disconnect();

	// disconnect has just set _quit to true, so it must be reset here before the accept loop tests
	// it.
	_quit = false;

	if (_serverSocket != null)
	{
	    // The ServerSocket is shared across connects, so its timeout is saved here and restored
	    // after the loop.
	    int timeout = _serverSocket.getSoTimeout();

	    // Don't wait for client connnect forever.
	    // We don't want to be blocked when notified to quit.

	    _serverSocket.setSoTimeout(2000);

	    // On the server side the socket is returned by the ServerSocket.
	    // A connect timeout represents no error.

	    for (;;)
	    {
		try
		{
		    _socket = _serverSocket.accept();
		    break;
		}
		catch (InterruptedIOException e)
		{
		    // An accept timeout raises SocketTimeoutException, a subclass of
		    // InterruptedIOException. Only a quit from another thread ends the wait; otherwise
		    // accept is tried again.
		    if (_quit)
			break;
		}
	    }

	    _serverSocket.setSoTimeout(timeout);
	}
	else
	    _socket = new Socket(_host, _port);  // Socket created on client side

	// When the wait ended by quitting, no socket was accepted; the exception lets TCPServer treat
	// this like a timeout and then check its own quit flag.
	if (_quit)
	    throw new InterruptedIOException();	 // Resume quit handling of caller

	_socket.setSoTimeout(2000);
	_outputStream = _socket.getOutputStream();

	if (!_useServerDisconnect)
	    _inputStream = new DisconnectDetectInputStream(_socket.getInputStream());
	else
	    _inputStream = new DisconnectDetectServerInputStream(_socket.getInputStream());
    }

    public void disconnect()
    {
	_quit = true;

	if (_inputStream != null)
	{
	    try { _inputStream.close(); }
	    catch (IOException e) {}
	}

	if (_outputStream != null)
	{
	    try { _outputStream.close(); }
	    catch (IOException e) {}
	}

	if (_socket != null)
	{
	    try { _socket.close(); }
	    catch (IOException e) {}

	    // Only the socket reference is cleared; the stream fields keep their closed streams, and
	    // isConnected ignores them once _socket is null.
	    _socket = null;
	}
    }

    public void quit()
    {
	disconnect();

	if (_serverSocket != null)
	{
	    try { _serverSocket.close(); }
	    catch (IOException e) {}
	}
    }

    public boolean isConnected()
    {
	// Connected means a socket exists and the wrapping input stream has not detected the peer
	// going away.
	if (_inputStream != null)
	    return (_socket != null && !_inputStream.disconnectDetected()? true: false);

	return (_socket != null);
    }

    public InputStream getInputStream()
    {
	return _inputStream;
    }

    public OutputStream getOutputStream()
    {
	return _outputStream;
    }

    public Socket getSocket()
    {
	return _socket;
    }

    public String toString()
    {
	String noName = "Unknown";

        if (_socket == null)
	    return noName;

	StringBuffer sb = new StringBuffer();

	InetAddress inetAddress = _socket.getInetAddress();
	if (inetAddress != null)
	    sb.append(inetAddress.getHostName() +" "+ inetAddress.getHostAddress());
	else
	    sb.append(noName);

	sb.append(":");
	
	sb.append(_socket.getPort());
	return sb.toString();
    }

    public int getRemotePort()
    {
        return (_socket == null? 0: _socket.getPort());
    }

    public int getRemoteAddress()
    {
	if (_socket == null)
	    return 0;

	byte [] address = _socket.getInetAddress().getAddress();
	int n = 0;

	for (int i = 0; i < 4; i++)
	{
	    n = n << 8;
	    n += (address[i] & 0xff);
	}

	return n;
    }

    public String getRemoteAddressString()
    {
	if (_socket == null)
	    return "unknown";

	byte [] address = _socket.getInetAddress().getAddress();
	String s = "";

	for (int i = 0; i < 4; i++)
	{
	    if (i > 0)
		s += ".";
	    s += (address[i] & 0xff);
	}

	return s;
    }

    public String getRemoteName()
    {
	String noName = "Unknown";

        if (_socket == null)
	    return "unknown";

	StringBuffer sb = new StringBuffer();

	InetAddress inetAddress = _socket.getInetAddress();
	if (inetAddress != null)
	    sb.append(inetAddress.getHostName() +" ("+ inetAddress.getHostAddress() +")");
	else
	    sb.append(noName);

	return sb.toString();
    }

    //***********************************************************************
    // Protected
    //***********************************************************************

    protected boolean        _quit = false;

    protected DisconnectBaseInputStream _inputStream = null;	// Server disconnect detection
    protected OutputStream   _outputStream;
    protected int            _port = 0;
    protected ServerSocket   _serverSocket = null;    		// Server side
    protected Socket         _socket = null;
    protected String         _host = null;

    protected boolean        _useServerDisconnect = false;
}
