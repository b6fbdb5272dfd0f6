package kmi.orb;

import java.io.IOException;

import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/** 
 * Test front-end for data publication server.
 * <tt>init()</tt> starts a server and reports the number of active clients.
 */
public class OrbServeTestApp {

  public static void main(String[] args) {
	UserMsg.info(
      "RB Server Test App" + Misc.EOL);
    try { (new OrbServeTestApp()).init(); }
    catch (Exception ex) {
      UserMsg.debug(ex);
    }
  }

	public void init() {
		
		final int TEST_RING_SIZE = 100000;
		
		try {
			// Instantiate RBServer
			OrbServer rbs = new OrbServer(TEST_RING_SIZE, 
					6, 9000, 
					new Parameters(), 
					0, false, false);            
			
			rbs.setRemotePutsAllowed(true);
			
			// Wait for startup to finish
			Misc.sleep(3000);
			rbs.ringBufferScanInProgress(false);
			UserMsg.info( "RB Server completed statistics scan");
			
			// Wait for clients to connect
			int oldClientNum = -1;
			while (true) {
				Misc.sleep(1000);
				if (oldClientNum != rbs.countActiveClients()) {
					oldClientNum = rbs.countActiveClients();
					UserMsg.info( "Active clients: " + oldClientNum);
				}
			}
		}
		catch (IOException e)
		{
			UserMsg.error( "*** FAILED");
			return;
		}
	}
  
}

// end of OrbServeTestApp
