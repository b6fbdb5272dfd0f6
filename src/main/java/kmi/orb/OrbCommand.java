package kmi.orb;

import java.io.IOException;

import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * A client command to the ring buffer server. The receive thread builds it, reading the
 * whole request body; the transmit thread then calls process(), which sends the reply.
 */
public abstract class OrbCommand
{
  OrbThread _thr;
  OrbServer _server;

  public OrbCommand(OrbThread thr)
  {
    _thr = thr;
    _server = thr.getServer();
  }

  public abstract void process();

  /** Reads exactly n bytes of the request body */
  protected byte[] getSSBytes(int n) throws IOException
  {
    byte[] buf = new byte[n];
    if (n > 0)
      Misc.readFully(_thr.getInputStream(), buf, 0, n);
    return buf;
  }

  /** Logs the command when the server tracks messages */
  protected void cmdMessage(String s)
  {
    if (_server.getMessagesFlag() != 0)
      UserMsg.log(_thr.getName() + ": " + s);
  }

  /** Logs the command when the server tracks connections */
  protected void cmdConnection(String s)
  {
    if (_server.getConnectionsFlag() != 0)
      UserMsg.log(_thr.getName() + ": " + s);
  }
}
