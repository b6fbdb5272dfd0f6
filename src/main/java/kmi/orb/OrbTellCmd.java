package kmi.orb;

public class OrbTellCmd extends OrbCommand
{
    /**
     * Create new OrbTellCmd from OrbThread.
     * @param thread OrbThread
     */
    public OrbTellCmd(OrbThread thread)
    {
        super(thread);
    }

    /**
     * Process ORBTELL.
     */
    public void process()
    {
        // A closed connection gets error 8 instead of a reply.
        if (_thr.isOpen())
        {
            synchronized(_thr)
            {
                // Common header
                _thr.ssSend("orbm"); // orbms_magic
                _thr.ssSend(8); // msgtype
                _thr.ssSend(0); // msgsubtype

                // Reports this connection's current packet id.
                _thr.ssSend(_thr.getCurrentPacketId());
            }
            cmdMessage("orbtell");
        }
        else
        {
            _thr.errorMsg(8, "Not open");
        }
    }
}
