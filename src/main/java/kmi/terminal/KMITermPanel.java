package kmi.terminal;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.StringCallback;

/**
 * Communications terminal panel for a data connection.
 */
public class KMITermPanel extends JPanel {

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
   private boolean _addLF = false;
   private DataConnection _dataCon = null;
   private int _bgColor;
   private int _fgColor;
   private int _fontSize;
   private int _insertPos = -1;
   private int _prevLineCount = 0;
   private static byte _BS = 8; // ^H
   private static byte[] _CR = {0xd};
   private static byte[] _CRLF = { 0xd, 0xa };
   private static byte[] _EOL = null;
   private static byte[] _LF = { 0xa };
   private static byte[] _LFCR = { 0xa, 0xd };
   private LogFile _logFile = null;
   private Object _logSync = new Object();
   private StringBuffer _rxBuf = new StringBuffer();
   private StringBuffer _txBuf = new StringBuffer();
   private StringBuffer _loggingBuf = new StringBuffer();
   private StringCallback _statusHandler;
   private Thread _readWorker = null;

   //--- Constructor ---------------------------------------------------------

   public KMITermPanel(StringCallback statusHandler, String cfg) {
      this._statusHandler = statusHandler;

      if (cfg == null)
         cfg = "kmiterm.cfg";
      
      ConfigFile config = new ConfigFile(cfg);
      // If the config file cannot be read, the message is printed and every setting keeps its
      // default.
      try {
         config.read();
      } catch (Exception e) {
         System.err.println(e.getMessage());
      }
      _bgColor = config.getInt("BgColor", 0x000000);
      _charMode = config.getBoolean("CharMode", false);
      _fgColor = config.getInt("FgColor", 0xf0f0f0); 
      _fontSize = config.getInt("FontSize", 12);
      _junkFilter = config.getBoolean("JunkFilter", false);
      _localEcho = config.getBoolean("LocalEcho", true);
      _negotiateTelnet = config.getBoolean("NegotiateTelnet", false);
      _slowTx = config.getBoolean("SlowTx", false);
      _debug = config.getBoolean("Debug", false);
      _addLF = config.getBoolean("AddLF", false);

      String eol = config.getValue("EOL", "CR");
      // An unrecognised EOL value falls back to CRLF.
      if (eol.equals("CR"))
         _EOL = _CR;
      else if (eol.equals("LF"))
         _EOL = _LF;
      else if (eol.equals("LFCR"))
         _EOL = _LFCR;
      else
         _EOL = _CRLF;

      enableEvents(AWTEvent.WINDOW_EVENT_MASK);

      try {
         jbInit();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Open or close the log file. 
    * If no log is open and the passed-in logFile is not null, a log with
    * that name is opened.
    * If a log is open, it is closed.
    * <br><br>
    * Note: It is possible for this method to take some time to execute, do 
    * not call it from critical threads!
    * 
    * @param logFile new name or null if the log is to be closed.
    */
   public void setLogFile(String logFile) {
      synchronized(_logSync) {
         // This acts as a toggle. A name passed while a log is open closes that log and does not
         // open the new one. Null with no log open does nothing.
         if (_logFile == null && logFile != null) {
            // Open log file
            try {
               _logFile = new LogFile(logFile);
               _logFile.append(null, "Log opened.");
               _logFile.appendPreFormatted(Misc.EOL);
            } catch (IOException e) {
               statusMsg("Error: " + e.getMessage());
            }

         } else if (_logFile != null) {
            // Close log file
            _logFile.appendPreFormatted(Misc.EOL); // Empty line
            _logFile.appendPreFormatted(Misc.EOL); // Empty line
            _logFile.append(null, "Log closed.");
            _logFile.appendPreFormatted(Misc.EOL); // Empty line
            _logFile.appendPreFormatted(Misc.EOL); // Empty line
            _logFile.close();
            _logFile = null;
         }
      }
   }

   /**
    * Write to the log file if it is open. A lone CR is followed by a newline.
    *
    * @param buf string to write.
    */
   public void log(String buf) {
      // This check is done without the lock to skip locking when no log is open. It is repeated
      // under the lock because setLogFile may close the log in between.
      if (_logFile == null)
         return;
      synchronized(_logSync) {
         if (_logFile == null)
            return;
         _loggingBuf.setLength(0);
         for (int i = 0; i < buf.length(); i++) {
            char ch = buf.charAt(i);
            // _lastLogCharWasCR carries over between calls, so a CR that ends one chunk still gets
            // a newline if the next chunk does not start with LF. Example: "a\rb" is logged as
            // "a\r\nb".
            if (_lastLogCharWasCR && ch != 0xa)
               _loggingBuf.append('\n');
            _lastLogCharWasCR = (ch == 0xd);
            _loggingBuf.append(ch);
         }
         _logFile.appendPreFormatted(_loggingBuf.toString());
      }
   }

   private void jbInit() throws Exception {
      this.setLayout(new BorderLayout());
      jTextArea1.addKeyListener(
         new KMITermPanel_jTextArea1_keyAdapter(this));

      jScrollPane1.setHorizontalScrollBarPolicy(
         JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

      jScrollPane1.setVerticalScrollBarPolicy(
         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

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
      
      this.add(jScrollPane1, java.awt.BorderLayout.CENTER);
      jScrollPane1.getViewport().add(jTextArea1, null);
   }

   /**
    * Close the data connection if we own it.
    */
   private void disconnect() {
      // Only a connection that ReadWorker opened itself is closed. One passed in already connected
      // stays open.
      if (_dataCon != null && _connectOwner) {
         _dataCon.disconnect();
         _dataCon = null;
         Misc.sleep(200);
      }
   }

   /**
    * Begin a connect / communication session.
    *
    * @param dataCon Data connection used to communicate with hardware.
    * @param waitForEnd if true wait for end of session without letting the foreground
    * thread die.
    */
   public void beginSession(DataConnection dataCon, boolean waitForEnd) {
      
      _dataCon = dataCon;
      _quit = false; // endSession of an earlier session set it
      _connectOwner = false; // the worker sets it again if it connects

      validate();
      jTextArea1.requestFocus();

      _readWorker = new ReadWorker(this);
      _readWorker.start();

      // wait releases the panel's monitor, so the synchronized display methods keep running. The
      // caller returns only after endSession calls notify.
      if (waitForEnd) {
         synchronized(this) {
            try {
               this.wait();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   private String read() throws Exception {
      int rxChar;
      _rxBuf.setLength(0);

      for (;!_quit;) {
         rxChar = _dataCon.getInputStream().read();
         // Suspend holds the byte that was already read until the session resumes; that byte is
         // not dropped.
         while (_suspend)
            Thread.currentThread().sleep(500);
         
         if (rxChar < 0) // EOF
            throw new EOFException("End of stream.");
            
         // Telnet negotiation: 255 is IAC and 253 is DO. Every DO is answered with IAC WONT (0xff
         // 0xfc) plus the same option byte, so all options are refused. After any other IAC only
         // one following byte is consumed. A newline is added to the buffer in either case.
         if (_negotiateTelnet && rxChar == 255) {
            // Handle telnet negotiation: refuse any DO request.
            if (_dataCon.getInputStream().read() == 253) {
               int option = _dataCon.getInputStream().read();
               _dataCon.getOutputStream().write(0xff);
               _dataCon.getOutputStream().write(0xfc);
               _dataCon.getOutputStream().write((byte)option);
            }
            _rxBuf.append('\n');
            continue;
         }

         if (_debug)
            System.out.print(" RX:" + rxChar);
         char rxCh = (char) rxChar;

         // A CR that is followed by anything other than LF is a bare carriage return. The start of
         // the current display line is recorded so that following text overwrites that line
         // instead of being appended.
         if (rxCh == 0xd)
            _lastWasCR = true;
         else {
            if (_lastWasCR && rxCh != 0xa)
               _insertPos = getStartOfLinePos();
            _lastWasCR = false;
         }

         // A backspace takes back a character still pending in this chunk, else a shown one.
         if (rxCh == _BS && _rxBuf.length() > 0)
            _rxBuf.setLength(_rxBuf.length() - 1);
         else if (rxCh == _BS)
            deleteFromEnd();
         else if (rxCh != 0xd && rxCh != 0xa && rxCh != 0x9
            && (rxCh <= 0x1f || rxCh >= 0x7f)) {
            if (!_junkFilter) {
               // Unprintable character.
               if (rxCh > 0x7e)
                  _rxBuf.append('#');
               else
                  _rxBuf.append('^');
            }
         } else {
            _rxBuf.append(rxCh);
            // AddLF turns every CR into CR plus newline. The CR flag is cleared so the next
            // character does not also start overwrite mode.
            if (rxCh == 0xd && _addLF) {
               _rxBuf.append('\n');
               _lastWasCR = false;
            }
         }
         int length = _rxBuf.length();
         // Stops at 1024 characters, after every character in CharMode, or when nothing is
         // pending (a backspace or a filtered byte). In that last case an empty string is
         // returned.
         if (length >= 1024 || _charMode || length <= 0)
            break;
         // Bytes that have already arrived are batched into one chunk. When none are waiting, the
         // loop waits 100 ms once and returns if still nothing came.
         if (_dataCon.getInputStream().available() >= 1)
            continue;
         Thread.sleep(100);
         if (_dataCon.getInputStream().available() < 1)
            break;         
      }
      return _rxBuf.toString();
   }

   /**
    * The display always ends with the "_" cursor, so it is removed first and added back last. In
    * overwrite mode, replaceRange overwrites as many characters as buf holds, starting at
    * _insertPos. Example: "abc\nhello" with _insertPos 4 and buf "X" gives "abc\nXello" and
    * _insertPos 5. Overwriting ends on CR or LF in buf, or on reaching the end of the text.
    */
   private synchronized void addToTextArea(String buf) {
      // Add buf to terminal display.
      deleteFromEnd(); // Remove "_"
      if (_insertPos >= 0) {
         int len = jTextArea1.getText().length();
         jTextArea1.replaceRange(buf, Math.min(_insertPos, len), Math.min(_insertPos + buf.length(), len));
         if (buf.indexOf(0xd) != -1)
            _insertPos = -1;
         else if (buf.indexOf(0xa) != -1)
            _insertPos = -1;
         else {
            _insertPos += buf.length();
            if (_insertPos >= jTextArea1.getText().length())
               _insertPos = -1;
         }
      }
      else
         jTextArea1.append(buf);
      jTextArea1.append("_"); // Add cursor
   }
   
   private synchronized void insertTextArea(String buf) {
      // Insert before the pending typed input, shown with local echo, and the "_" cursor.
      int pos = jTextArea1.getText().length() - 1 - (_localEcho ? _txBuf.length() : 0);
      if (pos < 0)
         pos = 0;
      jTextArea1.insert(buf, pos);
   }

   private synchronized void deleteFromEnd() {
      // Remove one character from end.
      int doclen = jTextArea1.getText().length();
      if (doclen > 0)
         jTextArea1.replaceRange("", doclen-1, doclen);
   }

   private synchronized int getStartOfLinePos() {
      if (jTextArea1.getText().length() < 1)
         return 0;
      // Gives the offset just after the last LF. This is 0 when there is no LF, because
      // lastIndexOf returns -1.
      int sol = jTextArea1.getText().lastIndexOf(0xa);
      return sol + 1;
   }

   private synchronized void scrollCheck() {
      int numLines = jTextArea1.getLineCount();
      // Trimming and caret moves happen only when the line count has changed since the last call.
      if (numLines != _prevLineCount) {
         _prevLineCount = numLines;
         try {
            // Above 1000 lines, everything through the end of line index 25, the first 26 lines,
            // is removed.
            if (numLines  > 1000)
               jTextArea1.replaceRange("", 0, jTextArea1.getLineEndOffset(25));
            // Move the caret to the end so the view follows new output.
            jTextArea1.setCaretPosition(jTextArea1.getText().length());
         } catch (Exception exc) {
            exc.printStackTrace();
         }
      }
   }

   /**
    * Suspend the current connect / communications session.
    */
   public void suspendSession() {
      _suspend = true;
   }

   /**
    * Resume the current connect / communications session.
    *
    */
   public void resumeSession() {
      _suspend = false;
      if (_dataCon.isConnected())
         statusMsg("Connected");

   }

   /**
    * End the current connect / communications session.
    */
   public void endSession() {
      // _quit is set first so both the read loop and the worker loop stop. _suspend is cleared so
      // a read parked in the suspend sleep can reach the _quit check.
      _quit = true;
      _suspend = false;
      setLogFile(null);

      if (_readWorker != null) {
         _readWorker.interrupt();
         Misc.sleep(1000);
      }

      disconnect();

      synchronized(this){
         try {
            this.notify();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   final void jTextArea1_keyTyped(KeyEvent e) {
      if (_suspend || _quit || _dataCon == null
         || !_dataCon.isConnected())
      return;

      char ch = e.getKeyChar();
      int txByte = -999;
      // Enter, as CR or LF, always reaches txByte as LF, which txByte treats as the end of a line.
      if (ch == 0xd || ch == 0xa) {
         if (_localEcho) {
            addToTextArea("\r\n");
            scrollCheck();
         }
         txByte = 0xa;
      } else if (ch == _BS) {
         // _txBuf stays empty in CharMode, so local echo never erases on backspace there.
         if (_txBuf.length() > 0 && _localEcho) {
            deleteFromEnd(); // Remove "_"
            deleteFromEnd(); // Remove the typed character
            jTextArea1.append("_"); // Add cursor
            scrollCheck();
         }
         txByte = ch;
      } else if (ch == 9 || (ch >= 0x20 && ch <= 0x7e)) {
         if (_localEcho)
            addToTextArea("" + ch);
         txByte = ch;
      } else {
         // ^B sends a break when the connection supports it, and is still transmitted and echoed
         // as '#'.
         if (ch == 0x02 /* ^B */ && _dataCon.isBreakSupported()) {
            try {
               _dataCon.sendBreak(300);
            } catch (IOException e2) {
            }
         }
         if (_localEcho)
            addToTextArea("#");
         txByte = ch;
      }

      try {
         if (txByte != -999)
            txByte((byte) txByte);
      } catch (IOException exc) {
         statusMsg("Error: " + exc.getMessage());
      }
   }

   /**
    * Transmit a byte; in line mode it is buffered and only transmitted on newline.
    */
   private void txByte(byte b) throws SocketException, IOException {
      if (_debug)
         System.out.print(" TX:" + b);

      // In CharMode each byte is flushed at once, and CR or LF is replaced by the configured EOL
      // sequence.
      if (_charMode) {
         if (b == 0xd || b == 0xa)
            _dataCon.getOutputStream().write(_EOL);
         else
            _dataCon.getOutputStream().write(b);
         _dataCon.getOutputStream().flush();
         return;
      }

      // In line mode, backspace only edits the pending buffer. Nothing is sent until LF, and then
      // the buffer goes out followed by EOL.
      if (b == _BS) {
         int len = _txBuf.length();
         if (len > 0)
            _txBuf.setLength(len - 1);
         return;
      }

      if (b != 0xa) {
         _txBuf.append((char) b);
         return;
      }

      byte[] txByteBuf = _txBuf.toString().getBytes();
      // SlowTx waits 10 ms before and after each byte. Example: a 20-byte line takes at least 210
      // ms.
      if (_slowTx) {
         // Pace transmission byte by byte.
         Misc.sleep(10);
         for (int x = 0; x < txByteBuf.length; x++) {
            _dataCon.getOutputStream().write(txByteBuf[x]);
            _dataCon.getOutputStream().flush();
            Misc.sleep(10);
         }
      } else
         _dataCon.getOutputStream().write(txByteBuf, 0, txByteBuf.length);

      _txBuf.setLength(0);
      _dataCon.getOutputStream().write(_EOL);
      _dataCon.getOutputStream().flush();
   }
   
   /**
    * Sets focus to the terminal text area.
    */
   public void requestFocus() {
      jTextArea1.requestFocus();
   }
   
   private void statusMsg(String msg) {
      if (_statusHandler != null)
         _statusHandler.handle(msg);
      else
         System.out.println(msg);
   }
   
   //--- Inner classes -------------------------------------------------------
   
   static class KMITermPanel_jTextArea1_keyAdapter implements KeyListener {

      private KMITermPanel adaptee;

      KMITermPanel_jTextArea1_keyAdapter(KMITermPanel adaptee) {
         this.adaptee = adaptee;
      }

      public void keyTyped(KeyEvent e) {
         adaptee.jTextArea1_keyTyped(e);
      }

      public void keyPressed(KeyEvent e) { }

      public void keyReleased(KeyEvent e) { }
   }

   /**
    * Read thread.
    */
   static class ReadWorker extends Thread {

      private final KMITermPanel panel;

      ReadWorker(KMITermPanel panel) {
         this.panel = panel;
      }

      public void run() {
         try {
            // Connects only if the connection is not already up, and records ownership so
            // disconnect closes only this connection.
            if (!panel._dataCon.isConnected()) {
               panel._connectOwner = true;
               panel._dataCon.connect();
            }
            panel.statusMsg("Connected");

            while (!panel._quit && panel._dataCon != null) {
               String rxData = panel.read();
               panel.log(rxData);

               // While typed input is pending, received text is inserted instead of appended.
               if (panel._txBuf.length() < 1) {
                  panel.addToTextArea(rxData);
               } else {
                  panel.insertTextArea(rxData);
               }
               panel.scrollCheck();
            }
         } catch (Exception exc) {
            exc.printStackTrace();
            panel.statusMsg("Error: " + exc.getMessage());
         }
      }
   }}
