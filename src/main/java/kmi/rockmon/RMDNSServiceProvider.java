package kmi.rockmon;

import kmi.tools.SimpleSocket;
import kmi.tools.TCPServiceProvider;

/**
 * Starts an RMDNSServerConnection thread for each accepted socket.
 */
public class RMDNSServiceProvider implements TCPServiceProvider {	
	public void provideService(SimpleSocket ss) {
		(new RMDNSServerConnection(ss)).start();
	}
}
