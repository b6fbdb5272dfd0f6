package kmi.tools;

/**
 * Serves one client that TCPServer accepted.
 */
public interface TCPServiceProvider
{
    public void provideService(SimpleSocket socket);
}
