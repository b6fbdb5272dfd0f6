package kmi.terminal;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.StringCallback;

public class EConfigTermPanel extends JPanel {
  private JTextArea jTextArea1 = new JTextArea();
  private JScrollPane jScrollPane1 = new JScrollPane();
  private boolean _charMode = false;
  private boolean _connectOwner = false;
  private boolean _debug = false;
  private boolean _junkFilter = false;
  private boolean _lastWasCR = false;
  private boolean _lastLogCharWasCR = false;
  private boolean _localEcho = false;
  private boolean _negotiateTelnet = false;
  private boolean _quit = false;
  private boolean _slowTx = false;
  private boolean _suspend = false;
  private DataConnection _dataCon = null;
  private int _bgColor;
  private int _fgColor;
  private int _fontSize;
  private int _insertPos = -1;
  private int _prevLineCount = 0;
  private static byte _BS = 8;
  private static byte[] _CR = {13};
  private static byte[] _CRLF = {13, 10};
  private static byte[] _EOL = null;
  private static byte[] _LF = {10};
  private static byte[] _LFCR = {10, 13};
  private LogFile _logFile = null;
  private Object _logSync = new Object();
  private StringBuffer _rxBuf = new StringBuffer();
  private StringBuffer _txBuf = new StringBuffer();
  private StringBuffer _loggingBuf = new StringBuffer();
  private StringCallback _statusHandler;
  private Thread _readWorker = null;

  /**Construct the panel*/
  public EConfigTermPanel(StringCallback statusHandler, String cfgFile) {
    _statusHandler = statusHandler;
    if (cfgFile == null) {
      cfgFile = "kmiterm.cfg";
    }
    ConfigFile cf = new ConfigFile(cfgFile);
    try {
      cf.read();
    }
    catch (Exception e) {
      // Don't error out, just go with defaults
      System.err.println(e.getMessage());
    }

    _bgColor = cf.getInt("BgColor", 0);
    _charMode = cf.getBoolean("CharMode", false);
    _fgColor = cf.getInt("FgColor", 15790320);
    _fontSize = cf.getInt("FontSize", 12);
    _junkFilter = cf.getBoolean("JunkFilter", true);
    _localEcho = cf.getBoolean("LocalEcho", true);
    _negotiateTelnet = cf.getBoolean("NegotiateTelnet", false);
    _slowTx = cf.getBoolean("SlowTx", false);
    _debug = cf.getBoolean("Debug", false);
    String eol = cf.getValue("EOL", "CR");
    if (eol.equals("CR")) {
      _EOL = _CR;
    }
    else if (eol.equals("LF")) {
      _EOL = _LF;
    }
    else if (eol.equals("LFCR")) {
      _EOL = _LFCR;
    }
    else {
      _EOL = _CRLF;
    }
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setLogFile(String logFileName) {
    synchronized (_logSync) {
      if (_logFile == null && logFileName != null) {
        try {
          _logFile = new LogFile(logFileName);
          _logFile.append(null, "Log opened.");
          _logFile.appendPreFormatted(Misc.EOL);
        }
        catch (IOException ioe) {
          statusMsg("Error: " + ioe.getMessage());
        }
      }
      else if (_logFile != null) {
        _logFile.appendPreFormatted(Misc.EOL);
        _logFile.appendPreFormatted(Misc.EOL);
        _logFile.append(null, "Log closed.");
        _logFile.appendPreFormatted(Misc.EOL);
        _logFile.appendPreFormatted(Misc.EOL);
        _logFile.close();
        _logFile = null;
      }
    }
  }

  /**
   * Log the Rx data stream; a bare CR (one not followed by LF) is logged as CRLF
   * @param s String
   */
  public void log(String s) {
    if (_logFile != null) {
      synchronized (_logSync) {
        if (_logFile != null) {
          _loggingBuf.setLength(0);
          for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (_lastLogCharWasCR && c != '\n') {
              _loggingBuf.append('\n');
            }
            _lastLogCharWasCR = (c == '\r');
            _loggingBuf.append(c);

          }
          _logFile.appendPreFormatted(_loggingBuf.toString());
        }
      }
    }
  }

  /**Component initialization*/
  private void jbInit() throws Exception {
    this.setLayout(new BorderLayout());
    jTextArea1.addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent e) {
        jTextArea1_keyTyped(e);
      }
    });

    jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    jScrollPane1.setAutoscrolls(true);
    jScrollPane1.setDoubleBuffered(true);
    jScrollPane1.setOpaque(false);
    jTextArea1.setLineWrap(true);
    jTextArea1.setWrapStyleWord(true);
    jTextArea1.setDoubleBuffered(true);
    jTextArea1.setOpaque(true);
    jTextArea1.setBackground(new Color(_bgColor));
    jTextArea1.setForeground(new Color(_fgColor));
    jTextArea1.setEditable(false);
    jTextArea1.setFont(new Font("Monospaced", Font.PLAIN, _fontSize));
    jTextArea1.setMinimumSize(new Dimension(1024, 1024));
    this.add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(jTextArea1, null);
  }

  private void disconnect() {
    if (_dataCon != null && _connectOwner) {
      _dataCon.disconnect();
      _dataCon = null;
      Misc.sleep(200);
    }
  }

  public void beginSession(DataConnection dataCon, boolean async) {
    _dataCon = dataCon;
    _quit = false; // endSession of an earlier session set it
    _connectOwner = false; // the worker sets it again if it connects
    this.validate();
    jTextArea1.requestFocus();
    _readWorker = new ReadWorker(this);
    _readWorker.start();
    if (!async) {
      // Block until endSession() is called
      synchronized (this) {
        try {
          this.wait();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  private String read() throws Exception {
    _rxBuf.setLength(0);
    int ch, responseType, option;
    while (!_quit) {
      ch = _dataCon.getInputStream().read();
      while (_suspend) {
        Thread.currentThread().sleep(500);
      }
      if (ch < 0) {
        throw new EOFException("End of stream.");
      }
      if (_negotiateTelnet) {
        if (ch == 255) {
          responseType = _dataCon.getInputStream().read();
          if (responseType == 253) {
            option = _dataCon.getInputStream().read();
            _dataCon.getOutputStream().write(255); // IAC
            // We won't do
            _dataCon.getOutputStream().write(252);
            _dataCon.getOutputStream().write((byte) option);
          }
          _rxBuf.append('\n');
          continue;
        }
      }

      if (_debug) {
        System.out.print(" RX:" + ch);
      }

      char c = (char) ch;
      if (c == '\r') {
        _lastWasCR = true;
      }
      else {
        if (_lastWasCR && c != '\n') { // Bare CR if not CRLF
          _insertPos = getStartOfLinePos();
        }
        _lastWasCR = false;
      }
      if (c == _BS && _rxBuf.length() > 0) {
        // Take back a character still pending in this chunk
        _rxBuf.setLength(_rxBuf.length() - 1);
      }
      else if (c == _BS) {
        deleteFromEnd();
      }
      else if (c == '\r' || c == '\n' || c == '\t' || (c > 31 && c < 127)) {
        // Always keep embedded Carriage Returns and Line Feeds. Also always keep horizontal tabs
        _rxBuf.append(c);
      }
      else if (!_junkFilter) {
        // Only add this filler char in non-filter mode, otherwise drop it
        // Substitute a printable char for high ascii and control chars
        if (c > 126) {
          _rxBuf.append('#');
        }
        else {
          _rxBuf.append('^');
        }
      }

      // Only do one character at a time in character mode.
      // Otherwise read till no more or end-of-buffer
      if (_rxBuf.length() >= 1024 || _charMode || _rxBuf.length() <= 0) {
        break;
      }
      if (_dataCon.getInputStream().available() >= 1) {
        continue;
      }

      Thread.currentThread().sleep(100);
      if (_dataCon.getInputStream().available() < 1) {
        break;
      }
    }
    return _rxBuf.toString();
  }

  private synchronized void addToTextArea(String s) {
    deleteFromEnd();
    if (_insertPos >= 0) {
      int len = jTextArea1.getText().length();
      jTextArea1.replaceRange(s, Math.min(_insertPos, len), Math.min(_insertPos + s.length(), len));
      if (s.indexOf('\r') != -1) {
        // If after inserting a bare CR we got a new LF or a new CR, insert is done
        _insertPos = -1;
      }
      else if (s.indexOf('\n') != -1) {
        // After inserting a bare LF from CRLF insert is done, appends at the end resume
        _insertPos = -1;
      }
      else {
        // Some number of non-CR/LF chars were inserted, advance insert point by that many
        _insertPos += s.length();
        if (_insertPos >= jTextArea1.getText().length()) {
          // Safety check against writing past end of buffer
          _insertPos = -1;
        }
      }
    }
    else {
      jTextArea1.append(s);
    }
    jTextArea1.append("_");
  }

  private synchronized void insertTextArea(String s) {
    // Insert the received text in front of the pending typed text (shown with local echo) and the cursor
    int pos = jTextArea1.getText().length() - 1 - (_localEcho ? _txBuf.length() : 0);
    if (pos < 0) {
      pos = 0;
    }
    jTextArea1.insert(s, pos);
  }

  private synchronized void deleteFromEnd() {
    int len = jTextArea1.getText().length();
    if (len > 0) {
      jTextArea1.replaceRange("", (len - 1), len);
    }
  }

  private synchronized int getStartOfLinePos() {
    if (jTextArea1.getText().length() < 1) {
      return 0;
    }
    int lineStart = jTextArea1.getText().lastIndexOf('\n');
    return lineStart + 1;
  }

  private synchronized void scrollCheck() {
    int linesNow = jTextArea1.getLineCount();
    if (linesNow != _prevLineCount) {
      _prevLineCount = linesNow;
      try {
        if (linesNow > 1000) {
          // Get rid of the oldest lines
          jTextArea1.replaceRange("", 0, jTextArea1.getLineEndOffset(25));
        }
        jTextArea1.setCaretPosition(jTextArea1.getText().length());
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void suspendSession() {
    _suspend = true;
  }

  public void resumeSession() {
    _suspend = false;
    if (_dataCon.isConnected()) {
      statusMsg("Connected");
    }
  }

  public void endSession() {
    System.out.println("Ending session...");
    _quit = true;
    _suspend = false;
    setLogFile(null);
    if (_readWorker != null) {
      _readWorker.interrupt();
      Misc.sleep(1000);
    }
    disconnect();
    synchronized (this) {
      try {
        this.notify();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  final void jTextArea1_keyTyped(KeyEvent e) {
    if (_suspend || _quit || _dataCon == null || !_dataCon.isConnected()) {
      return;
    }
    char k = e.getKeyChar();
    int ch = -999;
    if (k == '\r' || k == '\n') {
      ch = '\n';
      if (_localEcho) {
        addToTextArea("\r\n"); // Local echo for detached processing
        scrollCheck();
      }
    }
    else if (k == _BS) {
      ch = _BS;
      if (_txBuf.length() > 0 && _localEcho) {
        deleteFromEnd(); // Remove the cursor
        deleteFromEnd(); // Remove the typed character
        jTextArea1.append("_");
        scrollCheck();
      }
    }
    else if (k == '\t' || (k >= ' ' && k <= '~')) {
      ch = k;
      // Normal echo of ascii chars to screen for detached processing
      if (_localEcho) {
        addToTextArea("" + k);
      }
    }
    else {
      // CTRL-B sends a break
      if (k == '\u0002' && _dataCon.isBreakSupported()) {
        try {
          _dataCon.sendBreak(300);
        }
        catch (IOException ioe) {
          // A failed break is ignored
        }
      }
      // Treat all other keys as "extended" codes
      if (_localEcho) {
        addToTextArea("#"); // Local echo for detached processing
      }
      ch = k;
    }
    try {
      if (ch != -999) {
        txByte((byte) ch);
      }
    }
    catch (IOException ioe) {
      statusMsg("Error: " + ioe.getMessage());
    }
  }

  private void txByte(byte ch) throws SocketException, IOException {
    if (_debug) {
      System.out.print(" TX:" + ch);
    }
    if (_charMode) {
      if (ch == '\r' || ch == '\n') {
        _dataCon.getOutputStream().write(_EOL);
      }
      else {
        _dataCon.getOutputStream().write(ch);
      }
      _dataCon.getOutputStream().flush();
    }
    else { // Detached processing mode...
      if (ch == _BS) {
        int len = _txBuf.length();
        if (len > 0) {
          _txBuf.setLength(len - 1);
        }
      }
      else if (ch == '\n') {
        byte[] b = _txBuf.toString().getBytes();
        if (_slowTx) {
          // Send one byte at a time with short pauses
          Misc.sleep(10);
          for (int i = 0; i < b.length; i++) {
            _dataCon.getOutputStream().write(b[i]);
            _dataCon.getOutputStream().flush();
            Misc.sleep(10);
          }
        }
        else {
          _dataCon.getOutputStream().write(b, 0, b.length);
        }
        _txBuf.setLength(0);
        _dataCon.getOutputStream().write(_EOL);
        _dataCon.getOutputStream().flush();
      }
      else {
        _txBuf.append((char) ch);
      }
    }
  }

  public void requestFocus() {
    jTextArea1.requestFocus();
  }

  private void statusMsg(String msg) {
    if (_statusHandler != null) {
      _statusHandler.handle(msg);
    }
    else {
      System.out.println(msg);
    }
  }

  static class ReadWorker extends Thread {
    private final EConfigTermPanel owner;

    ReadWorker(EConfigTermPanel owner) {
      this.owner = owner;
    }

    public void run() {
      try {
        if (!owner._dataCon.isConnected()) {
          owner._connectOwner = true;
          owner._dataCon.connect();
        }
        owner.statusMsg("Connected");
        while (!owner._quit && owner._dataCon != null) {
          String rxData = owner.read();
          if (owner._txBuf.length() < 1) {
            // No pending data waiting to be outbound, append the new data normally
            owner.addToTextArea(rxData);
          }
          else {
            // There's data being entered, need to insert the new data in front of the pending text
            owner.insertTextArea(rxData);
          }
          owner.scrollCheck();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        owner.statusMsg("Error: " + e.getMessage());
      }
    }

  }
}
