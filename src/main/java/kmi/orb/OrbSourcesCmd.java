package kmi.orb;

import java.util.Calendar;

public class OrbSourcesCmd extends OrbCommand
{
    /**
     * Create new OrbSourcesCmd from OrbThread.
     * @param thread OrbThread
     */
    public OrbSourcesCmd(OrbThread thread)
    {
        super(thread);
    }

    /**
     * Process ORBGETSRCINFO.
     */
    public void process()
    {
        // Update oldest packet info
        _server.updateOldestSources();

        // Holding the thread lock keeps the whole reply contiguous, with no other sends
        // interleaved.
        synchronized (_thr)
        {
            // Common header
            _thr.ssSend("orbm"); // orbms_magic
            _thr.ssSend(6); // msgtype
            _thr.ssSend(0); // msgsubtype
            // Milliseconds become seconds as a double, so 1500 ms is sent as 1.5.
            _thr.ssSend(Calendar.getInstance().getTime().getTime()/1000.);

            // GETSRCINFO header
            int selcnt = 0;
            // The selected count is sent before the records, so it takes a first pass. Both passes
            // must apply the same filter or the count will not match the records.
            int ns = _server.getSourcesCount();
            for (int i = 0; i < ns; i++)
            {
                if (srcCheck(_server.getSourceNameStr(i)))
                {
                    selcnt++;
                }
            }
            _thr.ssSend(selcnt);

            // Send source info
            for (int i = 0; i < ns; i++)
            {
                if (srcCheck(_server.getSourceNameStr(i)))
                {
                    _thr.ssSend(_server.getSourceName(i));
                    // for PC compat
                    _thr.ssSend(0);
                    _thr.ssSend(_server.getOldestPktId(i));
                    _thr.ssSend(_server.getNewestPktId(i));
                    _thr.ssSend(_server.getPacketCount(i));
                    _thr.ssSend(_server.getByteCount(i));
                    _thr.ssSend(_server.getOldestTime(i));
                    _thr.ssSend(_server.getNewestTime(i));
                }
            }
        }

        cmdMessage("orbsources");
    }

    /**
     * Check a source name against the thread's select and reject expressions.
     * @param s String
     * @return boolean true if the name is selected and not rejected
     */
    boolean srcCheck(String s)
    {
        // An empty select string selects all names, and an empty reject string rejects none. A
        // failing regex counts as no match: a failing select excludes the name, and a failing
        // reject does not.
        boolean selected = false, rejected = false;

        if( ! _thr.getSelectString().equals("") ) {
           try
            {
                selected = _thr.getSelRegExp().match(s);
            }
            catch(Throwable t)
            {
            }
        }
        else {
            selected = true;
        }

        if( ! _thr.getRejectString().equals("") ) {
            try
            {
                rejected = _thr.getRejRegExp().match(s);
            }
            catch(Throwable t)
            {
            }
        }

        if( selected == true && rejected == false ) {
            return true;
        }
        else {
            return false;
        }
    }
}
