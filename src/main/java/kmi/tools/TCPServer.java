package kmi.tools;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;

/**
* Class TCPServer is helper class
* which accepts client connections on a port
* and hands each one to a service provider.
*/
public class TCPServer
implements Runnable
{
    /**
    * Constructor with port to listen on.
    */
    public TCPServer(TCPServiceProvider server, int port)
    {
	_server = server;
	_port = port;
    }


    /**
     * Serves clients one at a time; the next accept starts only after provideService returns.
     */
    public void run()
    {
	_errorMsg = null;
	_quit = false;
	_serverSocket = null;
	_socket = null;

	try
	{
	    _serverSocket = new ServerSocket(_port);
	    // SimpleSocket.connect restores this 2 s timeout after each accept.
	    _serverSocket.setSoTimeout(2000);

	    // Enter endless loop awaiting client connections
	    // until being notified to quit

	    while (!_quit)
	    {
		// Wait for the next client connection
		_socket = new SimpleSocket(_serverSocket);

		boolean timedOut = true;
		while (timedOut)
		{
		    try
		    {
			_socket.connect();
			timedOut = false;
		    }
		    catch(InterruptedIOException e)
		    {
			// Without _quit set, the accept wait simply starts again.
			if (_quit)	// Notified by quitting of tcp server
			    return;
		    }
		}
	    
		// Server providing service
		_server.provideService(_socket);
	    }
	}
	catch(Exception e)
	{
	    // Any other failure, such as the port already in use, ends the server; getError then
	    // returns this message.
	    _errorMsg = "TCPServer quit on port "+_port;
	    UserMsg.warning(_errorMsg);
	    UserMsg.warning("Details: "+e.toString());
	    e.printStackTrace();
	    String s = e.getMessage();
	    if (s != null)
		UserMsg.warning(s);
	}
	finally
	{
	    try {if (_serverSocket != null) _serverSocket.close();}
	    catch (IOException e) {}
	}
    }


    public String getError()
    {
	return _errorMsg;
    }


    /**
     * Meant for another thread: closing the listener and the current SimpleSocket makes a waiting
     * accept give up.
     */
    public void quit()
    {
	_quit = true;
	if (_serverSocket != null)
	{
	    try { _serverSocket.close(); }
	    catch (IOException e) {}
	    _serverSocket = null;
	}

	if (_socket != null)
	{
	    _socket.quit();
	    _socket = null;
	}
    }

    private TCPServiceProvider _server = null;
    private int           _port = 0;
    private ServerSocket  _serverSocket = null;
    private SimpleSocket  _socket = null;
    private boolean       _quit = false;
    private String        _errorMsg = null;
}
