package kmi.rockmon;

import kmi.tools.SimpleSocket;
import kmi.tools.TCPServiceProvider;

public class RMServiceProvider implements TCPServiceProvider
{
   public RMServiceProvider()
   {
   }

/**
 * Start each connection in a new thread.
**/
   public void provideService( SimpleSocket ss )
   {
      RMServerConnection t = new RMServerConnection( ss );
      t.start();
   }
}
