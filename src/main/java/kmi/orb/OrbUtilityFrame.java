/*
 * Relays seismic data from an ORB server to a single TCP client, showing connection and buffer
 * status in a small Swing window. TopWorker creates the ORB socket and starts CltRxWorker and
 * CltTxWorker whenever both are gone, then refreshes the window every 500 ms from message fields
 * the workers write. CltTxWorker moves through the open, seek and reap states by sending commands,
 * and GetOrbMessage, called by CltRxWorker, parses the replies and advances _txState. Reaped
 * packets are turned into text lines and appended to dataVector. ServiceStarter replaces any
 * existing client with a ClientTxWorker that sends those lines from the head of the buffer.
 */
package kmi.orb;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.tools.ByteUtil;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.GenPacket;
import kmi.tools.GencPacket;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/**
 * OrbUtilityFrame.java -
 * The main frame window of the OrbUtility.
 * 
 */
public class OrbUtilityFrame extends JFrame {
  JPanel contentPane;
  /**
   * One column of four rows, filled in jbInit with the parameter panel, ORB status, client status
   * and buffer panel.
   */
  GridLayout gridLayout1 = new GridLayout();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel3 = new JPanel();
  JTextField orbBar = new JTextField();
  JTextField clientBar = new JTextField();
  /**
   * Shows how full dataVector is, in percent of backBufferSize, as set by TopWorker.
   */
  JProgressBar progressBar = new JProgressBar();

  JPanel parameters = new JPanel();

  // IP Address and port number of ORB to connec to.
  String ipAddress = "NA";
  /**
   * These defaults are kept unless the constructor's argument parsing replaces them; ipPortNum is
   * the ORB port and clientPortNum is where the TCP server listens for a client.
   */
  int ipPortNum = 9500;
  int clientPortNum = 9501;
  /**
   * Limit on queued lines: queueData drops entries from the head while the size exceeds this and
   * then appends, so the buffer holds up to backBufferSize + 1 lines. With 1000, a full buffer of
   * 1001 loses one line and gains one. dataVector is filled by the receive path and emptied from
   * index 0 by ClientTxWorker.
   */
  int backBufferSize = 1000;

  // Our IP address
  String thisIPAddress = Misc.getMyInsideIPAddress(false);

  // Data buffer of incoming samples to transmit to client
  Vector dataVector = new Vector();

  // Workers etc.
  CltRxWorker _rxWorker = null;
  /**
   * A null reference means that worker is not running; each worker clears its own field on exit,
   * and TopWorker starts new ones only when both are null.
   */
  CltTxWorker _txWorker = null;
  TopWorker _topWorker = null;
  /**
   * Shared ORB socket, also used as the lock by CltRxWorker and GetOrbMessage; TopWorker replaces
   * it and CltTxWorker sets it to null on a reaper timeout, which makes CltRxWorker exit.
   */
  SimpleSocket _ss = null;
  /**
   * When true, a latency estimate is printed to stderr for MGENC and GENC packets.
   */
  boolean reportLatency = false;
  /**
   * While true, CltRxWorker sleeps in 200 ms steps after each received message before handling it.
   */
  boolean _rxThreadPause = false;

  // Message display controls
  String _orbMsg = "";
  /**
   * Workers only store the pending message here; TopWorker paints it. _orbMsgNow keeps the message
   * shown even when no data has arrived for 5 s, and the _last fields let TopWorker repaint only
   * on a change.
   */
  Color _orbMsgColor = Color.RED;
  boolean _orbMsgNow = false;
  String _lastOrbMsg = "";
  String _clientMsg = "";
  Color _clientMsgColor = Color.RED;
  String _lastClientMsg = "";

  // Last data reception time
  long _lastDataArrival = 0;

  // Reaped packet statistics
  long _reapPackets = 0;
  /**
   * Counters of reaped ORB packets and lines sent to the client, shown in the status bars.
   */
  long _xmitPackets = 0;

  // TCP server and command handler
  protected TCPServiceProvider _serviceProvider = new ServiceStarter();
  /**
   * _serviceProvider is handed every accepted client connection by _tcpServer.
   */
  protected TCPServer _tcpServer = null;
  protected String _hostname = null;
  /**
   * provideService disconnects the first listed client before adding a new one, and a worker
   * removes itself on disconnect, so normally one client is served.
   */
  protected Vector _clientList = null;
  protected ClientTxWorker _clientTxWorker = null;

  // State for client transmit worker
  private static final int TX_OPEN = 0;
  /**
   * The usual order is OPEN, WAIT_OPEN, SEEK, WAIT_SEEK, REAP, REAPING. GetOrbMessage moves
   * WAIT_OPEN to SEEK on message 20 and WAIT_SEEK to REAP on message 7; a failed status during
   * WAIT_SEEK goes back to SEEK.
   */
  private static final int TX_WAIT_OPEN = 1;
  private static final int TX_SEEK = 3;
  private static final int TX_WAIT_SEEK = 4;
  private static final int TX_REAP = 5;
  private static final int TX_REAPING = 6;
  private int _txState = 0;
  /**
   * 120000 ms without a reap reply makes CltTxWorker drop the ORB socket so TopWorker reconnects;
   * GetOrbMessage resets _reaperTimeout on every reply with id 3.
   */
  private int REAPER_TIMEOUT = 2 * 60 * 1000;
  long _reaperTimeout = 0;
  /**
   * Sent with each seek command, and reset to the newest position when the ORB rejects a seek.
   */
  int _orbSeekPoint = OrbThread.ORBNEWEST;
  String[] _args;
  /**
   * Set by an "idonly" argument in any position; simpleChannelID then keeps only the text after
   * the last underscore.
   */
  boolean channelIDOnly = false;

  //Construct the frame
  public OrbUtilityFrame(String[] args) {
    // Needed so processWindowEvent receives the closing event and can exit the process.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    _args = args;

    // set the icon
    if (_args.length == 0) {
      // With no arguments the icon is taken from the bundled resource through FileUtil; otherwise
      // it is loaded by file name.
      String localIcon = FileUtil.getResourceFile(getClass().getResourceAsStream("orbutility.gif"), "orbutility.gif");
      if (localIcon != null)
        setIconImage(Toolkit.getDefaultToolkit().getImage(localIcon));
    }
    else
      setIconImage(Toolkit.getDefaultToolkit().getImage("orbutility.gif"));

    setResizable(false);

    // Check host/port number
    if (_args.length == 0) {
      // The ORB address is required, so the program stops when no arguments are given.
      GUI.error("OrbUtility: IP address of ORB not defined");
      OrbUtility.exitApp();
      System.exit(0);
    }
    else {
      // The cases fall through on purpose: the highest matching case runs first and every lower
      // case runs after it, so all given arguments are read. For {"orbhost", "9600", "idonly"}
      // (length 3), case 3 sets channelIDOnly, case 2 sets ipPortNum to 9600 and case 1 sets
      // ipAddress, while clientPortNum keeps 9501. More than five arguments leave every default in
      // place, including ipAddress "NA".
      switch (_args.length) {
        case 5:
          if (_args[4].equals("idonly"))
            channelIDOnly = true;
        case 4:
          if (_args[3].equals("idonly"))
            channelIDOnly = true;
          else
            backBufferSize = Misc.atoi(_args[3]);
        case 3:
          if (_args[2].equals("idonly"))
            channelIDOnly = true;
          else
            clientPortNum = Misc.atoi(_args[2]);
        case 2:
          if (_args[1].equals("idonly"))
            channelIDOnly = true;
          else
            ipPortNum = Misc.atoi(_args[1]);
        case 1:
          if (_args[0].equals("idonly"))
            channelIDOnly = true;
          else
            ipAddress = _args[0];
          break;
        default:
          // Too many arguments, keep the defaults
          break;
      }
    }

    try {
      // The components are built before any worker starts, because TopWorker updates them on its
      // first pass; a failure here is only printed.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }

    // launch the top thread, keeps the ORB connection alive
    _topWorker = new TopWorker(this, "TopThread");
    // The ORB socket and the reader and writer threads are created by this thread, not by the
    // constructor.
    _topWorker.start();

    // Crank up the TCP Server handler
    _clientList = new Vector();
    // _clientList is created first because provideService uses it as soon as a client connects to
    // this port.
    _tcpServer = new TCPServer(_serviceProvider, clientPortNum);
    new Thread(_tcpServer).start();
  }

  //Component initialization
  protected void jbInit() throws Exception {
    contentPane = (JPanel) this.getContentPane();
    gridLayout1.setColumns(1);
    gridLayout1.setRows(4);
    this.setSize(new Dimension(600, 300));
    this.setTitle("KMI ORB Utility v1.1");

    // Parameter Panel
    TitledBorder tb = BorderFactory.createTitledBorder("Parameters");
    parameters.setBorder(tb);
    parameters.setLayout(new FlowLayout(FlowLayout.LEFT));

    // Display-only copies of the parsed settings, fixed at start.
    String orbParms = ipAddress + ":" + ipPortNum;
    LabeledTextField orb = new LabeledTextField("ORB", orbParms, false, null);
    orb.setLayout(new FlowLayout(FlowLayout.LEFT));
    parameters.add(orb);

    String clientParms = "" + clientPortNum;
    LabeledTextField client = new LabeledTextField("Client Port", clientParms, false, null);
    client.setLayout(new FlowLayout(FlowLayout.LEFT));
    parameters.add(client);

    LabeledTextField ipAddr = new LabeledTextField("IP Address", "" + thisIPAddress, false, null);
    ipAddr.setLayout(new FlowLayout(FlowLayout.LEFT));
    parameters.add(ipAddr);

    // ORB status bar
    TitledBorder tb1 = BorderFactory.createTitledBorder("ORB status");
    orbBar.setBorder(tb1);
    orbBar.setColumns(40);
    // The first status texts are painted directly; TopWorker later paints the fields only when the
    // text differs from _lastOrbMsg or _lastClientMsg, which start empty.
    displayOrbMessage("Starting", Color.red);

    // Client status bar
    TitledBorder tb2 = BorderFactory.createTitledBorder("Client status");
    clientBar.setBorder(tb2);
    clientBar.setColumns(40);
    displayClientMessage("Not connected", Color.red);

    // Status bar
    TitledBorder tb3 = BorderFactory.createTitledBorder("Client latency (lower is better)");
    jPanel3.setBorder(tb3);
    jPanel3.setLayout(new FlowLayout(FlowLayout.LEFT));
    jPanel3.add(progressBar);
    progressBar.setPreferredSize(new Dimension(550, 30));
    progressBar.setStringPainted(true);
    progress(0, Color.blue);

    // Complete setup
    jPanel2.setLayout(gridLayout1);
    contentPane.add(jPanel2);
    jPanel2.add(parameters);
    jPanel2.add(orbBar);
    jPanel2.add(clientBar);
    jPanel2.add(jPanel3);

  }

  // Dump bytes to console in hex
  void packetDump(String title, byte[] buf) {
    System.out.println(title + ":");
    // Prints each byte as two hex digits in brackets, and after every 16 bytes an ASCII view in
    // which non-printable bytes show as '-'; a shorter last row is flushed after the loop.
    int numBytes = buf.length;
    int bytesPerLine = 16;
    String dumpLine = "";
    int j = 0;
    for (int i = 0; i < numBytes; i++) {
      System.out.print("[" + Misc.toHex(buf[i], 2) + "] ");
      if (buf[i] >= 32 && buf[i] <= 126)
        dumpLine += (char)buf[i];
      else
        dumpLine += '-';
      j++;
      if (j == bytesPerLine) {
        j = 0;
        System.out.print(" " + dumpLine);
        System.out.println("");
        dumpLine = "";
      }
    }
    if (dumpLine.length() > 0)
      System.out.print(" " + dumpLine);
    System.out.println("");
  }

  /**
   * unpack a bit-packed symbol from a byte stream.
   * @param samples array of samples
   * @param sample index for unpacked symbol
   * @param in input byte stream
   * @param bitPos current bit position within byte
   * @param numBits number of bits in symbol to unpack
   * @return new bit position within byte
   */
  int bitunpackGENC(int[] samples, int sample, DataInputStream in, int bitPos, int numBits)
  throws IOException {
    // Reads one numBits-wide symbol, most significant bit first, and ORs it into samples[sample],
    // so the caller must clear that slot first. bitPos is the next unread bit of the current byte
    // (7 is the top bit). A byte is consumed only once its last bit is used; otherwise it is
    // re-read through mark and reset.
    int w0 = 0;
    int w1 = 0;
    int w2 = 0;
    // shift is the bit index where the symbol's lowest bit falls. At bitPos 7 with 3 bits, shift
    // is 5, the value is (byte >> 5) & 7, and the next position is 4. At bitPos 1 with 3 bits,
    // shift is -1: the two remaining bits become bits 2..1 (mask 6), the byte is consumed, and the
    // recursion takes the last bit from the top of the next byte, returning position 6.
    int shift = bitPos - numBits + 1;
    int newBitPos;

    if (shift < 0) {
      int numBits2 = bitPos + 1;
      int w0mask = ((1 << numBits2) - 1) << (-shift);
      w0 = in.readUnsignedByte();
      samples[sample] |= (w0 << (-shift)) & w0mask;
      newBitPos = bitunpackGENC(samples, sample, in, 7, numBits - numBits2);
    }
    else {
      int w1mask = (1 << numBits) - 1;
      if (shift == 0) {
        w1 = in.readUnsignedByte();
        samples[sample] |= w1 & w1mask;
        newBitPos = 7;
      }
      else {
        in.mark(1);
        w2  = in.readUnsignedByte();
        samples[sample] |= (w2 >> shift) & w1mask;
        in.reset();
        newBitPos = bitPos - numBits;
      }
    }
    return newBitPos;
  }

  /**
   * Unpack block of data compressed by the MGENC channel modifier.
   * @param samples output array of samples
   * @param in input data stream
   * @param blockSize size of block in bytes
   * @return number of samples unpacked
   */
  int uncompressMGENC(int samples[], DataInputStream in, int blockSize)
    throws IOException {
    // The block holds groups, each an int count ncmp and a byte ncnks, followed by chunks. Each
    // chunk is a byte holding the width minus one, then up to ncnks symbols of that width, padded
    // to a whole byte. Decoding stops after blockSize bytes, measured through available().
    int sampleNum = 0;
    int sampleIndex = 0;
    // availBase is what available() will report once exactly blockSize bytes have been read, which
    // works because the caller passes a stream holding only this block.
    int availBase = in.available() - blockSize;
    int ncmp = in.readInt();
    int ncnks = in.readUnsignedByte();
    while (in.available() - availBase > 0) {
      // Width byte 3 means 4-bit samples; widths therefore range from 1 to 256.
      int numBits = in.readUnsignedByte() + 1;
      int bitPos = 7;
      for (int n = 0; n < ncnks; n++) {
        samples[sampleIndex] = 0;
        // After unpacking, the value is sign-extended from numBits: with 4 bits, 1110 (14) shifted
        // left by 28 and arithmetically right by 28 becomes -2.
        bitPos = bitunpackGENC(samples, sampleIndex, in, bitPos, numBits);
        // Sign-extend the unpacked value
        samples[sampleIndex] = (samples[sampleIndex] << (32 - numBits)) >> (32 - numBits);
        sampleIndex++;
        if (sampleIndex >= ncmp + sampleNum)
          break;
      }
      // A partly used byte was re-read rather than consumed, so it is skipped to bring the next
      // chunk's width byte to a byte boundary.
      if (bitPos != 7)
        in.skip(1);
      // Once ncmp samples of this group are decoded, the next group's header is read if block
      // bytes remain.
      if (sampleIndex >= ncmp + sampleNum) {
        sampleNum += ncmp;
        if (in.available() - availBase < 1)
          return sampleNum;
        ncmp = in.readInt();
        ncnks = in.readUnsignedByte();
      }
    }
    return sampleNum;
  }

  /*
   * GetOrbMessage
   * Receive messages from the ORB.
   */
  protected OrbMessage GetOrbMessage() {
    // Returns null whenever no complete message is available; CltRxWorker then sleeps briefly and
    // calls again.
    OrbMessage msg = null;
    // Before TopWorker has created a socket there is nothing to read, so the call waits 2 s.
    if (_ss == null) {
      Misc.sleep(2000);
      return null;
    }

    // Java monitors are reentrant, so this also works when CltRxWorker already holds the socket's
    // lock.
    synchronized(_ss) {
      /* See if we can connect - retry till we can, no timeout */
      if (!_ss.isConnected()) {
        // Each call makes a single connect attempt after a 2 s pause; the caller's loop repeats it
        // with no time limit.
        orbMsg("Connecting...", Color.BLUE, true);
        _ss.disconnect();
        Misc.sleep(2000);
        try {_ss.connect();} catch(Exception e) {}
        return null;
      }

      /* Do we have anything on the pipe? */
      int state = 0;
      int c, msgID = 0;
      try {
        // Waits for at least nine bytes, more than the four-byte "orbm" marker plus the four-byte
        // message id.
        if  (_ss.getInputStream().available() <= 8) {
          return msg;
        }
      }
      catch(IOException e) {
        return null;
      }

      try {
        /* Process address words of an Antelope RBMessage */
        while (true) {
          // A negative read means the stream ended or timed out, and the socket is quit.
          c = _ss.getInputStream().read();

          // timed out or tcp error.
          if (c < 0) {
            _ss.quit();
            return null;
          }

          // States 0 to 3 match the marker "orbm" one byte at a time and fall back to state 0 on
          // any other byte. States 4 to 7 shift four bytes into msgID, high byte first; bytes 00
          // 00 00 14 give 20. After the fourth byte the state is 8 and the break leaves the scan.
          switch (state) {
            case 0:
              if (c == 'o')
                state = 1;
              else
                state = 0;
              continue;
            case 1:
              if(c == 'r')
                state = 2;
              else
                state = 0;
              continue;
            case 2:
              if(c == 'b')
                state = 3;
              else
                state = 0;
              continue;
            case 3:
              if (c == 'm') {
                state = 4;
                msgID = 0;
              }
              else
                state = 0;
              continue;
            case 4:
              // Incoming message type
            case 5:
            case 6:
            case 7:
              msgID = (msgID << 8) + (c & 0xff);
              state++;
              if (state < 8)
                continue;
              break;
            case 8:
              break;
            default:
              continue;
          }
          // We have a message, now deal with it
          OrbMsgStatus status = new OrbMsgStatus(_ss, msgID);
          if (!status.isOK()) {
            if (_txState == TX_WAIT_SEEK) {
              System.err.println("*** Invalid SEEK specified, reverting to latest data");
              _orbSeekPoint = OrbThread.ORBNEWEST;
              _txState = TX_SEEK;
              return null;
            }
            return status;
          }


          /* Parse the message */
          switch (msgID) {
            // Each message object is built from the socket, so it reads its own body; id 3 carries
            // reaped data packets.
            case 2:
              msg = new OrbGetMsg(_ss, msgID);
              return msg;
            case 3:
              // Convert MGENC and GENC packets into text lines
              _reaperTimeout = System.currentTimeMillis();
              OrbGetMsg reapMsg = new OrbGetMsg(_ss, msgID);
              msg = reapMsg;
              if (reapMsg != null) {
                StringBuffer trace = new StringBuffer();
                // Handle MGENC packets natively
                if (reapMsg.packetSource().toUpperCase().indexOf("/MGENC") > 0) {
                  // The packet type is chosen from the source suffix; indexOf > 0 needs at least
                  // one character before the slash. "/GENC" contains "/GEN", so the GENC test must
                  // stay before the GEN test.
                  byte utilData[] = reapMsg.packetData();
                  // The segment count comes from bytes 2 and 3 of the 4-byte header. Offsets
                  // within a segment are taken from base: channel name at 20, sample count at 50,
                  // sample rate at 52, byte count at 64, data at 66.
                  int nSegments = ByteUtil.toInt2(utilData, 2);
                  int inptr;
                  boolean lastsegment;
                  float sampleRate;
                  // Segments follow the 4 byte packet header
                  int base = 4;
                  lastsegment = false;
                  for (int n = 0; n < nSegments; n++) {
                    // Builds the channel name from up to three bytes; on a zero byte inptr stays
                    // put, so the name ends at the first zero.
                    inptr = base + 20;
                    String channel = "";
                    int ich = 0;
                    while(ich < 3) {
                      if(utilData[inptr] != 0)
                          channel += (char)utilData[inptr++] ;
                        ich++;
                    }
                    int nsamp = ByteUtil.toInt2(utilData, base + 50);
                    sampleRate = ByteUtil.toFloat4(utilData, base + 52);
                    int nbytes;
                    // Segments with fewer than five samples hold raw 4-byte ints from offset 64,
                    // and nbytes is derived so base still moves correctly: 3 samples give 2 + 12 =
                    // 14, moving base by 80.
                    if(nsamp >= 5)
                        nbytes = ByteUtil.toInt2(utilData, base + 64);
                    else
                        nbytes = 2 + nsamp * 4;
                    int k =0;
                    int[] samples;
                    byte[] tmpData = null;
                    if(nsamp >= 5) {
                      // Checks the block fits in the packet and its sample count is plausible,
                      // since every sample needs at least one bit. The IOException is caught below
                      // and quits the socket.
                      if (nbytes < 4 || base + 66 + nbytes > utilData.length)
                        throw new IOException("Malformed MGENC packet");
                      int numSamples = ByteUtil.toInt4(utilData, base + 66);
                      if (numSamples < 0 || numSamples > nbytes * 8)
                        throw new IOException("Malformed MGENC packet");
                      // Copying the block gives the decoder a stream that ends at the block, which
                      // its available() arithmetic depends on.
                      tmpData = new byte[nbytes];
                      for(; k < nbytes; k++)
                        tmpData[k] = utilData[base + 66 + k];
                      samples = new int[numSamples];
                      uncompressMGENC(samples, new DataInputStream(
                          new ByteArrayInputStream(tmpData)), nbytes);
                      // The decoded values are differences; the running sum restores the samples,
                      // so 5, 2, -1 become 5, 7, 6.
                      k = 1;
                      for(; k < nsamp; k++)
                          samples[k] += samples[k - 1];
                    } else {
                      samples = new int[nsamp];
                      k = 0;
                      for(; k < nsamp; k++)
                          samples[k] = ByteUtil.toInt4(utilData, base + 64 + k * 4);
                    }
                    if(n == nSegments - 1)
                        lastsegment = true;

                    // Accumulate samples into buffer
                    trace.append(reapMsg.packetSource()).append("/").append(channel).append(" ");
                    // One line per segment, "source/channel milliseconds s1 s2 ...": a packet time
                    // of 1.5 s is written as 1500.
                    trace.append((long)(reapMsg.packetTime() * 1000));
                    for (int i = 0; i < samples.length; i++)
                      trace.append(" ").append(samples[i]);

                    // Forward data if explicit trace message
                    queueData(trace.toString());
                    // Each segment's line is queued before the buffer is reset; latency is only
                    // reported after the last segment.
                    if (!lastsegment)
                      trace = new StringBuffer();
                    else {
                      if (reportLatency) {
                        long srate = (long)sampleRate;
                        if (sampleRate >= 1) {
                          // Half the packet's duration is removed as group delay: 100 samples at
                          // 50 Hz give 100*1000/50/2 = 1000 ms. Rates below 1 Hz are skipped
                          // because the rate, cast to long, would be 0.
                          long groupDelay = (samples.length * 1000L) / srate / 2;
                          long now = System.currentTimeMillis();
                          long packetTime = (long)(reapMsg.packetTime() * 1000);
                          System.err.println("* Latency: " + ((now - packetTime) - groupDelay) + "ms");
                        }
                      }
                    }
                    // The next segment starts after this one's 66-byte header and its nbytes of
                    // data.
                    base += nbytes + 66;
                  }

                // Handle GENC packets natively
                } else if (reapMsg.packetSource().toUpperCase().indexOf("/GENC") > 0) {
                  // GENC and GEN lines use the shortened channel id from simpleChannelID rather
                  // than the full source name.
                  trace.append(simpleChannelID(reapMsg.packetSource())).append(" ");
                  trace.append((long)(reapMsg.packetTime() * 1000));
                  GencPacket pkt = new GencPacket(reapMsg.packetData());
                  for (int i = 0; i < pkt.getSamples().length; i++)
                    trace.append(" ").append(pkt.getSamples()[i]);

                  // Forward data if explicit trace message
                  queueData(trace.toString());
                  if (reportLatency) {
                    long srate = (long)pkt.getSampleRate();
                    long groupDelay = (pkt.getSamples().length * 1000L) / srate / 2;
                    long now = System.currentTimeMillis();
                    long packetTime = (long)(reapMsg.packetTime() * 1000);
                    System.err.println("* Latency: " + ((now - packetTime) - groupDelay) + "ms");
                  }

                // Handle unpacked packets
                } else if (reapMsg.packetSource().toUpperCase().indexOf("/GEN") > 0) {
                  // Unpacked packets give the same line format as GENC, but with no latency
                  // report.
                  trace.append(simpleChannelID(reapMsg.packetSource())).append(" ");
                  trace.append((long)(reapMsg.packetTime() * 1000));
                  GenPacket pkt = new GenPacket(reapMsg.packetData());
                  for (int i = 0; i < pkt.getSamples().length; i++)
                    trace.append(" ").append(pkt.getSamples()[i]);

                  // Forward data if explicit trace message
                  queueData(trace.toString());

                // Handle station parameter packets
                } else if (reapMsg.packetSource().toUpperCase().indexOf("/PF/ST") > 0) {
                  // Parameter packets queue a header line, then every line after the first "{"
                  // that holds at least two words becomes ">name=value rest": "gain 2.5 dB" gives
                  // ">gain=2.5 dB". Lines containing "}" and single-word lines are dropped.
                  trace.append("/pf/st ");
                  trace.append((long)(reapMsg.packetTime() * 1000));

                  queueData(trace.toString());
                  boolean goodData = false;
                  StringTokenizer lines = new StringTokenizer(reapMsg.toString(), "\n");
                  while (lines.hasMoreTokens()) {
                    String line = lines.nextToken();
                    // Make sure we send only not an empty packet
                    if (line.indexOf("{") >= 0) {
                      // Lines before the opening brace are ignored; once one is seen, goodData
                      // stays true for the rest of the packet.
                      goodData = true;
                      continue;
                    }
                    if (line.indexOf("}") >= 0)
                      continue;
                    if (goodData) {
                      StringTokenizer words = new StringTokenizer(line);
                      // Make sure we have var and value
                      if (words.countTokens() >= 2) {
                        StringBuffer sb = new StringBuffer(">");
                        sb.append(words.nextToken());
                        sb.append("=");
                        sb.append(words.nextToken());
                        while (words.hasMoreTokens()) {
                          // Append what ever is left after first 2 tokens
                          sb.append(" ");
                          sb.append(words.nextToken());
                        }
                        queueData(sb.toString());
                      }
                    }
                  }
                  return msg;

                // Handle configuration parameter packets
                } else if (reapMsg.packetSource().toUpperCase().indexOf("/PF/CFG") > 0) {
                  // Same conversion as the station parameter branch, under the "/pf/cfg" header.
                  trace.append("/pf/cfg ");
                  trace.append((long)(reapMsg.packetTime() * 1000));

                  queueData(trace.toString());
                  boolean goodData = false;
                  StringTokenizer lines = new StringTokenizer(reapMsg.toString(), "\n");
                  while (lines.hasMoreTokens()) {
                    String line = lines.nextToken();
                    // Make sure we send only not an empty packet
                    if (line.indexOf("{") >= 0) {
                      goodData = true;
                      continue;
                    }
                    if (line.indexOf("}") >= 0)
                      continue;
                    if (goodData) {
                      StringTokenizer words = new StringTokenizer(line);
                      // Make sure we have var and value
                      if (words.countTokens() >= 2) {
                        StringBuffer sb = new StringBuffer(">");
                        sb.append(words.nextToken());
                        sb.append("=");
                        sb.append(words.nextToken());
                        while (words.hasMoreTokens()) {
                          // Append what ever is left after first 2 tokens
                          sb.append(" ");
                          sb.append(words.nextToken());
                        }
                        queueData(sb.toString());
                      }
                    }
                  }
                  return msg;

                // Handle JSON packets
                } else if (reapMsg.packetSource().toUpperCase().indexOf("/PF/JSON") > 0) {
                  // Always start with this header
                  trace.append("/pf/json ");
                  // JSON lines are forwarded with a ">" prefix and no filtering, after the header
                  // line.
                  trace.append((long)(reapMsg.packetTime() * 1000));

                  // Forward each line of the packet
                  queueData(trace.toString());
                  StringTokenizer lines = new StringTokenizer(reapMsg.toString(), "\n");
                  while (lines.hasMoreTokens()) {
                    String line = lines.nextToken();
                    StringBuffer sb = new StringBuffer(">");
                    sb.append(line);
                    queueData(sb.toString());
                  }
                  return msg;

                // Ignore any other data
                } else
                  return msg;
              }
              return msg;
            case 8:
              msg = new OrbTellMsg(_ss, msgID);
              return msg;
            case 4:
              msg = new OrbStatMsg(_ss, msgID);
              return msg;
            case 6:
              msg = new OrbSourcesMsg(_ss, msgID);
              return msg;
            case 5:
              msg = new OrbClientsMsg(_ss, msgID);
              return msg;
            case 9:
              msg = new OrbSelectMsg(_ss, msgID);
              return msg;
            case 10:
              msg = new OrbRejectMsg(_ss, msgID);
              return msg;
            case 11:
              msg = new OrbCloseMsg(_ss, msgID);
              return msg;
            case 12:
              msg = new OrbAfterMsg(_ss, msgID);
              return msg;
            case 23:
              msg = new OrbIdMsg(_ss, msgID);
              return msg;
            case 24:
              msg = new OrbRupMsg(_ss, msgID);
              return msg;
            case 14:
              msg = new OrbPingMsg(_ss, msgID);
              return msg;
            case 20:
              // Open acknowledged
              msg = new OrbOpenMsg(_ss, msgID);
              // The open acknowledgement lets CltTxWorker send the seek on its next pass.
              if (_txState == TX_WAIT_OPEN) {
                _txState = TX_SEEK;
              }
              return msg;
            case 7:
              // The seek reply lets CltTxWorker send the reap request.
              if (_txState == TX_WAIT_SEEK) {
                _txState = TX_REAP;
              }
              msg = new OrbSeekMsg(_ss, msgID);
              return msg;
            // The scanner returns to state 0 and the loop keeps reading, looking for the next
            // marker.
            default:
              // Ignore bad IDs and keep looking
              System.err.println("*** Unknown RBMessage: " + Misc.toHex(msgID, 8));
              state = 0;
              break;
          }
        }
      }
      /* If I/O error disconnect */
      catch(Exception e) {
        // Any failure while parsing, including a malformed MGENC packet, quits the socket and
        // returns null.
        _ss.quit();
      }
      return null;
    }
  }

  /*
   * queueData
   * Add data to the ring buffer shared with the TX worker/thread
   */
  void queueData(String data) {
    // Discard oldest object
    while (dataVector.size() > backBufferSize)
      dataVector.remove(0);

    // Always store the data
    dataVector.add(data);
  }

  /* Strip the source suffix after the first slash */
  String simpleChannelID(String src) {
    // "STA_CH1/GENC" becomes "STA_CH1", and in idonly mode "CH1". A slash or underscore at index 0
    // is left in place.
    int slash = src.indexOf("/");
    if (slash > 0)
      src = src.substring(0, slash);

    // In idonly mode keep only the part after the last underscore
    int underscore = src.lastIndexOf("_");
    if (underscore > 0 && channelIDOnly)
      src = src.substring(underscore + 1);

    return src;
  }

  /*
   * ssSend
   * Convenience members for sending to the ORB
   */
  protected void ssSend(byte[] buf) {
    // Writes are dropped when there is no connected socket, and write errors are ignored, so the
    // command builders in CltTxWorker cannot fail.
    if (_ss != null && _ss.isConnected()) {
      try {
        _ss.getOutputStream().write(buf);
      }
      catch (IOException e) {
      }
    }
  }
  protected void ssSend(String s) {ssSend(s.getBytes());}
  /**
   * Sends a fixed-width field: "me" with len 24 is sent as two characters and 22 zero bytes. A
   * string longer than len is sent whole with no padding.
   */
  protected void ssSend(String s, int len) {
    ssSend(s);
    byte fill[] = new byte[1]; fill[0] = (byte)0;
    for (int i = 0, l = len - s.length(); i < l; i++)
      ssSend(fill);
  }
  /**
   * Integers go out as 4 bytes, shorts as 2 and doubles as 8, in the byte order ByteUtil uses.
   */
  protected void ssSend(int i) {
    byte[] buf = new byte[4];
    ByteUtil.stuffInt(i, buf, 0);
    ssSend(buf);
  }
  protected void ssSendShort(int i) {
    byte[] buf = new byte[2];
    ByteUtil.stuff2ByteInt(i, buf, 0);
    ssSend(buf);
  }
  protected void ssSend(double d) {
    byte[] buf = new byte[8];
    ByteUtil.stuffDouble(d, buf, 0);
    ssSend(buf);
  }

  //Window event
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    // Closing the window ends the whole process, threads included.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      OrbUtility.exitApp();
      System.exit(0);
    }
  }

  /*
   * orbMsg
   * Set the ORB status message, optionally shown immediately
   */
  void orbMsg(String msg, Color color, boolean immed) {
    // Only stores the message; TopWorker paints it on its next 500 ms pass. immed = true keeps it
    // shown even when no data has arrived for 5 s.
    _orbMsg = msg;
    _orbMsgColor = color;
    _orbMsgNow = immed;
  }

  /*
   * displayMessage
   * Display a message on the main window
   */
  void displayOrbMessage(String msg, Color color) {
    // Called by jbInit and then by TopWorker when the text changes.
    orbBar.setText(msg);
    orbBar.setForeground(color);
  }

  /*
   * clientMsg
   * Set the client status message
   */
  void clientMsg(String msg, Color color) {
    // Stored only, and painted by TopWorker like the ORB message.
    _clientMsg = msg;
    _clientMsgColor = color;
  }

  /*
   * displayMessage
   * Display a message on the main window
   */
  void displayClientMessage(String msg, Color color) {
    clientBar.setText(msg);
    clientBar.setForeground(color);
  }

  /*
   * progress
   * Display progress to user
   */
  void progress(int pct, Color color) {
    // pct is expected in the bar's range, 0 to 100 as computed by TopWorker.
    progressBar.setValue(pct);
    progressBar.setForeground(color);
  }

  //*******************************************
  // Receiver worker, reads ORB messages
  //*******************************************
  protected static class CltRxWorker extends Thread {
    /**
     * Reads ORB messages in a loop until the socket reference becomes null or an exception ends
     * the thread.
     */
    private final OrbUtilityFrame owner;
    public CltRxWorker(OrbUtilityFrame owner, String name) {
      super(name);
      this.owner = owner;
    }

    public void run() {
      try {
        while (true) {
          // CltTxWorker nulls the socket on a reaper timeout, which ends this loop.
          if (owner._ss == null) {
            owner.orbMsg("Exit RX worker 1", Color.RED, true);
            break;
          }
          // The lock is held across the read so that only one reader parses the stream at a time.
          synchronized (owner._ss) {
            OrbMessage msg = owner.GetOrbMessage();
            if (msg != null) {
              // Any received message, not only data, resets the 5-second "Waiting for data" timer.
              owner._lastDataArrival = System.currentTimeMillis();

              // Are we paused
              while (owner._rxThreadPause)
                Misc.sleep(200);

              // skip over reaper packets....
              if (msg.messageID() == 3) {
                // Reap messages are only counted here, because GetOrbMessage already queued their
                // data.
                owner._reapPackets++;

              } else {
                // Each line of a control reply replaces the previous status text, so only the last
                // line stays visible.
                String m = msg.toString();
                StringTokenizer st = new StringTokenizer(m, "\r\n");
                while (st.hasMoreTokens()) {
                  String rawMsgLine = st.nextToken();

                  // Show each message line
                  owner.orbMsg("> " + rawMsgLine, Color.BLUE, false);
                }
              }
            }
            else
              Misc.sleep(50);
          }
        }
      }
      catch (Exception e) {
        // Both exit paths clear _rxWorker, which lets TopWorker restart the pair once _txWorker is
        // also null.
        owner._rxWorker = null;
        owner.orbMsg("Exit RX worker 2", Color.RED, true);
      }
      owner._rxWorker = null;
      owner.orbMsg("Exit RX worker 3", Color.RED, true);
    }
  }

  //*******************************************
  // Top worker, start CltTxWorker
  //*******************************************
  protected static class TopWorker extends Thread {
    /**
     * Supervises the workers and is the thread that paints status changes and the buffer bar.
     */
    private final OrbUtilityFrame owner;
    public TopWorker(OrbUtilityFrame owner, String name) {
      super(name);
      this.owner = owner;
    }

    // Start/continue threads, manage the shutdown/reconnection process
    public void run() {
      while (true) {
        // A fresh socket is created and the state machine reset to OPEN only when both workers
        // have finished; GetOrbMessage makes the actual connection.
        if (owner._rxWorker == null && owner._txWorker == null) {
          owner._ss = new SimpleSocket(owner.ipAddress, owner.ipPortNum);
          if (owner._ss != null) {
            owner._txState = TX_OPEN;
            owner.orbMsg("Restart threads", Color.BLUE, true);

            owner._rxWorker = new CltRxWorker(owner, "CltRThread");
            owner._rxWorker.start();
            owner._txWorker = new CltTxWorker(owner, "CltTThread");
            owner._txWorker.start();
          }
        }

        // Update GUI
        String omsg = owner._orbMsg;
        Color ocolor = owner._orbMsgColor;
        // With no message for 5 s and no immediate message pending, "Waiting for data" in red is
        // shown instead.
        if (!owner._orbMsgNow && System.currentTimeMillis() > owner._lastDataArrival + 5000) {
          omsg = "Waiting for data";
          ocolor = Color.RED;
        }
        // Repainting only on a changed text avoids resetting the field every 500 ms.
        if (!owner._lastOrbMsg.equals(omsg)) {
          owner._lastOrbMsg = omsg;
          owner.displayOrbMessage(omsg, ocolor);
        }

        String cmsg = owner._clientMsg;
        Color ccolor = owner._clientMsgColor;
        if (!owner._lastClientMsg.equals(cmsg)) {
          owner._lastClientMsg = cmsg;
          owner.displayClientMessage(cmsg, ccolor);
        }

        // Update capacity
        int pctFull = (int)(((double)owner.dataVector.size() / (double)owner.backBufferSize) * 100.0);
        // Fill level picks the colour: 500 of 1000 lines is 50 % and shows yellow; up to 33 % is
        // green and over 67 % is red.
        if (pctFull <= 33) {
          owner.progress(pctFull, Color.GREEN);
        }
        else if (pctFull <= 67) {
          owner.progress(pctFull, Color.YELLOW);
        }
        else {
          owner.progress(pctFull, Color.RED);
        }
        Misc.sleep(500);
      }
    }
  }

  //*******************************************
  // Transmit worker, state machine that opens the ORB,
  // seeks to the start point and starts reaping.
  //*******************************************
  protected static class CltTxWorker extends Thread {
    /**
     * Sends the open, seek and reap commands in order and watches for timeouts, once per second.
     */
    private final OrbUtilityFrame owner;
    /**
     * Deadline for the reply to the last open or seek command; -1 until one has been sent.
     */
    long operationTimeout;
    String wstr;

    public CltTxWorker(OrbUtilityFrame owner, String name) {
      super(name);
      this.owner = owner;
      operationTimeout = -1;
      // Both timers start at creation so the timeouts are measured from the new connection.
      owner._reaperTimeout = System.currentTimeMillis();
      owner._lastDataArrival = owner._reaperTimeout;
    }

    // Just build the command
    public void run() {
      while(true) {
        // Terminate ourselves if there aren't any connections; a first connection still being
        // made has no output stream yet
        if (owner._ss == null || !owner._ss.isConnected() || owner._ss.getOutputStream() == null) {
          // While the socket is not usable the worker waits, and it ends only after the receive
          // worker has ended too.
          if (owner._rxWorker == null) {
            owner._txWorker = null;
            owner.orbMsg("TX worker terminated",Color.RED, true);
            return;
          }
          Misc.sleep(1000);
          continue;
        }
        if (owner._ss.isConnected()) {
          // Initiate state machine
          switch (owner._txState) {
            // Open request: marker, id 20 (the id GetOrbMessage treats as the open
            // acknowledgement), "mbro", a 24-byte field, a 128-byte field, the int 1 and "r".
            case TX_OPEN:
              owner.orbMsg("Opening ORB...",Color.BLUE, true);
              owner.ssSend("orbm");
              owner.ssSend(20);
              owner.ssSend("mbro");
              owner.ssSend("me",24);
              owner.ssSend("cmd",128);
              owner.ssSend(1);
              owner.ssSend("r");
              // A reply has 30 s to arrive before the connection is dropped and the open restarts.
              operationTimeout = System.currentTimeMillis() + (30 * 1000);
              owner._txState = TX_WAIT_OPEN;
              break;
            case TX_WAIT_OPEN:
            case TX_WAIT_SEEK:
              // Disconnecting makes GetOrbMessage reconnect, and the state returns to OPEN so the
              // sequence starts again.
              if(System.currentTimeMillis() > operationTimeout) {
                owner._ss.disconnect();
                owner._txState = TX_OPEN;
              }
              break;
            case TX_SEEK:
              owner.orbMsg("Seeking to start of ORB...",Color.BLUE, true);
              owner.ssSend("orbm");
              // Seek request: marker, id 7 and the 4-byte seek point.
              owner.ssSend(7);
              owner.ssSend(owner._orbSeekPoint);
              operationTimeout = System.currentTimeMillis() + (30 * 1000);
              owner._txState = TX_WAIT_SEEK;
              break;
            case TX_REAP:
              owner.orbMsg("Start reaping...",Color.BLUE, true);
              owner.ssSend("orbm");
              // Reap request with id 3; replies then arrive continuously and are queued by
              // GetOrbMessage.
              owner.ssSend(3);
              owner.ssSend(0);      // skip
              owner.ssSend(0);      // timeout
              owner.ssSend(-1);     // maxbytes is extension
              owner.ssSend(-1);     // maxpkts is extension
              owner._txState = TX_REAPING;
              owner._reaperTimeout = System.currentTimeMillis();
              break;
          }
        }

        // Outside the "connected" test and the state machine.
        if (owner._txState == TX_REAPING) {
          // The reap count is shown without the immediate flag, so a stall still turns into
          // "Waiting for data".
          owner.orbMsg("Receiving data (" + owner._reapPackets + ")",Color.GREEN, false);
          // With the last reap reply at time t, the first check after t + 120000 ms drops the
          // socket, nulls it so the receive worker exits, and ends this thread, letting TopWorker
          // rebuild everything.
          if (System.currentTimeMillis() > owner._reaperTimeout + owner.REAPER_TIMEOUT) {
            owner._ss.disconnect();
            owner._ss = null;
            owner._txState = TX_OPEN;
            owner._reaperTimeout = 0;
            owner._txWorker = null;
            owner.orbMsg("TX worker terminated",Color.RED, true);
            return;
          }
        }
        Misc.sleep(1000);
      }
    }
    
  }

  /**
   * ServiceProvider
   */
  class ServiceStarter implements TCPServiceProvider {
    /**
     * This method called when we have a telemetry connection from a client
     */
    public void provideService(SimpleSocket ss) {
      // Record the remote host name
      StringTokenizer st = new StringTokenizer(ss.getRemoteAddressString());
      // The host name is the first token of the remote address text.
      if (st.hasMoreTokens())
        _hostname = st.nextToken();

      // Kick out old connection
      if (_clientList.size() > 0) {
        // A new client takes over: the existing worker is disconnected, which also removes it from
        // _clientList.
        UserMsg.log(getName() + " Logoff of " + _hostname + " forced by new telemetry connection");
        try {
          ((ClientTxWorker)_clientList.get(0)).disconnect();
        }
        catch (Exception e) {
        }
      }

      // Now open a new conection
      _clientTxWorker = new ClientTxWorker(OrbUtilityFrame.this, "Client", ss);
      // The worker is registered before it starts, so a later connection can find and replace it.
      _clientList.add(_clientTxWorker);
      _clientTxWorker.start();
    }
  }

  //*******************************************
  // Thread Client Tx
  // Sends queued data lines to the connected client
  //*******************************************
  protected static class ClientTxWorker extends Thread {
    // transmit data stream
    protected OutputStream _outStream = null;
    /**
     * The accepted client socket; its output stream is fetched when the thread starts.
     */
    protected DataConnection _dataCon = null;
    private final OrbUtilityFrame owner;

    //------------------------------------------------------
    /**
     * TxWorker, constructor
     */
    public ClientTxWorker(OrbUtilityFrame owner, String name, DataConnection dataCon) {
      super(name);
      this.owner = owner;
      _dataCon = dataCon;
    }

    //------------------------------------------------------
    /**
     * connection
     * @return DataConnection
     */
    public DataConnection connection() {
      return _dataCon;
    }

    //------------------------------------------------------
    /**
     * close
     */
    public void close() {
      // Errors on closing are ignored, and the field is only cleared after a successful close.
      if (_outStream != null) {
        try {
          _outStream.close();
          _outStream = null;
        }
        catch (IOException e) {
        }
      }
    }

    //------------------------------------------------------
    /**
     * Run
     */
    public void run() {
      // Sends buffered lines, oldest first, for as long as the client stays connected.
      try {
        // Get output stream for sending data
        _outStream = _dataCon.getOutputStream();
        owner.clientMsg(getName() + " Connected: " + _dataCon.toString(), Color.BLUE);
        while (_dataCon.isConnected()) {
          while (owner.dataVector.size() > 0) {
            Object line = owner.dataVector.elementAt(0);
            // Each line is sent with a CR LF ending.
            tx((String)line + "\r\n");
            // Removes the sent line only if the receiver has not trimmed it meanwhile
            synchronized (owner.dataVector) {
              // The head is removed only if it is still the same object that was sent; queueData
              // may have dropped it in the meantime, and a newer head must not be lost.
              if (owner.dataVector.size() > 0 && owner.dataVector.elementAt(0) == line)
                owner.dataVector.remove(0);
            }
            owner._xmitPackets++;
            owner.clientMsg("Sent data (" + owner._xmitPackets + ")", Color.GREEN);
          }
          // Once the buffer is empty, it is checked again every 500 ms.
          Misc.sleep(500);
        }
      }

      // Log the error and terminate
      catch (Exception e) {
        // An error is reported only while the connection is still up, so an ordinary disconnect
        // shows only the final message.
        if (_dataCon.isConnected())
          owner.clientMsg(getName() + ": " + e.getMessage(), Color.BLUE);
      }
      finally {
        // The finally block disconnects and posts the final status on every exit path.
        disconnect();
        // Log end of our session
        owner.clientMsg(getName() + " Disconnected.", Color.RED);
      }
    }

    //------------------------------------------------------
    /**
     * disconnect
     */
    public void disconnect() {
      // Closes the stream, interrupts the thread, drops the connection and removes this worker
      // from _clientList.
      close();
      interrupt();
      if (_dataCon != null)
          _dataCon.disconnect();

      // We are no longer valid
      owner._clientList.remove(this);

      // Reset the hostname
      owner._hostname = "none";
    }

    //------------------------------------------------------
    /**
     * tx
     * @param text String
     */
    public void tx(String text) {
      tx(text.getBytes());
    }

    //------------------------------------------------------
    /**
     * tx
     * @param buf byte[]
     */
    public void tx(byte[] buf) {
      // Each write is flushed at once; an I/O error reports the message and disconnects this
      // client.
      if (_dataCon.isConnected()) {
        try {
          _outStream.write(buf);
          _outStream.flush();
        }

        // disconnect on error
        catch(IOException e) {
          owner.clientMsg(getName() + ": " + e.getMessage(), Color.RED);
          disconnect();
        }
      }
    }

  }

}
