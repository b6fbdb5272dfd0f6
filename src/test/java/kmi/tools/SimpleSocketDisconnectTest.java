/*
 * Both tests run over loopback on a free port: the first uses a server-side SimpleSocket, the
 * second a client-side one, and each checks how isConnected and reads behave around the peer's
 * close.
 */
package kmi.tools;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

/**
 * SimpleSocket's disconnect detection across its 2 s read timeout.
 */
public class SimpleSocketDisconnectTest
{
    @Test
    public void silenceIsNotADisconnectButCloseIs() throws Exception
    {
	ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	final SimpleSocket server = new SimpleSocket(listener);
	// connect waits for the peer, so it runs in a thread while the main thread connects; join
	// makes sure it has accepted before getInputStream.
	Thread accept = new Thread() { public void run() {
	    try { server.connect(); } catch (Exception e) { fail(e.toString()); }
	} };
	accept.start();
	Socket peer = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
	accept.join();

	InputStream in = server.getInputStream();
	new Thread() { public void run() {
	    // 2600 ms of silence outlasts the 2 s timeout, so the read must wait through it, return
	    // 42, and only the close at 374 gives -1.
	    Misc.sleep(2600);
	    try { peer.getOutputStream().write(42); } catch (Exception e) {}
	    Misc.sleep(300);
	    try { peer.close(); } catch (Exception e) {}
	} }.start();
	assertEquals(42, in.read());
	assertTrue(server.isConnected());
	assertEquals(-1, in.read());
	assertFalse(server.isConnected());
	server.quit();
    }

    @Test
    public void resetConnectionIsDetected() throws Exception
    {
	ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	SimpleSocket client = new SimpleSocket("127.0.0.1", listener.getLocalPort());
	client.useServerDisconnect();
	client.connect();
	Socket peer = listener.accept();
	assertTrue(client.isConnected());
	client.getOutputStream().write(1);
	// Linger 0 makes close reset the connection, so the read throws instead of returning -1.
	peer.setSoLinger(true, 0);
	peer.close();
	try
	{
	    client.getInputStream().read();
	    fail("read after reset");
	}
	catch (java.io.IOException e)
	{
	}
	assertFalse(client.isConnected());
	client.quit();
	listener.close();
    }
}
