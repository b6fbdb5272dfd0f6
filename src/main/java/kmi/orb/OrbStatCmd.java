package kmi.orb;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

import kmi.tools.Misc;
import kmi.tools.RingBufferFile;

public class OrbStatCmd extends OrbCommand
{
    /**
    * Create new OrbStatCmd from OrbThread.
    * @param thread OrbThread
    */
    public OrbStatCmd(OrbThread thread)
    {
        super(thread);
    }

    /**
    * Process ORBGETSTAT.
    */
    public void process()
    {
        RingBufferFile ringBuffer = _server.getRingBuffer();

        // The lock keeps the whole stat reply contiguous on the stream.
        synchronized (_thr)
        {
            // Common header
            _thr.ssSend("orbm");
            _thr.ssSend(4); // msgtype
            _thr.ssSend(0); // msgsubtype
            // The size is cast to int, so values above Integer.MAX_VALUE wrap.
            _thr.ssSend((int) ringBuffer.getRingBufferSize()); // int8

            // FIXME: Don't know where these come from
            _thr.ssSend(Integer.MAX_VALUE); // maxbyte int8
            _thr.ssSend(Integer.MAX_VALUE); // maxpkt int4

            _thr.ssSend(_server.countActiveClients()); // nclients
            _thr.ssSend(_server.getSourcesCount()); // nsources
            _thr.ssSend(_server.serverStarted());
            _thr.ssSend(Calendar.getInstance().getTime().getTime() / 1000.);
            // current time double

            _thr.ssSend(-1); // reject_string

            // Client's IP info
            int ipaddr = 0;
            InetAddress[] in;
            byte[] ip = null;

            try
            {
                String myIpAddress = Misc.getMyOutsideIPAddress(null);

                in = InetAddress.getAllByName(myIpAddress);

                // purge 127.0.0.1 from the list -- you shouldn't ever return it
                for (int i = 0; i < in.length; i++)
                {
                    if (in[i].getHostAddress().indexOf("127.0.0.1") == -1)
                    {
                        ip = in[i].getAddress();
                        break;
                    }
                }

                // If no addresses are found send the 1st one in
                if (ip == null)
                    ip = in[0].getAddress();

                for (int i = 0; i < 4; i++)
                    ipaddr = (ipaddr << 8) + (0xFF & ip[i]);
            }
            catch (UnknownHostException e)
            {
                ipaddr = 0;
            }

            _thr.ssSend(ipaddr); // client network address

            _thr.ssSend(_thr.getPortNumber());

            _thr.ssSend(_thr.openCount()); // network nopens
            _thr.ssSend(_thr.closeCount()); // network nclose
            _thr.ssSend(_thr.failCount()); // network nfail
            _thr.ssSend(_thr.errorCount()); // network nerrs

            // Server's IP info
            String myname = null;

            try
            {
                String name = InetAddress.getLocalHost().getHostName();
                InetAddress[] addrs = InetAddress.getAllByName(name);

                // purge localhost from the list -- you shouldn't ever
                // return it
                for (int i = 0; i < addrs.length; i++)
                {
                    if (addrs[i].getHostAddress().indexOf("localhost") == -1)
                    {
                        myname = addrs[i].getHostName();
                        break;
                    }
                }

                // If no addresses are found send the 1st one in
                if (myname == null)
                    myname = addrs[0].getHostName();
            }
            catch (UnknownHostException e)
            {
                // Used when the local host name cannot be resolved.
                myname = "localhost";
            }

            // Host name, login name and version go in fixed 128-, 24- and 128-byte zero-padded
            // fields. A longer string makes arraycopy throw.
            byte[] hostname = new byte[128];
            byte[] tmp = myname.getBytes();
            System.arraycopy(tmp, 0, hostname, 0, tmp.length);
            _thr.ssSend(hostname);

            byte[] login = new byte[24];
            tmp = System.getProperty("user.name").getBytes();
            System.arraycopy(tmp, 0, login, 0, tmp.length);
            _thr.ssSend(login); // loginname

            byte[] version = new byte[128];
            tmp = _server.getVersion().getBytes();
            System.arraycopy(tmp, 0, version, 0, tmp.length);
            _thr.ssSend(version);

            // FIXME: this doesn't make sense
            _thr.ssSend(_server.rbStarted());

            // ===========Cgwy Magic Number ===============
            _thr.ssSend(_server.getMessagesFlag());
            _thr.ssSend(_server.getConnectionsFlag());
        }

        cmdMessage("orbstat");

    }
}
