/*
 * Drives one Q330-family data logger over a control connection and a data connection. connect()
 * starts a ReadWorker thread and a synchronous writer on each connection. register() runs the
 * challenge/response handshake and caches the unit's configuration packets, and startDataFlow()
 * opens the logical port and starts a StatusRequestWorker that polls status every minute and
 * re-registers after failures. Control requests share one sequence counter, wait for the next
 * packet the control reader sees, and are validated by checkReply(); data packets are acknowledged
 * through a lazily built DataAckMgr and their blockettes appended to a shared Vector.
 * Configuration changes instead go through sendToConfigPort(), which registers, sends and
 * deregisters on a separate connection.
 */
package kmi.q330;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

import kmi.tools.DataConnection;
import kmi.tools.IOTimeoutException;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleUDP;
import kmi.tools.UserMsg;

/**
 * Q330Digitizer manages the connection to a Q330 data logger and gets its
 * packets.
 *
 */
public class Q330Digitizer {
    /**
     * Eight slots per filter-delay table, which is also the number of FIX-packet entries read per
     * channel group (entries i and i+8).
     */
    private static final int _FILTERTABLE_SZ = 8;

    /**
     * Most recently known data start time.
     */
    long lastKnownStartTime = -1;
    int drsnForLKStartTime = 0;
    /**
     * Start time of the previous accepted data packet, compared with lastKnownStartTime to spot
     * gaps; any value at or below zero, such as this initial -1, is treated as unset and replaced
     * by the current start time first.
     */
    long _prevKnownStartTime = -1L;
    /**
     * Whether to log debugging messages to the console.
     */
    private boolean _debug = false;
    /**
     * Whether we're connected.
     */
    private boolean _connected = false;
    /**
     * Whether we're streaming data.
     */
    private boolean _dataFlow = false;
    /**
     * Whether a flush was requested; the ack manager is recreated on the
     * next data packet.
     */
    private boolean _flushRequested = false;
    /**
     * Set when I/O with the Q330 timed out.
     */
    private boolean _ioTimeoutError = false;
    /**
     * Whether the unit we're talking to is a Q330SPlus.
     */
    private boolean _isQ330SPlus = false;
    /**
     * Whether the unit we're talking to is a Q330MPlus.
     */
    private boolean _isQ330MPlus = false;
    /**
     * Whether to ignore data and suppress read error messages.
     */
    private boolean _ignoreData = false;
    /**
     * Set to true to skip the PGAAndHF configuration step.
     */
    private boolean _skipPGAAndHF = false;
    /**
     * Set by setPowerCycle() and cleared ten minutes after setNoPowerCycle(); while true,
     * final-retry timeouts are not logged as errors and getRxDataBufSize() clears the timeout flag
     * instead of throwing.
     */
    private boolean _unitIsSleeping = false;

    /**
     * Built on the first accepted data packet, and rebuilt after a flush, by
     * DataReplyPktHandler.manageAcks(); while it is null, stopAcking() does nothing and
     * getIOStats() starts from an empty Parameters.
     */
    private DataAckMgr _dataAckMgr = null;
    /**
     * Both are stored by connect(), and both are disconnected together on a failed connect and in
     * disconnect().
     */
    private DataConnection _ctrlCon = null;
    private DataConnection _dataCon = null;
    /**
     * Zero-based logical port, one less than the id given to the constructor; it goes into
     * C1_RQLOG, C1_RQFLGS and C1_SLOG packets.
     */
    private int _logicalPort = 0;
    /**
     * The Q330's base port number.
     */
    private int _q330BasePort = 0;
    /**
     * The Q330's remote control port number.
     */
    private int _remoteCtrlPort = 0;
    /**
     * Milliseconds each control reply wait lasts in getCtrlReply(); disconnect() lowers it to 4000
     * while stopping data flow.
     */
    private int _replyTimeoutMS = 8000;
    /**
     * The number of times we retry transactions.
     */
    private int _retries = 20;
    /**
     * Shared counter behind nextSeqNo(); sendToConfigPort() keeps its own local numbering instead.
     */
    private int _seqNo = 0;
    /**
     * All four low bits set: this value is sent in every C1_RQSTAT, and getStatusInfo() keeps a
     * reply only when its type mask has the same four bits.
     */
    private final int _statusBitmap = 15;
    /**
     * Reported by getIOStats(): the reply count grows only for control waits that did not time
     * out, and the request count only after a control write returned.
     */
    private int _totalCtrlReplies = 0;
    private int _totalCtrlRequests = 0;
    /**
     * Incremented at the end of each successful register() and overwritten by
     * setRegistrationCount().
     */
    private int _registrationCount = 0;
    /**
     * Start time of the most recent registration.
     */
    private long _registrationStart = 0L;
    /**
     * The amount of time between the most recent registration and its predecessor.
     */
    private long _registrationSpacing = 0L;
    /**
     * The amount of time between the first two registrations.
     */
    private long _registrationReference = 0L;
    /**
     * Numeric form of the hex serial string, parsed in the constructor and put into the
     * registration and deregistration packets.
     */
    private long _q330SerialNoBin = 0L;
    /**
     * Time of the last re-registration or power-cycle change; the status worker re-registers only
     * if more than 120000 ms (two minutes) have passed since then.
     */
    private long _lastReregister = 0L;
    /**
     * Local reference to ourself.
     */
    private Q330Digitizer _this = null;
    /**
     * The most recent C1_DCP packet.
     */
    private Q330Pkt_C1_DCP _latest_C1_DCP_Pkt = null;
    /**
     * The most recent C1_FIX packet.
     */
    private Q330Pkt_C1_FIX _latest_C1_FIX_Pkt = null;
    /**
     * The most recent C1_GLOB packet.
     */
    private Q330Pkt_C1_GLOB _latest_C1_GLOB_Pkt = null;
    /**
     * The most recent C1_LOG packet.
     */
    private Q330Pkt_C1_LOG _latest_C1_LOG_Pkt = null;
    /**
     * The most recent C1_STAT packet.
     */
    private Q330Pkt_C1_STAT _latest_C1_STAT_Pkt = null;
    /**
     * The most recent C1_COM packet.
     */
    private Q330Pkt_C1_COM _latest_C1_COM_Pkt = null;
    /**
     * The most recent C1_MEM packet.
     */
    private Q330Pkt_C1_MEM _latest_C1_MEM_Pkt = null;
    /**
     * The most recent C1_FLGS packet.
     */
    private Q330Pkt_C1_FLGS _latest_C1_FLGS_Pkt = null;
    /**
     * The most recent GPS parameters for M+ units.
     */
    private Q330Pkt_C2_GPS _latest_C2_GPS_Pkt = null;
    /**
     * One reader thread per connection, started by connect(); control requests block on
     * _ctrlPortReader.waitIncoming() for their reply.
     */
    private ReadWorker _ctrlPortReader = null;
    private ReadWorker _dataPortReader = null;
    /**
     * Sent in every C1_SRVRSP to answer the unit's registration challenge.
     */
    private String _authCode = null;
    /**
     * Filled in by connect() with the local host's address.
     */
    private String _localHost = null;
    private String _name = null;
    /**
     * The Q330 Data Logger's hex ID.
     */
    private String _q330SerialNo = null;
    /**
     * Read together with _q330BasePort by the status worker, which opens a fresh SimpleUDP
     * connection for setPGAAndHF() when it re-registers.
     */
    private String _host = null;
    /**
     * Writers for the control and data connections, built in connect().
     */
    private SyncQ330PktWriter _ctrlPortWriter = null;
    private SyncQ330PktWriter _dataPortWriter = null;
    /**
     * Created in the constructor but started only by startDataFlow(), which replaces it with a new
     * thread if the old one is no longer alive.
     */
    private StatusRequestWorker _statReqWorker = null;
    /**
     * The data reader thread appends blockettes parsed from accepted DT_DATA packets here; callers
     * drain them through getRxDataBuf().
     */
    private Vector _rxDataBuf = null;
    /**
     * Filter delays indexed by frequency slot (1 Hz at 7 down to 200 Hz at 1, any other frequency
     * at 0), one table for channels 1–3 and one for 4–6; all zero until requestFixedInfo() fills
     * them.
     */
    private int[] _filtDelayCh13 = new int[_FILTERTABLE_SZ];
    private int[] _filtDelayCh46 = new int[_FILTERTABLE_SZ];
    /**
     * Mask from the last startDataFlow() call, reused by the status worker when it restarts data
     * flow after re-registering.
     */
    private byte[] _chFreqMask = null;
    /**
     * Gains indexed directly by the channel id given to setGain(), so valid ids are 0–5;
     * setPGAAndHF() applies them together with _highSPS.
     */
    private int[] _gains = new int[6];
    private int _highSPS = 0;

    /**
     * Construct an instance for the given Q330.
     */
    public Q330Digitizer(String name, String q330ID, String authCode,
                         int logicalPortId) {
        // The worker is only created here; its thread is started later by startDataFlow().
        _statReqWorker = new StatusRequestWorker(this);
        _rxDataBuf = new Vector(256);
        _this = this;
        _name = name;
        _q330SerialNo = q330ID;
        // The id must be hex text: "1A" becomes 26, and text that is not hex throws
        // NumberFormatException out of the constructor.
        _q330SerialNoBin = Long.parseLong(_q330SerialNo, 16);
        _authCode = authCode;
        // Logical port ids are taken as 1-based and stored 0-based, so id 1 is stored as 0.
        _logicalPort = (logicalPortId - 1);
        _statReqWorker.setName(name);
    }

    public String getName() {
        return _name;
    }

    /**
     * Set the debug flag.
     */
    public void setDebug(boolean b) {
        _debug = b;
    }

    /**
     * Set the Q330 Type
     */
    public void setQ330SPlus(boolean isSPlus, boolean ignoreData,
                             boolean lazySuperQ, boolean isMPlus) {
        // lazySuperQ is stored as the flag that turns setPGAAndHF() into a no-op; the type flags
        // also choose which info register() requests.
        _isQ330SPlus = isSPlus;
        _ignoreData = ignoreData;
        _skipPGAAndHF = lazySuperQ;
        _isQ330MPlus = isMPlus;
    }

    public boolean isQ330SPlus() {
        return _isQ330SPlus;
    }

    public boolean isQ330MPlus() {
        return _isQ330MPlus;
    }

    public void setGain(int chId, int gain) {
        // No range check: chId must be 0–5 or the array access throws.
        _gains[chId] = gain;
    }

    /**
     * Stored for setPGAAndHF(), which writes it into the GLOB packet along with the gains.
     */
    public void setHighFrequency(int highSPS) {
        _highSPS = highSPS;
    }

    /**
     * Return the vector containing data blockettes received from the Q330.
     */
    public Vector getRxDataBuf() {
        // Returns the live shared Vector, not a copy; the data reader thread appends to it while
        // callers read it.
        return _rxDataBuf;
    }

    /**
     * Return the current size of the data receive buffer.
     */
    public int getRxDataBufSize() throws IOTimeoutException {
        int sz = _rxDataBuf.size();

        // The timeout flag only surfaces once the buffer is empty, so data already buffered is
        // delivered first; for a unit whose data is ignored or that is marked sleeping, the flag
        // is cleared and 0 is returned instead of throwing.
        if ((sz == 0) && _ioTimeoutError) {
            if (_ignoreData || _unitIsSleeping) {
                _ioTimeoutError = false;
            } else {
                throw new IOTimeoutException(_name + " stopped responding.");
            }
        }
        return sz;
    }

    /**
     * Get the most recent registration count.
     */
    public int getRegistrationCount() {
        return _registrationCount;
    }

    /**
     * Get the time between the two most recent registrations.
     */
    public long getRegistrationSpacing() {
        return _registrationSpacing;
    }

    /**
     * Get the time between the first two registrations.
     */
    public long getRegistrationReference() {
        return _registrationReference;
    }

    /**
     * Set the number of times we've successfully registered.
     */
    public void setRegistrationCount(int n) {
        // Clearing the timing fields makes the next register() only record its start time, so
        // spacing and reference are measured afresh from the registration after it.
        _registrationCount = n;
        _registrationStart = 0L;
        _registrationSpacing = 0L;
        _registrationReference = 0L;
    }

    /**
     * Connect to the Q330 and start a read worker and sync-writer.
     */
    public void connect(DataConnection ctrlCon, DataConnection dataCon)
            throws Exception {
        // Stored before the try so the finally can disconnect both, even if connecting the first
        // one fails.
        _ctrlCon = ctrlCon;
        _dataCon = dataCon;

        boolean isOK = false;
        try {
            _localHost = InetAddress.getLocalHost().getHostAddress();
            _ctrlCon.connect();
            _dataCon.connect();
            // ReadWorker starts its thread in its own constructor, so reading begins as soon as
            // each reader is built; control replies are consumed only through waitIncoming(),
            // while data packets go to DataReplyPktHandler and the shared buffer.
            _ctrlPortReader = new ReadWorker(_this, _ctrlCon.getInputStream(),
                    new CtrlReplyPktHandler());
            _ctrlPortWriter = new SyncQ330PktWriter(_ctrlCon);
            _dataPortReader = new ReadWorker(_this, _dataCon.getInputStream(),
                    new DataReplyPktHandler(_rxDataBuf));
            _dataPortWriter = new SyncQ330PktWriter(_dataCon);
            // Set only after every step succeeded; disconnect() does nothing while it is false.
            _connected = true;
            isOK = true;
        } finally {
            // On any failure both connections are closed, and the exception still propagates to
            // the caller.
            if (isOK == false) {
                _ctrlCon.disconnect();
                _dataCon.disconnect();
            }
        }
    }

    /**
     * Set the remote host, base port and control port.
     */
    public void setHostAndBasePort(String s, int basePort, int ctrlPort) {
        // _host and _q330BasePort are read by the status worker to open a fresh configuration
        // connection when it re-registers.
        _host = s;
        _q330BasePort = basePort;
        _remoteCtrlPort = ctrlPort;
    }

    /**
     * Walks the eight FIX entries and files each entry's delay into the slot for its sample
     * frequency: channel 1–3 delays come from entry i, channel 4–6 delays from entry i+8. If entry
     * 3 reports 100 Hz, slot 2 gets getFilterDelay(3) and getFilterDelay(11). Frequencies that are
     * not listed share slot 0, and a later entry with the same frequency overwrites an earlier
     * one. _latest_C1_FIX_Pkt must already be set.
     */
    private void mkFilterDelayTables() {
        int i;

        for (i = 0; i < _FILTERTABLE_SZ; i++) {
            switch (_latest_C1_FIX_Pkt.getSampleFreq(i)) {
                case 1:
                    _filtDelayCh13[7] = _latest_C1_FIX_Pkt.getFilterDelay(i);
                    _filtDelayCh46[7] =
                            _latest_C1_FIX_Pkt.getFilterDelay(i + 8);
                    break;
                case 10:
                    _filtDelayCh13[6] = _latest_C1_FIX_Pkt.getFilterDelay(i);
                    _filtDelayCh46[6] =
                            _latest_C1_FIX_Pkt.getFilterDelay(i + 8);
                    break;
                case 20:
                    _filtDelayCh13[5] = _latest_C1_FIX_Pkt.getFilterDelay(i);
                    _filtDelayCh46[5] =
                            _latest_C1_FIX_Pkt.getFilterDelay(i + 8);
                    break;
                case 40:
                    _filtDelayCh13[4] = _latest_C1_FIX_Pkt.getFilterDelay(i);
                    _filtDelayCh46[4] =
                            _latest_C1_FIX_Pkt.getFilterDelay(i + 8);
                    break;
                case 50:
                    _filtDelayCh13[3] = _latest_C1_FIX_Pkt.getFilterDelay(i);
                    _filtDelayCh46[3] =
                            _latest_C1_FIX_Pkt.getFilterDelay(i + 8);
                    break;
                case 100:
                    _filtDelayCh13[2] = _latest_C1_FIX_Pkt.getFilterDelay(i);
                    _filtDelayCh46[2] =
                            _latest_C1_FIX_Pkt.getFilterDelay(i + 8);
                    break;
                case 200:
                    _filtDelayCh13[1] = _latest_C1_FIX_Pkt.getFilterDelay(i);
                    _filtDelayCh46[1] =
                            _latest_C1_FIX_Pkt.getFilterDelay(i + 8);
                    break;
                default:
                    _filtDelayCh13[0] = _latest_C1_FIX_Pkt.getFilterDelay(i);
                    _filtDelayCh46[0] =
                            _latest_C1_FIX_Pkt.getFilterDelay(i + 8);
            }
        }
    }

    /**
     * Reads the tables built by mkFilterDelayTables() with the same frequency-to-slot mapping.
     * Channel ids up to 3 (including 0 and below) use the 1–3 table, ids 4–6 use the other, and
     * higher ids get 0. For example, chId 5 at 40 Hz returns _filtDelayCh46[4], while an unlisted
     * frequency such as 250 returns slot 0.
     */
    public int getFilterDelay(int chId, int freq) {

        if (chId <= 3) {
            int delay;
            switch (freq) {
                case 1:
                    delay = _filtDelayCh13[7];
                    break;
                case 10:
                    delay = _filtDelayCh13[6];
                    break;
                case 20:
                    delay = _filtDelayCh13[5];
                    break;
                case 40:
                    delay = _filtDelayCh13[4];
                    break;
                case 50:
                    delay = _filtDelayCh13[3];
                    break;
                case 100:
                    delay = _filtDelayCh13[2];
                    break;
                case 200:
                    delay = _filtDelayCh13[1];
                    break;
                default:
                    delay = _filtDelayCh13[0];
            }
            return delay;
        } else if (chId <= 6) {
            int delay;
            switch (freq) {
                case 1:
                    delay = _filtDelayCh46[7];
                    break;
                case 10:
                    delay = _filtDelayCh46[6];
                    break;
                case 20:
                    delay = _filtDelayCh46[5];
                    break;
                case 40:
                    delay = _filtDelayCh46[4];
                    break;
                case 50:
                    delay = _filtDelayCh46[3];
                    break;
                case 100:
                    delay = _filtDelayCh46[2];
                    break;
                case 200:
                    delay = _filtDelayCh46[1];
                    break;
                default:
                    delay = _filtDelayCh46[0];
            }
            return delay;
        } else {
            return 0;
        }

    }

    /**
     * Runs a whole configuration exchange on the connection passed in, reading replies directly
     * from its input stream rather than through the reader threads. Sequence numbers start at 0
     * locally and replace whatever number the packet was built with. Each phase retries up to
     * _retries times with a one-second pause, and the final failure sets _ioTimeoutError and
     * rethrows. The connection is disconnected at the end whatever happens.
     */
    private void sendToConfigPort(DataConnection ctrlCon, Q330Pkt pkt,
                                  int expectedCmd) throws Exception {
        // Register, send a packet, and deregister.

        int seqNo = 0;
        boolean isOK = false;
        Q330Pkt answerPkt;

        ctrlCon.connect();
        try {
            int i;

            // Register.

            int rc;

            // Each attempt repeats the full handshake: send the request, read the C1_SRVCH
            // challenge, answer it with the auth code, and expect C1_CACK.
            for (rc = 1; rc <= _retries; rc++) {
                try {
                    (new Q330Pkt_C1_RQSRV(seqNo++, _q330SerialNoBin))
                            .write(ctrlCon.getOutputStream());
                    answerPkt = new Q330Pkt();
                    answerPkt.fill(ctrlCon.getInputStream());
                    answerPkt = checkReply(answerPkt, Q330Defs.C1_SRVCH);

                    Q330Pkt_C1_SRVCH chPkt = new
                            Q330Pkt_C1_SRVCH(answerPkt);

                    // Half-second pause between reading the challenge and answering it, as
                    // register() also does.
                    Misc.sleep(500L);
                    (new Q330Pkt_C1_SRVRSP(seqNo++, _q330SerialNoBin,
                            chPkt.getChallengeVal(), chPkt.getDPIPAddr(),
                            chPkt.getDPUDPPort(),
                            chPkt.getRegistrationNo(), _authCode)).
                            write(ctrlCon.getOutputStream());
                    answerPkt = new Q330Pkt();
                    answerPkt.fill(ctrlCon.getInputStream());
                    answerPkt = checkReply(answerPkt, Q330Defs.C1_CACK);
                    break;
                } catch (Exception e) {
                    if (rc == _retries) {
                        if (!_unitIsSleeping) {
                            UserMsg.error(_name +
                                    ": Trying to register (1)");
                        }
                        _ioTimeoutError = true;
                        throw e;
                    }
                    Misc.sleep(1000L);
                }
            }
            // Marks registration as done, so the finally deregisters even if the configuration
            // packet then fails.
            isOK = true;
            Misc.sleep(500L);

            // Send configuration message.
            for (i = 1; i <= _retries; i++) {
                try {
                    // Every retry gets a fresh sequence number.
                    pkt.setSeqNo(seqNo++);
                    pkt.write(ctrlCon.getOutputStream());
                    answerPkt = new Q330Pkt();
                    answerPkt.fill(ctrlCon.getInputStream());
                    answerPkt = checkReply(answerPkt, expectedCmd);
                    break;
                } catch (Exception e) {
                    if (i == _retries) {
                        if (!_unitIsSleeping) {
                            UserMsg.error(_name +
                                    ": Trying to set sequence");
                        }
                        _ioTimeoutError = true;
                        throw e;
                    }
                    Misc.sleep(1000L);
                }
            }
        } finally {
            // Deregistration is sent only after a successful registration, and its errors are
            // ignored so the connection is still closed.
            if (isOK == true) {
                // Deregister
                Misc.sleep(500L);
                try {
                    (new Q330Pkt_C1_DSRV(seqNo++, _q330SerialNoBin))
                            .write(ctrlCon.getOutputStream());
                } catch (Exception e) {
                }
            }
            ctrlCon.disconnect();
        }
    }

    /**
     * Disconnect. If dlReboot is positive, send a C2_BOFF message and wait
     * for the answer; otherwise send a C1_DSRV message. Then tear down the
     * connections.
     */
    public void disconnect(int dlReboot)
            throws IOException, IOTimeoutException {

        // Second and later calls return at once, because the flag is cleared before any I/O.
        if (_connected == false) {
            return;
        }
        _connected = false;
        int oldRetries = _retries;
        int oldReplyTimeout = _replyTimeoutMS;

        // Temporarily reduce retries and timeout to 1 and 4 seconds.

        _retries = 1;
        _replyTimeoutMS = 4000;

        // Stop the flow of data.

        try {
            if (_dataFlow == true) {
                // Any failure while stopping data flow is ignored so that teardown continues.
                stopDataFlow();
            }
        } catch (Exception e) {
        }
        // Each branch restores the saved retries and timeout: C2_BOFF before it is sent, C1_DSRV
        // after. The readers and connections are released in the finally, even if C2_BOFF fails.
        try {
            if (dlReboot > 0) {
                // Send C2_BOFF packet

                _retries = oldRetries;
                _replyTimeoutMS = oldReplyTimeout;
                // C2_BOFF is retried with the restored settings; timeouts and other I/O errors are
                // both retried, but only the final timeout is logged and sets _ioTimeoutError.
                for (int i = 1; i <= _retries; i++) {
                    try {
                        sendPkt_C2_BOFF(dlReboot);
                        break;
                    } catch (IOTimeoutException e) {
                        if (i == _retries) {
                            if (!_unitIsSleeping) {
                                UserMsg.error(_name +
                                        ": Trying to send C2_BOFF");
                            }
                            _ioTimeoutError = true;
                            throw e;
                        }
                    } catch (IOException e) {
                        if (i == _retries) {
                            throw e;
                        }
                    }
                    Misc.sleep(1000L);
                }

            } else {
                // Without checking, send a C1_DSRV packet.
                try {
                    // No reply is awaited and failures are ignored.
                    sendPkt_C1_DSRV();
                } catch (Exception e) {
                }
                _retries = oldRetries;
                _replyTimeoutMS = oldReplyTimeout;
            }
        } finally {
            // The worker threads are told to quit before both connections are closed; only
            // connect() builds new readers afterwards.
            _statReqWorker.quit();
            _dataPortReader.quit();
            _ctrlPortReader.quit();
            _ctrlCon.disconnect();
            _dataCon.disconnect();
        }
    }

    /**
     * Register with the Q330 and request its configuration info.
     *
     * @exception IOTimeoutException if the Q330 stopped responding.
     * @exception IOException if a packet couldn't be read or written due
     *            to a protocol error.
     */
    public void register() throws IOException, IOTimeoutException {

        // maxTries is read on every loop test, so changing it below alters the bound while the
        // loop runs.
        int maxTries = _retries;
        // First, send a DSRV.

        try {
            // A C1_DSRV is sent first without waiting for a reply, and any failure is ignored.
            sendPkt_C1_DSRV();
        } catch (Exception e) {
        }
        for (int i = 1; i <= maxTries; i++) {

            // With data ignored, the bound becomes 15 tries whatever _retries is; for example, 20
            // becomes 15.
            if (_ignoreData) {
                maxTries = 15;
            }
            Misc.sleep(1000L);
            try {
                if (_debug) {
                    UserMsg.debug(_name + ": Attempting to register...");
                }
                // Challenge first, then the answer after half a second; a timeout or a reply of
                // the wrong type in either step restarts the whole attempt.
                Q330Pkt_C1_SRVCH chPkt = sendPkt_C1_RQSRV();

                Misc.sleep(500L);
                sendPkt_C1_SRVRSP(chPkt);
                // Send a C1_RQFLGS packet
                if (isQ330SPlus()) {
                    requestCombinationPacket();
                }
                // Send a C1_RQFIX packet
                requestFixedInfo();
                // Send a C1_RQGLOB packet
                requestGlobalProgrammingInfo();
                // Send a C1_RQDCP packet
                if (!isQ330SPlus()) {
                    requestDigCalibrationInfo();
                }
                // Send a C1_RQCOM packet
                if (isQ330SPlus()) {
                    requestCommunicationsInfo();
                }
                // Send a C2_RQGPS packet
                if (isQ330MPlus()) {
                    requestGPSParameters();
                }
                // Each request method has its own retry loop, so an exception reaching the
                // handlers below has already used up those retries, and the next attempt restarts
                // from the challenge. requestFixedInfo() fetches only once per instance and
                // returns its cached packet after that.
                break;
            } catch (IOTimeoutException e) {
                if (i == maxTries) {
                    if (!_unitIsSleeping) {
                        UserMsg.error(_name +
                                ": Trying to register (2)");
                    }
                    _ioTimeoutError = true;
                    throw e;
                }
            } catch (IOException ex) {
                if (i == maxTries) {
                    throw ex;
                }
                // Other I/O errors, such as a reply of the wrong type, are retried without logging
                // and without setting _ioTimeoutError.
                continue;
            }
        }

        _registrationCount++;

        // The first registration only records its start time. With registrations at 0, 5000 and
        // 12000 ms, the second sets reference and spacing to 5000, and the third sets spacing to
        // 7000 while reference stays 5000.
        if (_registrationStart != 0L) {
            long ms = System.currentTimeMillis() - _registrationStart;

            if (_registrationReference == 0L) {
                _registrationReference = ms;
                _registrationSpacing = ms;
            } else {
                _registrationSpacing = ms;
            }
        }
        _registrationStart = System.currentTimeMillis();
    }

    /**
     * Start getting data by sending a C1_SLOG packet followed by a DT_OPEN.
     * Also start the worker thread that spawns status request messages.
     *
     * @exception IOTimeoutException if the Q330 stopped responding.
     * @exception IOException if a packet couldn't be read or written due
     *            to a protocol error, or the last attempt failed otherwise
     *            (for example before getLogicalPortInfo()).
     */
    public void startDataFlow(byte[] freqMask, boolean flush)
            throws IOException, IOTimeoutException {
        Q330Pkt answerPkt;

        // The status worker is started only if it is not already running. A thread starts only
        // once, so a new worker takes the place of one that disconnect() ended.
        if (!_statReqWorker.isAlive()) {
            _statReqWorker = new StatusRequestWorker(this);
            _statReqWorker.setName(_name);
            _statReqWorker.start();
        }
        // Kept so the status worker can reuse the same mask when it restarts data flow.
        _chFreqMask = freqMask;
        for (int i = 1; i <= _retries; i++) {
            try {

                if (_debug) {
                    UserMsg.debug(_name + ": Starting data flow...");
                }
                // Include in port flags everything but data enable.
                int portFlags = 0xFFFB;
                // The SLOG is built from the last cached C1_LOG reply, so getLogicalPortInfo()
                // must have succeeded before this point.
                Q330Pkt_C1_SLOG pkt =
                        new Q330Pkt_C1_SLOG(_latest_C1_LOG_Pkt, nextSeqNo());
                pkt.setLogicalPort(_logicalPort);
                // 0xFFFB keeps every port flag except the bit with value 4; for example, flags
                // 0x0007 become 0x0003.
                pkt.setPortFlags(pkt.getPortFlags() & portFlags);

                // The mask needs at least six entries. 0xff & turns each signed byte into 0–255,
                // so byte -1 becomes 255, and the frequencies are also marked to be saved to
                // EEPROM.
                if (!_ignoreData && freqMask != null) {
                    for (int j = 0; j < 6; j++) {
                        pkt.setChFreqs(j, 0xff & freqMask[j]);
                    }
                    pkt.setSaveToEEPROMFlag();
                }
                if (flush) {
                    // _flushRequested makes the data handler discard its ack manager and build a
                    // new one on the next data packet.
                    _flushRequested = true;
                    pkt.setFlushFlag();
                }
                answerPkt = sendCtrlPktAwaitReply(pkt);
                answerPkt = checkReply(answerPkt, Q330Defs.C1_CACK);

                // During a flush the SLOG is sent a second time, then the logical port info is
                // read again so the rebuilt ack manager gets the window size and bottom from after
                // the flush.
                if (flush) {
                    Misc.sleep(1000L);
                    pkt.setFlushFlag();
                    answerPkt = sendCtrlPktAwaitReply(pkt);
                    answerPkt = checkReply(answerPkt, Q330Defs.C1_CACK);

                    Misc.sleep(1000L);
                    getLogicalPortInfo();
                }
                Misc.sleep(500L);
                // DT_OPEN goes out on the data port with no reply awaited, and _dataFlow is set
                // only after it was written.
                sendDataPkt(new Q330Pkt_DT_OPEN(nextSeqNo()));
                _dataFlow = true;
                break;
            } catch (IOTimeoutException e) {
                if (i == _retries) {
                    if (!_unitIsSleeping) {
                        UserMsg.error(_name +
                                ": Trying to start data flow");
                    }
                    _ioTimeoutError = true;
                    throw e;
                }
            } catch (IOException ex) {
                if (i == _retries) {
                    throw ex;
                }
            } catch (Exception e) {
                // Exceptions other than I/O errors are also retried, and on the last attempt they
                // are wrapped in an IOException that keeps the cause.
                if (i == _retries)
                    throw new IOException(_name + ": Trying to start data flow: " + e, e);
            }
            Misc.sleep(1000L);
        }
    }

    // ******************************************************
    // * Acknowledgment/resend of data pkt section.
    // ******************************************************

    /**
     * Stop acknowledging and resending data packets.
     */
    public void stopAcking() {

        if (_dataAckMgr != null) {
            _dataAckMgr.stopAcking();
        }
    }

    /**
     * Stop acknowledging data packets.
     */
    public void stopDataFlow() {

        // Has the same effect as stopAcking().
        if (_dataAckMgr != null) {
            _dataAckMgr.stopAcking();
        }
    }

    /**
     * Start a sensor calibration by sending a C1_QCAL packet.
     */
    public void startSensorCal(int map1, int map2, int gm1, int gm2,
                               int lPerCent, int sPerHz, int sLengthHz) {

        try {
            // Written without waiting for a reply; a write failure is only logged.
            sendCtrlPkt(new Q330Pkt_C1_QCAL(nextSeqNo(), map1, map2, gm1, gm2,
                    lPerCent, sPerHz, sLengthHz));
        } catch (IOException e) {
            UserMsg.error(_name +
                    ": Problem sending C1_QCAL");
        }
    }

    /**
     * Send a C1_RQLOG pkt and return the result. Save the result so we can
     * extract the window size and data sequence number.
     *
     * @exception IOTimeoutException if the Q330 stopped responding.
     * @exception IOException if a packet couldn't be read or written due
     *            to a protocol error.
     */
    public Q330Pkt_C1_LOG getLogicalPortInfo()
            throws IOException, IOTimeoutException {

        // The request methods below share this retry pattern: up to _retries tries, half a second
        // apart. Only the final timeout is logged, sets _ioTimeoutError and is rethrown; the final
        // other IOException is rethrown as is. Success replaces _latest_C1_LOG_Pkt, which
        // startDataFlow() and manageAcks() read.
        for (int i = 1; i <= _retries; i++) {
            try {
                if (_debug) {
                    UserMsg.debug(_name +
                            ": Requesting logical port info...");
                }
                _latest_C1_LOG_Pkt =
                        new Q330Pkt_C1_LOG(sendPkt_C1_RQLOG(_logicalPort));
                break;
            } catch (IOTimeoutException e) {
                if (i == _retries) {
                    if (!_unitIsSleeping) {
                        UserMsg.error(_name +
                                ": Trying to get logical port info");
                    }
                    _ioTimeoutError = true;
                    throw e;
                }
            } catch (IOException ex) {
                if (i == _retries) {
                    throw ex;
                }
            }
            Misc.sleep(500L);
        }
        return _latest_C1_LOG_Pkt;
    }

    /**
     * Get the current circular buffer window bottom sequence number, or -1
     * on failure.
     */
    public int getCurrentWindowBottom() {
        // -1 covers every failure, including a missing LOG packet, and the stack trace is printed.
        int n = -1;

        try {
            // Send a C1_RQLOG packet

            getLogicalPortInfo();
            n = _latest_C1_LOG_Pkt.getDataSeqNo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return n;
    }

    /**
     * Get GPS parameters
     */
    public Q330Pkt_C2_GPS requestGPSParameters()
            throws IOException, IOTimeoutException {

        for (int i = 1; i <= _retries; i++) {
            try {
                if (_debug) {
                    UserMsg.debug(_name +
                            ": Requesting GPS parameters...");
                }
                // register() calls this only for M+ units; setMPlusGPSMode() and setMPlusPTPMode()
                // later edit this cached packet.
                _latest_C2_GPS_Pkt =
                        new Q330Pkt_C2_GPS(sendPkt_C2_RQGPS());
                UserMsg.log(_name + ": Got GPS parameters: " +
                        _latest_C2_GPS_Pkt.getTimingMode());
                break;
            } catch (IOTimeoutException e) {
                if (i == _retries) {
                    if (!_unitIsSleeping) {
                        UserMsg.error(_name +
                                ": Trying to request GPS parameters");
                    }
                    _ioTimeoutError = true;
                    throw e;
                }
            } catch (IOException ex) {
                if (i == _retries) {
                    throw ex;
                }
            }
            Misc.sleep(500L);
        }
        return _latest_C2_GPS_Pkt;
    }

    /**
     * Get current gain mask and input mask.
     */
    public Q330Pkt_C1_GLOB requestGlobalProgrammingInfo()
            throws IOException, IOTimeoutException {

        for (int i = 1; i <= _retries; i++) {
            try {
                if (_debug) {
                    UserMsg.debug(_name +
                            ": Requesting global programming info...");
                }
                // The cached GLOB packet is the base that every C1_SGLOB sender below edits and
                // resends.
                _latest_C1_GLOB_Pkt =
                        new Q330Pkt_C1_GLOB(sendPkt_C1_RQGLOB());
                UserMsg.log(_name + ": Got global programming: " +
                        Misc.toHex(_latest_C1_GLOB_Pkt.getPreampMask(), 4) +
                        "/" +
                        Misc.toHex(_latest_C1_GLOB_Pkt.getInputBitmap(), 4));
                break;
            } catch (IOTimeoutException e) {
                if (i == _retries) {
                    if (!_unitIsSleeping) {
                        UserMsg.error(_name +
                                ": Trying to request global programming info");
                    }
                    _ioTimeoutError = true;
                    throw e;
                }
            } catch (IOException ex) {
                if (i == _retries) {
                    throw ex;
                }
            }
            Misc.sleep(500L);
        }
        return _latest_C1_GLOB_Pkt;
    }

    /**
     * Set the PGA gains and high-frequency setting for this instrument
     * by sending a C1_SGLOB packet to it.
     */
    public void setPGAAndHF(DataConnection ctrlCon)
            throws Exception {

        // Runs only for S+ units that are not set to skip this step. The gains and high-frequency
        // value are written into the cached GLOB packet, which register() must already have
        // fetched. The sequence number 0 is replaced inside sendToConfigPort().
        if (_isQ330SPlus && !_skipPGAAndHF) {
            _latest_C1_GLOB_Pkt.setPGAAndHF(_gains, _highSPS);
            sendToConfigPort(ctrlCon,
                new Q330Pkt_C1_SGLOB(_latest_C1_GLOB_Pkt, 0), Q330Defs.C1_CACK);
            UserMsg.log(_name + ": Set PGA and HF Mask: " +
                    Misc.toHex(_latest_C1_GLOB_Pkt.getInputBitmap(), 4));
        }
    }

    /**
     * Get current comm config info.
     */
    public Q330Pkt_C1_COM requestCommunicationsInfo()
            throws IOException, IOTimeoutException {

        for (int i = 1; i <= _retries; i++) {
            try {
                if (_debug) {
                    UserMsg.debug(_name +
                            ": Requesting communications info...");
                }
                // setPowerCycle() and setNoPowerCycle() compare against this cached COM packet.
                _latest_C1_COM_Pkt =
                        new Q330Pkt_C1_COM(sendPkt_C1_RQCOM());
                break;
            } catch (IOTimeoutException e) {
                if (i == _retries) {
                    if (!_unitIsSleeping) {
                        UserMsg.error(_name +
                                ": Trying to request communications info");
                    }
                    _ioTimeoutError = true;
                    throw e;
                }
            } catch (IOException ex) {
                if (i == _retries) {
                    throw ex;
                }
            }
            Misc.sleep(500L);
        }
        return _latest_C1_COM_Pkt;
    }

    /**
     * Get current fixed info.
     */
    public Q330Pkt_C1_FIX requestFixedPkt()
            throws IOException, IOTimeoutException {

        // Unlike requestFixedInfo(), this always asks the unit again and does not rebuild the
        // filter-delay tables.
        for (int i = 1; i <= _retries; i++) {
            try {
                if (_debug) {
                    UserMsg.debug(_name +
                            ": Requesting fixed system info...");
                }
                _latest_C1_FIX_Pkt =
                        new Q330Pkt_C1_FIX(sendPkt_C1_RQFIX(), _isQ330SPlus);
                break;
            } catch (IOTimeoutException e) {
                if (i == _retries) {
                    if (!_unitIsSleeping) {
                        UserMsg.error(_name +
                                ": Trying to request fixed system info (1)");
                    }
                    _ioTimeoutError = true;
                    throw e;
                }
            } catch (IOException ex) {
                if (i == _retries) {
                    throw ex;
                }
            }
            Misc.sleep(500L);
        }
        return _latest_C1_FIX_Pkt;
    }

    /**
     * Get current fixed info.
     */
    public Q330Pkt_C1_FIX requestFixedInfo()
            throws IOException, IOTimeoutException {

        // Fetched only while no FIX packet is cached, so the tables are built once and later calls
        // return the cached packet; requestFixedPkt() refreshes the packet without rebuilding the
        // tables.
        if (_latest_C1_FIX_Pkt == null) {
            for (int i = 1; i <= _retries; i++) {
                try {
                    if (_debug) {
                        UserMsg.debug(_name +
                                ": Requesting fixed system info...");
                    }
                    // Send a C1_RQFIX packet

                    _latest_C1_FIX_Pkt = new
                            Q330Pkt_C1_FIX(sendPkt_C1_RQFIX(), _isQ330SPlus);
                    mkFilterDelayTables();
                    break;
                } catch (IOTimeoutException e) {
                    if (i == _retries) {
                        if (!_unitIsSleeping) {
                            UserMsg.error(_name +
                                    ": Trying to request fixed system info (2)");
                        }
                        _ioTimeoutError = true;
                        throw e;
                    }
                } catch (IOException ex) {
                    if (i == _retries) {
                        throw ex;
                    }
                }
                Misc.sleep(500L);
            }
        }
        return _latest_C1_FIX_Pkt;
    }

    /**
     * Get current combination info.
     */
    public Q330Pkt_C1_FLGS requestCombinationPacket()
            throws IOException, IOTimeoutException {

        for (int i = 1; i <= _retries; i++) {
            try {
                if (_debug) {
                    UserMsg.debug(_name +
                            ": Requesting combination packet...");
                }
                // The request carries the logical port and the S+ flag; register() calls this only
                // for S+ units.
                _latest_C1_FLGS_Pkt = new Q330Pkt_C1_FLGS(
                        sendPkt_C1_RQFLGS(_logicalPort, _isQ330SPlus));
                UserMsg.log(_name + ": Got combination packet");
                break;
            } catch (IOTimeoutException e) {
                if (i == _retries) {
                    if (!_unitIsSleeping) {
                        UserMsg.error(_name +
                                ": Trying to request combination packet (2)");
                    }
                    _ioTimeoutError = true;
                    throw e;
                }
            } catch (IOException ex) {
                if (i == _retries) {
                    throw ex;
                }
            }
            Misc.sleep(500L);
        }
        return _latest_C1_FLGS_Pkt;
    }

    /**
     * Get current DP1 token memory.
     */
    public Q330Pkt_C1_MEM requestDP1TokenMemory()
            throws IOException, IOTimeoutException {

        // Cached like the FIX packet: it is fetched only on the first successful call.
        if (_latest_C1_MEM_Pkt == null) {
            for (int i = 1; i <= _retries; i++) {
                try {
                    if (_debug) {
                        UserMsg.debug(_name +
                                ": Requesting DP1 token memory...");
                    }
                    _latest_C1_MEM_Pkt =
                            new Q330Pkt_C1_MEM(sendPkt_C1_RQMEM());
                    break;
                } catch (IOTimeoutException e) {
                    if (i == _retries) {
                        if (!_unitIsSleeping) {
                            UserMsg.error(_name +
                                    ": Trying to request DP1 token memory (2)");
                        }
                        _ioTimeoutError = true;
                        throw e;
                    }
                } catch (IOException ex) {
                    if (i == _retries) {
                        throw ex;
                    }
                }
                Misc.sleep(500L);
            }
        }
        return _latest_C1_MEM_Pkt;
    }

    /**
     * Get the most recently requested fixed info. Call one of the requestFixed
     * methods prior to calling this. Be aware that this may be old data.
     */
    public Q330Pkt_C1_FIX getFixedInfo() {
        return _latest_C1_FIX_Pkt;
    }

    /**
     * Get current digitizer calibration info.
     */
    public Q330Pkt_C1_DCP requestDigCalibrationInfo()
            throws IOException, IOTimeoutException {

        for (int i = 1; i <= _retries; i++) {
            try {
                if (_debug) {
                    UserMsg.debug(_name +
                            ": Requesting digitizer calibration info...");
                }
                // register() asks for this only on units that are not S+, so S+ units get the
                // fixed counts in getCalibrationCounts().
                _latest_C1_DCP_Pkt =
                        new Q330Pkt_C1_DCP(sendPkt_C1_RQDCP());
                break;
            } catch (IOTimeoutException e) {
                if (i == _retries) {
                    if (!_unitIsSleeping) {
                        UserMsg.error(_name +
                                ": Trying to request calibration info");
                    }
                    _ioTimeoutError = true;
                    throw e;
                }
            } catch (IOException ex) {
                if (i == _retries) {
                    throw ex;
                }
            }
            Misc.sleep(500L);
        }
        return _latest_C1_DCP_Pkt;
    }

    /**
     * Get status info.
     */
    public Q330Pkt_C1_STAT getStatusInfo()
            throws IOException, IOTimeoutException {

        for (int i = 1; i <= _retries; i++) {
            try {
                if (_debug) {
                    UserMsg.debug(_name + ": Requesting status info...");
                }
                // Send a C1_RQSTAT packet
                Q330Pkt_C1_STAT pkt =
                        new Q330Pkt_C1_STAT(sendPkt_C1_RQSTAT(), _isQ330SPlus);
                // A reply missing any of the four requested status types is not kept, and the loop
                // retries after half a second. If no complete reply arrives within _retries tries,
                // the method returns the previous packet (possibly null) without an exception.
                if ((pkt.getStatusTypeMask() & 0xF) == _statusBitmap) {
                    _latest_C1_STAT_Pkt = pkt;
                    break;
                }
            } catch (IOTimeoutException e) {
                if (i == _retries) {
                    if (!_unitIsSleeping) {
                        UserMsg.error(_name +
                                ": Trying to request status info");
                    }
                    _ioTimeoutError = true;
                    throw e;
                }
            } catch (IOException ex) {
                if (i == _retries) {
                    throw ex;
                }
            }
            Misc.sleep(500L);
        }
        return _latest_C1_STAT_Pkt;
    }

    /**
     * Get calibration counts for each channel's grounded and reference inputs.
     * Grounded inputs come first, followed by reference inputs. Return null if
     * channel count data isn't available.
     */
    public int[] getCalibrationCounts() {

        int i;

        if (_latest_C1_DCP_Pkt != null) {
            // Entries 0–5 hold grounded counts for channels 1–6 and entries 6–11 the reference
            // counts; for example, pts[7] is channel 2's reference count.
            int[] pts = new int[12];
            for (i = 0; i < 6; i++) {
                pts[i] = _latest_C1_DCP_Pkt.getGroundedInputCounts(i + 1);
                pts[i + 6] = _latest_C1_DCP_Pkt.getReferenceInputCounts(i + 1);
            }
            return pts;
        } else if (_isQ330SPlus) {
            // S+ units without a DCP packet get the same fixed pair of values for all six
            // channels.
            int[] pts = new int[12];
            for (i = 0; i < 6; i++) {
                pts[i] = -150000;
                pts[i + 6] = 8380220;
            }
            return pts;
        }
        return null;
    }

    /**
     * Get input power.
     */
    public int getInputPowerMilliVolts() {
        if (_latest_C1_STAT_Pkt != null) {
            return _latest_C1_STAT_Pkt.getInputPowerMilliVolts();
        } else {
            // -9990 marks that no status packet has been received yet, as -999 does in
            // getSysTemperatureCelsius() and 0 in getCPVCO().
            return -9990;
        }
    }

    /**
     * Return the clock offset in microseconds, or 0 if no status is
     * available.
     */
    public int getClockDrift() {
        int drift = 0;

        if (_latest_C1_STAT_Pkt != null) {
            drift = _latest_C1_STAT_Pkt.getUSecOffset();
        }
        return drift;
    }

    /**
     * Return Q330 temperature in deg C.
     */
    public int getSysTemperatureCelsius() {
        if (_latest_C1_STAT_Pkt != null) {
            return _latest_C1_STAT_Pkt.getSysTemperatureCelsius();
        } else {
            return -999;
        }
    }

    /**
     * Return Q330's current voltage-controlled oscillator tuning value.
     */
    public int getCPVCO() {

        if (_latest_C1_STAT_Pkt != null) {
            return _latest_C1_STAT_Pkt.getCurrentVCO();
        } else {
            return 0;
        }
    }

    /**
     * Instruct the Q330 to set its RTC using the current PC clock value.
     */
    public void setRTCToPCClock(DataConnection ctrlCon) throws Exception {

        // Like the other one-shot commands, this is sent on the caller's connection through
        // sendToConfigPort(), which replaces the 0 sequence number.
        sendToConfigPort(ctrlCon, new Q330Pkt_C1_SRTC(0), Q330Defs.C1_CACK);
    }

    /**
     * Set inputs (preamps) to be on and unity gain.
     */
    public void setInputsNormal(DataConnection ctrlCon)
            throws Exception {

        // The three setInputs methods need a cached GLOB packet and do nothing for S+ units; the
        // edit stays in the cached packet, so later C1_SGLOB sends carry it too.
        if (_latest_C1_GLOB_Pkt == null) {
            return;
        }
        if (_isQ330SPlus) {
            return;
        }
        _latest_C1_GLOB_Pkt.setInputsNormal();
        sendToConfigPort(ctrlCon, new Q330Pkt_C1_SGLOB(_latest_C1_GLOB_Pkt,
                0), Q330Defs.C1_CACK);
        UserMsg.log(_name + ": Set InputNormal Mask: " +
                Misc.toHex(_latest_C1_GLOB_Pkt.getInputBitmap(), 4));
    }

    /**
     * Set inputs (preamps) to be grounded and on.
     */
    public void setInputsGroundedPreampsOn(DataConnection ctrlCon)
            throws Exception {

        if (_latest_C1_GLOB_Pkt == null) {
            return;
        }
        if (_isQ330SPlus) {
            return;
        }
        _latest_C1_GLOB_Pkt.setInputsGroundedPreampsOn();
        sendToConfigPort(ctrlCon, new Q330Pkt_C1_SGLOB(_latest_C1_GLOB_Pkt,
                0), Q330Defs.C1_CACK);
        UserMsg.log(_name + ": Set GNDPreampOn Mask: " +
                Misc.toHex(_latest_C1_GLOB_Pkt.getInputBitmap(), 4));
    }

    /**
     * Set inputs (preamps) to be reference and on.
     */
    public void setInputsReferenceOn(DataConnection ctrlCon)
            throws Exception {

        if (_latest_C1_GLOB_Pkt == null) {
            return;
        }
        if (_isQ330SPlus) {
            return;
        }
        _latest_C1_GLOB_Pkt.setInputsReferenceOn();
        sendToConfigPort(ctrlCon, new Q330Pkt_C1_SGLOB(_latest_C1_GLOB_Pkt,
                0), Q330Defs.C1_CACK);
        UserMsg.log(_name + ": Set InputRefOn Mask: " +
                Misc.toHex(_latest_C1_GLOB_Pkt.getInputBitmap(), 4));
    }

    public void configurePreampsOnLowGain(DataConnection ctrlCon)
            throws Exception {

        // Unlike the setInputs methods, the preamp methods also run on S+ units and need only a
        // cached GLOB packet.
        if (_latest_C1_GLOB_Pkt == null) {
            return;
        }
        _latest_C1_GLOB_Pkt.configurePreampsOnLowGain();
        sendToConfigPort(ctrlCon, new Q330Pkt_C1_SGLOB(_latest_C1_GLOB_Pkt,
                0), Q330Defs.C1_CACK);
        UserMsg.log(_name + ": Set Range Mask1: " +
                Misc.toHex(_latest_C1_GLOB_Pkt.getPreampMask(), 4) + "/" +
                Misc.toHex(_latest_C1_GLOB_Pkt.getInputBitmap(), 4));
    }

    public void configurePreampsOnHighGain(DataConnection ctrlCon)
            throws Exception {

        if (_latest_C1_GLOB_Pkt == null) {
            return;
        }
        _latest_C1_GLOB_Pkt.configurePreampsOnHighGain();
        sendToConfigPort(ctrlCon, new Q330Pkt_C1_SGLOB(_latest_C1_GLOB_Pkt,
                0), Q330Defs.C1_CACK);
        UserMsg.log(_name + ": Set Range Mask1: " +
                Misc.toHex(_latest_C1_GLOB_Pkt.getPreampMask(), 4) + "/" +
                Misc.toHex(_latest_C1_GLOB_Pkt.getInputBitmap(), 4));
    }

    public void configurePreampsOff(DataConnection ctrlCon)
            throws Exception {

        if (_latest_C1_GLOB_Pkt == null) {
            return;
        }
        _latest_C1_GLOB_Pkt.configurePreampsOff();
        sendToConfigPort(ctrlCon, new Q330Pkt_C1_SGLOB(_latest_C1_GLOB_Pkt,
                0), Q330Defs.C1_CACK);
        UserMsg.log(_name + ": Set Range Mask2: " +
                Misc.toHex(_latest_C1_GLOB_Pkt.getPreampMask(), 4) + "/" +
                Misc.toHex(_latest_C1_GLOB_Pkt.getInputBitmap(), 4));
    }

    /**
     * Return 1 if preamps are on, 0 if not, and -1 if unset.
     */
    public int getPreampStatus() {

        // -1 means no GLOB packet is cached yet.
        if (_latest_C1_GLOB_Pkt != null) {
            if (_latest_C1_GLOB_Pkt.getPreampStatus()) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    /**
     * Force the timing mode for this M+ to be GPS mode
     * by sending a C2_SGPS packet to it.
     */
    public void setMPlusGPSMode(DataConnection ctrlCon)
            throws Exception {

        if (_latest_C2_GPS_Pkt == null) {
            return;
        }
        // The mode is set on the cached GPS packet, so it stays in later C2_SGPS sends; nothing
        // happens before requestGPSParameters() has succeeded.
        _latest_C2_GPS_Pkt.setTimingMode(0);
        sendToConfigPort(ctrlCon, new Q330Pkt_C2_SGPS(_latest_C2_GPS_Pkt,
                0), Q330Defs.C1_CACK);
        UserMsg.log(_name + ": Set Timing Mode: " +
                0);
    }

    /**
     * Force the timing mode for this M+ to be PTP mode
     * by sending a C2_SGPS packet to it.
     */
    public void setMPlusPTPMode(DataConnection ctrlCon)
            throws Exception {

        if (_latest_C2_GPS_Pkt == null) {
            return;
        }
        _latest_C2_GPS_Pkt.setTimingMode(3);
        sendToConfigPort(ctrlCon, new Q330Pkt_C2_SGPS(_latest_C2_GPS_Pkt,
                0), Q330Defs.C1_CACK);
        UserMsg.log(_name + ": Set Timing Mode: " +
                3);
    }

    public void setSensorControlBits(DataConnection ctrlCon, int bits)
            throws Exception {

        if (_latest_C1_GLOB_Pkt == null) {
            return;
        }
        // The bits go into the cached GLOB packet before it is resent; the log line shows the bits
        // followed by the preamp and input masks.
        _latest_C1_GLOB_Pkt.setSensorControlResting(bits);
        sendToConfigPort(ctrlCon, new Q330Pkt_C1_SGLOB(_latest_C1_GLOB_Pkt,
                0), Q330Defs.C1_CACK);
        UserMsg.log(_name + ": Set Sensor Control bits: " +
                Misc.toHex(bits, 4) + "/" +
                Misc.toHex(_latest_C1_GLOB_Pkt.getPreampMask(), 4) + "/" +
                Misc.toHex(_latest_C1_GLOB_Pkt.getInputBitmap(), 4));
    }

    /**
     * Set sensor control bits by sending a C1_SSC packet.
     */
    public void setSSCSensorControl(DataConnection ctrlCon, int bits)
            throws Exception {

        // Builds a fresh sensor-control packet instead of editing a cached one, so it needs no
        // earlier request.
        Q330Pkt_C1_SC sc = new Q330Pkt_C1_SC(0);
        sc.setSensorBits(bits);
        sendToConfigPort(ctrlCon, new Q330Pkt_C1_SSC(sc, 0), Q330Defs.C1_CACK);
    }

    /**
     * Set the communications to be full-time. The unit is marked as awake
     * again after ten minutes.
     */
    public void setNoPowerCycle(DataConnection ctrlCon)
            throws Exception {

        if (_latest_C1_COM_Pkt == null) {
            return;
        }
        // A change is sent only when the cached setting is not already continuous; the change is
        // made on a copy, so _latest_C1_COM_Pkt keeps its old value.
        if (_latest_C1_COM_Pkt.getContinuous() == false) {
            Q330Pkt_C1_COM pkt = new Q330Pkt_C1_COM(_latest_C1_COM_Pkt);
            pkt.setContinuous(true);
            sendToConfigPort(ctrlCon, new Q330Pkt_C1_SCOM(pkt, 0), Q330Defs.C1_CACK);
        }
        (new Thread(new Runnable() {
            public void run() {
                Misc.sleep(600000L);
                _unitIsSleeping = false;
            }
        })).start();
        // Resetting this stops the status worker from re-registering for the next two minutes.
        _lastReregister = System.currentTimeMillis();
    }

    /**
     * Set the communications to be powercycled and mark the unit as
     * sleeping.
     */
    public void setPowerCycle(DataConnection ctrlCon)
            throws Exception {

        if (_latest_C1_COM_Pkt == null) {
            return;
        }
        // Mirrors setNoPowerCycle(): it switches only when the cached setting is continuous, and
        // marks the unit sleeping at once.
        if (_latest_C1_COM_Pkt.getContinuous()) {
            Q330Pkt_C1_COM pkt = new Q330Pkt_C1_COM(_latest_C1_COM_Pkt);
            pkt.setContinuous(false);
            sendToConfigPort(ctrlCon, new Q330Pkt_C1_SCOM(pkt, 0), Q330Defs.C1_CACK);
        }
        _unitIsSleeping = true;
        _lastReregister = System.currentTimeMillis();
    }

    /**
     * Reboot the Q330 by calling a routine that sends a C1_CTRL packet to it.
     */
    public void rebootQ330(DataConnection ctrlCon)
            throws Exception {

        // The sequence number 0 is replaced inside sendToConfigPort(), and the call throws if the
        // unit does not acknowledge with C1_CACK.
        sendToConfigPort(ctrlCon, new Q330Pkt_C1_CTRL(0, 2), Q330Defs.C1_CACK);
    }

    /**
     * Sync the clock in the Q330 by calling a routine that sends a C1_CTRL packet to it.
     */
    public void resyncQ330(DataConnection ctrlCon)
            throws Exception {

        sendToConfigPort(ctrlCon, new Q330Pkt_C1_CTRL(0, 4), Q330Defs.C1_CACK);
    }

    /**
     * Flush the Q330 by calling a routine that sends a Q330Pkt_C2_SBPWR
     * packet to it.
     */
    public void flushQ330(DataConnection ctrlCon)
            throws Exception {
        // The debug message is logged only after the unit acknowledged the packet.
        sendToConfigPort(ctrlCon, new Q330Pkt_C2_SBPWR(0, 45056), Q330Defs.C1_CACK);
        UserMsg.debug(_name + ": Requesting flush and Baler restart...");
    }

    /**
     * Save the configuration to EEPROM by calling a routine that sends a C1_CTRL packet to it.
     */
    public void saveConfigToEEPROM(DataConnection ctrlCon)
            throws Exception {

        sendToConfigPort(ctrlCon, new Q330Pkt_C1_CTRL(0, 1), Q330Defs.C1_CACK);
    }

    /**
     * Return the IO statistics for this digitizer.
     */
    public Parameters getIOStats() {
        Parameters pars = null;

        // Starts from the ack manager's statistics when one exists, otherwise from an empty set,
        // then adds the two control counters.
        if (_dataAckMgr != null) {
            pars = _dataAckMgr.getIOStats();
        } else {
            pars = new Parameters();
        }
        pars.setValue("CtrlRequests", "" + _totalCtrlRequests);
        pars.setValue("CtrlReplies", "" + _totalCtrlReplies);
        return pars;
    }

    // *****************************************************
    // * Private methods
    // *****************************************************

    private void sendCtrlPkt(Q330Pkt pkt) throws IOException {
        // Counted only after the write returned without an exception.
        _ctrlPortWriter.write(pkt);
        _totalCtrlRequests++;
    }

    private Q330Pkt getCtrlReply() throws IOException, IOTimeoutException {
        // Throws IOTimeoutException when no packet arrives within _replyTimeoutMS, so timed-out
        // waits are not counted as replies.
        Q330Pkt pkt = _ctrlPortReader.waitIncoming(_replyTimeoutMS);
        _totalCtrlReplies++;
        return pkt;
    }

    private Q330Pkt sendCtrlPktAwaitReply(Q330Pkt pkt) throws
            IOException, IOTimeoutException {
        // The reply is simply the next packet the control reader publishes after the request;
        // callers check its type with checkReply().
        sendCtrlPkt(pkt);
        return getCtrlReply();
    }

    private void sendDataPkt(Q330Pkt pkt) throws IOException {
        _dataPortWriter.write(pkt);
    }

    private Q330Pkt getDataReply() throws IOException, IOTimeoutException {
        return _dataPortReader.waitIncoming(_replyTimeoutMS);
    }

    /**
     * Returns the packet unchanged when it is valid and carries the expected command. An invalid
     * packet throws Q330BadPacketException and a different command throws Q330ProtocolException;
     * in debug mode the packet is dumped to the log first.
     */
    private Q330Pkt checkReply(Q330Pkt pkt, int expectedCmd)
            throws IOException {

        if (pkt.isValid() == false) {
            if (_debug) {
                UserMsg.debug(_name + ": Bad reply pkt:");
                UserMsg.debug(_name + ":" + Misc.EOL +
                        pkt.toString() + Misc.EOL);
            }
            throw new Q330BadPacketException();
        }
        int cmd = pkt.getCommand();

        if (cmd != expectedCmd) {
            if (_debug) {
                UserMsg.debug(_name + ": Incorrect reply, expected " +
                        expectedCmd + ", received " + cmd);
                UserMsg.debug(_name + ":" + Misc.EOL +
                        pkt.toString() + Misc.EOL);
            }
            throw new Q330ProtocolException(
                    "Incorrect reply: " + cmd);
        }
        if (_debug) {
            UserMsg.debug(_name + ": Correct reply: " + cmd);
        }
        return pkt;
    }

    private void sendPkt_C1_DSRV() throws IOException {
        // No reply is read for a deregistration.
        sendCtrlPkt(new Q330Pkt_C1_DSRV(nextSeqNo(), _q330SerialNoBin));
    }

    private void sendPkt_C2_BOFF(int boffCode)
            throws IOException, IOTimeoutException {

        Q330Pkt answerPkt = sendCtrlPktAwaitReply(
                new Q330Pkt_C2_BOFF(nextSeqNo(), boffCode));
        answerPkt = checkReply(answerPkt, Q330Defs.C1_CACK);
    }

    private Q330Pkt_C1_SRVCH sendPkt_C1_RQSRV()
            throws IOException, IOTimeoutException {

        // Returns the challenge so sendPkt_C1_SRVRSP() can echo its challenge value, data-port
        // address and port, and registration number along with the auth code.
        Q330Pkt answerPkt = sendCtrlPktAwaitReply(
                new Q330Pkt_C1_RQSRV(nextSeqNo(), _q330SerialNoBin));
        return new Q330Pkt_C1_SRVCH(checkReply(answerPkt, Q330Defs.C1_SRVCH));
    }

    private Q330Pkt sendPkt_C1_SRVRSP(Q330Pkt_C1_SRVCH pkt)
            throws IOException, IOTimeoutException {

        return checkReply(sendCtrlPktAwaitReply(
                new Q330Pkt_C1_SRVRSP(nextSeqNo(), _q330SerialNoBin,
                pkt.getChallengeVal(), pkt.getDPIPAddr(),
                pkt.getDPUDPPort(), pkt.getRegistrationNo(), _authCode)), Q330Defs.C1_CACK);
    }

    private Q330Pkt sendPkt_C1_RQFLGS(int logicalPort, boolean qSPlus)
            throws IOException, IOTimeoutException {

        return checkReply(sendCtrlPktAwaitReply(
                new Q330Pkt_C1_RQFLGS(nextSeqNo(), logicalPort, qSPlus)), Q330Defs.C1_FLGS);
    }

    private Q330Pkt sendPkt_C1_RQLOG(int logicalPort)
            throws IOException, IOTimeoutException {

        return checkReply(sendCtrlPktAwaitReply(
                new Q330Pkt_C1_RQLOG(nextSeqNo(), logicalPort)), Q330Defs.C1_LOG);
    }

    private Q330Pkt sendPkt_C1_RQGLOB()
            throws IOException, IOTimeoutException {

        return checkReply(sendCtrlPktAwaitReply(
                new Q330Pkt_C1_RQGLOB(nextSeqNo())), Q330Defs.C1_GLOB);
    }

    private Q330Pkt sendPkt_C2_RQGPS()
            throws IOException, IOTimeoutException {

        return checkReply(sendCtrlPktAwaitReply(
                new Q330Pkt_C2_RQGPS(nextSeqNo())), Q330Defs.C2_GPS);
    }

    private Q330Pkt sendPkt_C1_RQCOM()
            throws IOException, IOTimeoutException {

        return checkReply(sendCtrlPktAwaitReply(
                new Q330Pkt_C1_RQCOM(nextSeqNo())), Q330Defs.C1_COM);
    }

    private Q330Pkt sendPkt_C1_RQFIX()
            throws IOException, IOTimeoutException {

        return checkReply(sendCtrlPktAwaitReply(
                new Q330Pkt_C1_RQFIX(nextSeqNo())), Q330Defs.C1_FIX);
    }

    private Q330Pkt sendPkt_C1_RQMEM()
            throws IOException, IOTimeoutException {

        return checkReply(sendCtrlPktAwaitReply(
                new Q330Pkt_C1_RQMEM(nextSeqNo())), Q330Defs.C1_MEM);
    }

    private Q330Pkt sendPkt_C1_SGLOB()
            throws IOException, IOTimeoutException {

        return checkReply(sendCtrlPktAwaitReply(
                new Q330Pkt_C1_SGLOB(_latest_C1_GLOB_Pkt, nextSeqNo())), Q330Defs.C1_CACK);
    }

    private Q330Pkt sendPkt_C1_RQGID()
            throws IOException, IOTimeoutException {

        return checkReply(sendCtrlPktAwaitReply(
                new Q330Pkt(Q330Defs.C1_RQGID, nextSeqNo())), Q330Defs.C1_GID);
    }

    private Q330Pkt sendPkt_C1_RQSTAT()
            throws IOException, IOTimeoutException {

        return checkReply(sendCtrlPktAwaitReply(
                new Q330Pkt_C1_RQSTAT(nextSeqNo(), _statusBitmap)), Q330Defs.C1_STAT);
    }

    private Q330Pkt sendPkt_C1_RQDCP()
            throws IOException, IOTimeoutException {

        return checkReply(sendCtrlPktAwaitReply(
                new Q330Pkt(Q330Defs.C1_RQDCP, nextSeqNo())), Q330Defs.C1_DCP);
    }

    /**
     * Post-increment: returns the current number, then advances it, giving 0, 1, 2 on three calls;
     * control and data packets draw from the same counter.
     */
    private int nextSeqNo() {
        return _seqNo++;
    }

    // *****************************************************
    // * Inner class: ReadWorker
    // *****************************************************

    /**
     * Inner class to read packets, notify, and call a reply packet handler.
     */
    static class ReadWorker extends Thread {
        private InputStream _in = null;
        /**
         * Set under the monitor when a packet arrives and cleared at the start of each
         * waitIncoming().
         */
        private boolean _arrival = false;
        private ReplyPktHandler _replyPktHandler = null;
        private Q330Pkt _latestPkt = null;
        private boolean _quit = false;
        private final Q330Digitizer digitizer;

        /**
         * Create a ReadWorker using the specified input stream. When packets
         * arrive, we'll call the handler.
         */
        public ReadWorker(Q330Digitizer digitizer, InputStream in, ReplyPktHandler h) {
            this.digitizer = digitizer;
            _in = in;
            _replyPktHandler = h;
            // The thread starts from the constructor, after every field has been assigned.
            start();
        }

        /**
         * Quit the read worker.
         */
        public void quit() {
            _quit = true;
            // The interrupt affects only this reader thread, such as its brief sleep; a read
            // blocked in fill() ends the loop once it returns or throws with _quit set.
            interrupt();
        }

        /**
         * Loop getting input, saving the most recent packet, notifying
         * anyone waiting for arrivals, and calling the registered
         * reply packet handler.
         */
        public void run() {
            Q330Pkt pkt = new Q330Pkt();

            while (_quit == false) {
                try {
                    // When fill() returns false, nothing is published and the loop reads again.
                    if (pkt.fill(_in)) {
                        // The packet is published and waiters are woken under the lock; the
                        // handler then runs outside it.
                        synchronized (this) {
                            _arrival = true;
                            _latestPkt = pkt;
                            notifyAll();
                        }
                        // Handle the packet in here.
                        if (_replyPktHandler != null) {
                            _replyPktHandler.handlePkt(pkt);
                        }
                        // A fresh object for the next read, so the packet just published is not
                        // refilled while a waiter uses it.
                        pkt = new Q330Pkt();
                        // Brief pause before reading the next packet.
                        Misc.sleep(1L);
                    }
                } catch (Exception e) {
                    // Errors before quit are logged (unless data is ignored) and reading
                    // continues; an error after quit ends the thread.
                    if (_quit == false) {
                        if (!digitizer._ignoreData) {
                            UserMsg.error(digitizer._name + ": " + e.toString() + " (" +
                                    "ReadWorker ignored it)");
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        /**
         * Return the most recent packet.
         */
        public Q330Pkt getLatestPacket() {
            return _latestPkt;
        }

        /**
         * Block until a packet arrives or time runs out.
         *
         * @exception IOTimeoutException if the timeout expired
         */
        public synchronized Q330Pkt waitIncoming(int timeout)
                throws IOTimeoutException {

            // Clearing the flag first means only a packet published while this call waits counts.
            // With no arrival, a timeout or interrupt ends in IOTimeoutException, and a timeout of
            // 0 waits with no limit, as Object.wait defines.
            _arrival = false;
            try {
                wait(timeout);
            } catch (InterruptedException e) {
            }
            if (_arrival) {
                return _latestPkt;
            } else {
                throw new IOTimeoutException(digitizer._name + " read timed out.");
            }
        }

    }

    // *****************************************************
    // * Inner class: StatusRequestWorker
    // *****************************************************

    /**
     * Inner class to periodically ask for and get status info.
     */
    static class StatusRequestWorker extends Thread {
        private boolean _quit = false;
        private final Q330Digitizer digitizer;

        /**
         * Create the worker.
         */
        StatusRequestWorker(Q330Digitizer digitizer) {
            this.digitizer = digitizer;
        }

        /**
         * Quit the worker thread.
         */
        public void quit() {
            _quit = true;
            interrupt();
        }

        /**
         * Periodically send a status request/receive a reply packet.
         * On failure, re-register if the last re-registration is old enough.
         */
        public void run() {

            while (_quit == false) {
                try {
                    // Sleeps a minute before each poll, so the first status request comes 60
                    // seconds after the thread starts.
                    sleep(60000L);
                    digitizer.getStatusInfo();
                } catch (Exception e) {
                    if (_quit == false) {
                        if (!digitizer._ignoreData) {
                            UserMsg.error(digitizer._name + ": " + e.toString() + " (" +
                                    "StatusRequestWorker ignored it)");
                        }
                        try {
                            // Recovery runs only if more than two minutes have passed since the
                            // last re-registration; otherwise the error is only logged and the
                            // next poll waits another minute.
                            if (System.currentTimeMillis() >
                                    digitizer._lastReregister + 120000L) {
                                // Recovery order: register, reapply PGA and high-frequency
                                // settings through a new SimpleUDP connection to the base port,
                                // then restart data flow with the saved mask and no flush;
                                // _lastReregister moves only when all three succeed.
                                digitizer.register();
                                digitizer.setPGAAndHF(
                                        new SimpleUDP(digitizer._host, digitizer._q330BasePort, 10000));
                                digitizer.startDataFlow(digitizer._chFreqMask, false);
                                UserMsg.info(getName() + ": Re-registered!");
                                digitizer._lastReregister = System.currentTimeMillis();
                            }
                        } catch (Exception reregEx) {
                            // A failed recovery is ignored, and polling continues unless the
                            // worker is quitting.
                            if (_quit) {
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
        }

    }

    // *****************************************************
    // * Inner class: DataReplyPktHandler
    // *****************************************************

    /**
     * Inner class implementing the ReplyPktHandler interface for packets
     * sent in on the data port connection.
     */
    class DataReplyPktHandler implements ReplyPktHandler {
        Vector _buf = null;
        /**
         * Makes the first-data debug lines print only once per handler.
         */
        boolean _printTime = true;

        /**
         * Create.
         */
        public DataReplyPktHandler(Vector v) {
            _buf = v;
        }

        /**
         * Called when data packets arrive. Acknowledge DT_DATA packets
         * and parse the accepted ones into the data buffer.
         */
        public void handlePkt(Q330Pkt pkt) {
            long diffSec;

            // Invalid packets are dropped, with only debug output; packets other than DT_DATA are
            // ignored.
            if (pkt.isValid() == false) {
                if (_debug) {
                    UserMsg.debug(_name + ": Bad data pkt:");
                    UserMsg.debug(_name + ":" + Misc.EOL +
                            pkt.toString() + Misc.EOL);
                }
                return;
            }
            int cmd = pkt.getCommand();
            if (cmd == Q330Defs.DT_DATA) {
                Q330Pkt_DT_DATA dataPkt = new Q330Pkt_DT_DATA(pkt, _this);
                // Check acknowledgment status.
                boolean ok = manageAcks(dataPkt.getSeqNo());
                // Only packets the ack manager accepts are parsed; a false result, including the
                // case with no LOG info yet, drops the payload.
                if (ok) {
                    // Parse the packet pay load into our receive buffer.
                    dataPkt.parseBlockettes(_buf);
                    if (_debug && _printTime) {
                        _printTime = false;
                        UserMsg.debug(_name + " First data TS time: " +
                                Misc.dateToGMTString(new Date(
                                lastKnownStartTime)));
                        UserMsg.debug(_name + " First data PC time: " +
                                Misc.dateToGMTString(new Date(
                                System.currentTimeMillis())));
                    }
                    // Log gaps of more than 138 seconds between packet start times.
                    if (_prevKnownStartTime <= 0L) {
                        // lastKnownStartTime is read after parseBlockettes() has run. On the first
                        // accepted packet the previous time is seeded, so the difference is 0.
                        // With a previous time of 1000000 ms and a current one of 1140000 ms,
                        // diffSec is 140, above 138, so a debug line is logged; the absolute value
                        // also catches backward jumps.
                        _prevKnownStartTime = lastKnownStartTime;
                    }
                    diffSec = Math.abs(
                            lastKnownStartTime - _prevKnownStartTime) / 1000L;
                    if (diffSec > 138L) {
                        UserMsg.debug(_name + ": Q330 pkt time debug; currT=" +
                                lastKnownStartTime + ", prevT=" +
                                _prevKnownStartTime + ", diffSec=" +
                                diffSec);
                    }
                    _prevKnownStartTime = lastKnownStartTime;
                }
            }
        }

        /**
         * Nothing is acknowledged until a C1_LOG packet is cached. The manager is built on first
         * use or after a flush request, using the window size from the LOG packet with its bottom
         * set to the LOG packet's data sequence number; the old manager stops acking first. A
         * DT_DACK send failure is logged, and the packet is treated as not accepted.
         */
        private boolean manageAcks(int seqNo) {
            boolean acked = false;

            if (_latest_C1_LOG_Pkt == null) {
                return acked;
            }
            // Acknowledge any data packets received.
            if (_dataAckMgr == null || _flushRequested) {
                _flushRequested = false;
                stopAcking();
                _dataAckMgr =
                        new DataAckMgr(_latest_C1_LOG_Pkt.getWindowSize(),
                                _dataPortWriter, _this);
                _dataAckMgr.setWindowBottom(_latest_C1_LOG_Pkt.getDataSeqNo());
            }

            try {
                acked = _dataAckMgr.manage(seqNo);
            } catch (IOException e) {
                UserMsg.error(_name + ": Problem sending DT_DACK");
            }
            return acked;
        }
    }

    // *****************************************************
    // * Inner class: CtrlReplyPktHandler
    // *****************************************************

    /**
     * Inner class implementing the ReplyPktHandler interface for packets
     * sent in on the control port connection.
     */
    class CtrlReplyPktHandler implements ReplyPktHandler {
        /**
         * Create.
         */
        public CtrlReplyPktHandler() {
        }

        /**
         * Called when packets arrive. Does nothing.
         */
        public void handlePkt(Q330Pkt pkt) {
        }
    }

}
