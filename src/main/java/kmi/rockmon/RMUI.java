/*
 * Builds and drives a Swing window that shows one colored button per monitored unit, keyed by the
 * unit's RMId in the shared RMGlobal.StatusList and RMGlobal.WidgetList maps. notifyConnect and
 * notifyDisconnect record a unit's status and recolor its button, and deleteUnit drops both
 * entries and the unit's files. The constructor schedules init, the reload of saved status files
 * and the start of the Worker thread on the event thread, in that order. Worker wakes about once a
 * second, marks late units every tenth pass and, whenever another method has set the _revalidate
 * flag, resizes the grid and updates the status bar. Unit, options and about buttons react to
 * plain, Shift and Ctrl clicks with detail dialogs, option panels, file manager windows or an
 * external config editor.
 */
package kmi.rockmon;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import kmi.tools.ConfigFile;
import kmi.tools.StringCallback;
import kmi.tools.UserMsg;

/**
 * All state is static and the constructor stores the frame in _staticThis, so static helpers can
 * parent dialogs and repaint through it; constructing a second instance would replace that
 * reference.
 */
public class RMUI extends JFrame {

  // Colors for RHU status indications...
  private static final Color _okColor         = new Color(100, 220, 100);
  /**
   * These backgrounds match the legend text built in setCustomer (Green, Orange, Red, Cyan,
   * Yellow), so changing a color means changing that text too.
   */
  private static final Color _transferringColor = new Color(240, 180, 0);
  private static final Color _errorColor      = new Color(220, 100, 100);
  private static final Color _lateColor       = new Color(0, 220, 240);
  private static final Color _restartColor    = new Color(240, 240, 100);

  // Widgets Globally accessible
  private static JPanel contentPane = null;

  /**
   * Widgets are created once at class load; init arranges them into the frame.
   */
  private static JLabel    bannerLabel  = new JLabel();
  private static JPanel    bottomPane   = new JPanel();
  private static JLabel    statusBar    = new JLabel();
  private static JButton   aboutButton  = new JButton();
  private static JButton   optionsButton = new JButton();

  /**
   * gridLayout lays out the unit buttons inside jPanel1, which sits in jScrollPane1; init sets
   * rows to 0 so the column count is fixed and rows grow as units are added.
   */
  private static BorderLayout borderLayout1 = new BorderLayout();
  private static JScrollPane jScrollPane1 = new JScrollPane();
  private static JPanel      jPanel1 = new JPanel();
  private static GridLayout gridLayout = new GridLayout();

  /**
   * Raised bevel marks unit buttons, lowered bevel frames the panel that holds them.
   */
  private static Border raisedBevel  = BorderFactory.createRaisedBevelBorder();
  private static Border loweredBevel = BorderFactory.createLoweredBevelBorder();

  // Control/Administrative Flags etc.
  private static boolean _quit         = false;
  /**
   * _revalidate is set by the notify and delete methods from whatever thread calls them and is
   * consumed and cleared by the Worker loop; _quit ends that loop and is set only when the window
   * closes.
   */
  private static boolean _revalidate   = false;

  /**
   * Caches the current column count so setCols touches the layout only when the value changes; it
   * stays 0 until init calls setCols(2).
   */
  private static int _cols = 0;

  // Misc
  private static String  _customerName = "UNDEFINED";
  /**
   * Read by setCustomer when building the about text and by the click listeners to block Shift and
   * Ctrl actions; setCustomer must run again after this changes for the about text to reflect it.
   */
  private static boolean _freeVersion = false;

  // Listener and other Internal Objects
  private static ButtonClickListener _buttonClickListener =
    new ButtonClickListener();
  private static RMUI _staticThis = null;
  /**
   * Created at class load but started only after init and the status reload have run.
   */
  private static Worker _worker = new Worker();
  private static String _about = null;

  /**
   * HTML fragment for okDialog, which adds the surrounding html tags itself.
   */
  private static String _missingRockTalk =
    "RockTalk Setup<br>" +
    "<br>" +
    "Press OK to open a file dialog where you may<br>"+
    "<b>place a copy of RockTalk.jar</b><br>";


  /**
   * Calls setCustomer(null), so the about text starts in demo mode until a later call supplies a
   * name.
   */
  public RMUI() {

    _staticThis = this;

    setCustomer(null);

    // Main UI Construction **AND (!!! CAREFUL !!!) the Worker thread too !
    javax.swing.SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {

          // init must come first because loadPreviousStatus calls notifyConnect, which adds
          // buttons to jPanel1; if init throws, the exception is only printed and neither the
          // reload nor the worker start runs.
          RMUI.init();
          loadPreviousStatus();

          //Once RockMonUI is up, get started with the main thread.
          _worker.start();

        } catch (Exception error) {
          System.err.println(error.getMessage());
        }
      }
    });
  }

  public static boolean freeVersion() {
    return _freeVersion;
  }

  /**
   * Takes effect in the about text only on the next setCustomer call; the click listeners read it
   * on every click.
   */
  public static void freeVersion(boolean value) {
    _freeVersion = value;
  }

  /**
   * A null customer produces the demo mode heading; otherwise the free-version marker is added
   * when the flag is set, followed by the licensed line, and the Shift and Ctrl click hints are
   * appended only outside the free version.
   */
  public static void setCustomer(String customer) {

    _customerName = customer;

    // Prep About text...
    _about =
      "<b>RockMon v" + RMGlobal.VERMAJOR + "." + RMGlobal.VERMINOR + "</b>"
      + " (c) 2017-2023 Example Labs<br><br>";

    _about += "<b>";

    if (_customerName == null) {
      _about += "*DEMO MODE*<br><br>";
    } else {

      if (_freeVersion)
        _about += "*FREE VERSION*<br><br>";

      _about += "Licensed to: " + _customerName + "<br><br>";
    }

    _about += "</b>";

    _about += 
      "<i>Wait for units to report in, then...</i><br><br>" +
      "<b>Green:</b> OK<br>" +
      "<b>Red:</b> Problem<br>" +
      "<b>Orange:</b> Transferring data<br>" +
      "<b>Cyan:</b> Late to report in<br>" +
      "<b>Yellow:</b> Recent restart<br><br>" +
      "<b>Click</b> unit for info";

    if (!RMUI.freeVersion()) {
      _about +=
        "<br><b>Shift-Click</b> unit to view downloads" +
        "<br><b>Ctrl-Click</b> unit to edit RH config";
    }

  }

  /**
   * Shows a modal dialog with no parent, so the calling thread waits until the user dismisses it.
   */
  public static void error(String msg) {
    System.err.println(msg);
    JOptionPane.showMessageDialog(
      null, msg, "Error", JOptionPane.ERROR_MESSAGE);
  }

  public static void info(String msg) {
    System.out.println(msg);
  }

  public static void debug(String msg) {
    System.out.println(msg);
  }

  /**
   * Fed both by MessageHandler for UserMsg output and by the Worker with the station count.
   */
  public static void status(String msg) {
    statusBar.setText(msg);
  }

  /**
   * Clamps the request to 2..32 columns, for example 1 becomes 2 and 50 becomes 32.
   */
  private static void setCols(int cols) {

    // Prevent ridiculous dimentions
    if (cols > 32)
      cols = 32;
    if (cols < 2)
      cols = 2;

    if (_cols != cols) {
      _cols = cols;
      gridLayout.setColumns(cols);
    }
  }

  /**
   * Stores ss as the unit's current status and creates its button on first sight, labelled with
   * StationId while using RMId as action command and tooltip; every connect, new or repeated,
   * turns the button orange until notifyDisconnect recolors it.
   */
  public static void notifyConnect(ConfigFile ss) {

    String id = ss.getValue("RMId");
    String stationId = ss.getValue("StationId");

    // Manage the client status database...

    ConfigFile status = (ConfigFile)RMGlobal.StatusList.get(id);

    if (status != null){
      RMGlobal.StatusList.remove(id);
    }

    RMGlobal.StatusList.put(id, ss);

    // Manage the UI

    JButton button = (JButton) (RMGlobal.WidgetList.get(id));

    if (button == null) {

      button = new JButton(stationId);
      // Keeps Swing from rendering a station id that begins with "<html>" as markup.
      button.putClientProperty("html.disable", Boolean.TRUE);

      // Use the unit id for commands.
      button.setActionCommand(id);
      button.setToolTipText(id);
      button.setBorder(raisedBevel);
      RMGlobal.WidgetList.put(id, button);
      button.addActionListener(_buttonClickListener);
      final JButton added = button;
      // Units connect on their own threads: the panel takes the button on the event thread.
      javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() { jPanel1.add(added, null); }
      });
    }

    button.setBackground(_transferringColor);

    //Request a UI Revalidation asap.
    _revalidate = true;
  }

  public static void notifyDisconnect(ConfigFile ss) {

    String id = ss.getValue("RMId");

    JButton button = (JButton)(RMGlobal.WidgetList.get(id));

    // Set color based on reported status tags provided in healthinfo.

    String sohErrs = ss.getValue("SOHInfo", "Error");

    // Comparisons ignore case: "ok" gives green, "recent_restart" gives yellow, anything else red;
    // the button must already exist from notifyConnect.
    if (sohErrs.equalsIgnoreCase("OK"))
      button.setBackground(_okColor);
    else if (sohErrs.equalsIgnoreCase("RECENT_RESTART"))
      button.setBackground(_restartColor);
    else
      button.setBackground(_errorColor);

    //Request a UI Revalidation asap.
    _revalidate = true;
  }

  /**
   * Holds the StatusList lock while removing the status entry, asking its ConfigFile to delete
   * itself, removing and repainting the button and deleting rmon_<id>.cfg from METADIR; unknown
   * ids skip the null entries but the file delete is still attempted.
   */
  public static void deleteUnit(String id) {

    synchronized(RMGlobal.StatusList) {

      ConfigFile status = ((ConfigFile)(RMGlobal.StatusList.get(id)));
      RMGlobal.StatusList.remove(id);

      if (status != null)
        status.delete();

      JComponent button = (JComponent)(RMGlobal.WidgetList.get(id));
      RMGlobal.WidgetList.remove(id);

      if (button != null) {
        jPanel1.remove(button);
        _staticThis.repaint();
      }

      (new File(
        RMGlobal.METADIR + File.separator + "rmon_" + id + ".cfg")).delete();
    }

    //Request a UI Revalidation asap.
    _revalidate = true;
  }

  /**
   * Passes every status_ config file found in METADIR to PreviousStatsLoader.
   */
  private static void loadPreviousStatus() {
    RMUtil.forEachCfg("status_", RMGlobal.METADIR, new PreviousStatsLoader());
  }

  /**
   * Newlines in the message become <br>, the text is wrapped in html and shown four points larger
   * than the label's default font, modal over the main frame.
   */
  private static void okDialog(String styledMsg, String title) {

    StringBuffer sbuf = new StringBuffer("<html><br>");
    sbuf.append(styledMsg.replaceAll("\n", "<br>"));
    sbuf.append("<br></html>");

    JLabel l = new JLabel(sbuf.toString());

    l.setFont(new
      java.awt.Font(
        l.getFont().getName(),
        java.awt.Font.PLAIN,
        l.getFont().getSize() + 4));

    JOptionPane.showMessageDialog(
      _staticThis,
      l,
      title,
      JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Formats like okDialog; returns true only for Yes, so No or closing the dialog gives false.
   */
  private static boolean yesNoDialog(String styledMsg, String title) {

    StringBuffer sbuf = new StringBuffer("<html><br>");
    sbuf.append(styledMsg.replaceAll("\n", "<br>"));
    sbuf.append("<br></html>");

    JLabel l = new JLabel(sbuf.toString());

    l.setFont(new
      java.awt.Font(
        l.getFont().getName(),
        java.awt.Font.PLAIN,
        l.getFont().getSize() + 4));

    int selectedOption =
      JOptionPane.showConfirmDialog(
        _staticThis,
        l,
        title,
        JOptionPane.YES_NO_OPTION);

    return (selectedOption == JOptionPane.YES_OPTION);
  }

  /**
   * Sizes the editor to half the screen, resets the caret so the view opens at the top, and shows
   * a modal dialog centered on the screen.
   */
  private static void htmlScrollPane(String htmlBody, String title) {

    Dimension desktopSize = Toolkit.getDefaultToolkit().getScreenSize();

    JEditorPane html = new JEditorPane();
    html.setEditable(false);
    html.setContentType("text/html");
    html.setText(htmlBody);
    html.setCaretPosition(0);

    JScrollPane scp = new JScrollPane(html);
    scp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    html.setPreferredSize(
      new Dimension(desktopSize.width/2, desktopSize.height/2));

    JDialog dialog = new JDialog(RMUI._staticThis);

    dialog.add(scp);
    dialog.setTitle(title);
    dialog.setModal(true);
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
  }

  /**
   * Makes one read of at most maxLen-1 bytes; a read exception leaves count at 0 so the result is
   * "Resource empty.", and the bytes are decoded with the platform default charset.
   */
  private static String getHTMLResource(String rsrcName, int maxLen) {

    InputStream stream = RMUI.class.getResourceAsStream(rsrcName);

    if (stream == null)
      return "Resource not found.";

    byte buf[] = new byte[maxLen];

    int count = 0;

    try {
      count = stream.read(buf, 0, buf.length - 1);
    } catch (Exception e) {}

    if (count < 1)
      return "Resource empty.";

    return new String(buf, 0, count);
  }

  /**
   * Runs on the event thread after the constructor set _staticThis; enabling window events lets
   * processWindowEvent see the close.
   */
  private static void init() throws Exception {

    // Setup UI prior to selecting interfaces or use...
    _staticThis.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    _staticThis.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    contentPane = (JPanel) _staticThis.getContentPane();
    contentPane.setLayout(borderLayout1);
    _staticThis.setSize(new Dimension(500, 400));
    _staticThis.setTitle("Example Labs RockMon");
    jPanel1.setLayout(gridLayout);
    jPanel1.setBorder(loweredBevel);
    // With rows 0 and two columns the grid starts as two columns of growing height.
    setCols(2);
    gridLayout.setRows(0);
    statusBar.setBorder(new BevelBorder(BevelBorder.LOWERED));
    optionsButton.setText(" All ");
    optionsButton.setToolTipText("Options for all units.");
    aboutButton.setText(" ? ");
    aboutButton.setToolTipText("About Rockmon.");
    bottomPane.setLayout(new BorderLayout());
    bottomPane.add(statusBar, BorderLayout.CENTER);
    bottomPane.add(optionsButton, BorderLayout.WEST);
    bottomPane.add(aboutButton, BorderLayout.EAST);

    ImageIcon bannerIcon = null;

    // First, see if this is customized...
    String bannerPath = RMGlobal.METADIR + File.separator + "RockMonBanner.png";
    // A banner file in METADIR overrides the bundled one; the banner is added only if its height
    // is 1..400, so an image that fails to load or is taller than 400 pixels leaves the top empty.
    if (new File(bannerPath).isFile()) {
      bannerIcon = new ImageIcon(bannerPath);

    // If not use the default.
    } else {

      bannerIcon = new ImageIcon(RMUI.class.getResource("RockMonBanner.png"));
    }

    int bannerHeight = bannerIcon.getIconHeight();

    if (bannerHeight > 0 && bannerHeight <= 400) {
      bannerLabel.setHorizontalAlignment(SwingConstants.CENTER);
      bannerLabel.setIcon(bannerIcon);
      contentPane.add(bannerLabel, BorderLayout.NORTH);
    }

    contentPane.add(bottomPane, BorderLayout.SOUTH);
    contentPane.add(jScrollPane1, BorderLayout.CENTER);
    // jPanel1 becomes the scroll view, so many units scroll instead of shrinking the frame.
    jScrollPane1.getViewport().add(jPanel1, null);

    // Add action listeners
    aboutButton.addActionListener(new AboutClickListener());
    optionsButton.addActionListener(new OptionsClickListener());

    try {

      // Image for top of titlebar and taskbar
      _staticThis.setIconImage((new ImageIcon(RMUI.class.getResource("RockMonIcon.png"))).getImage());

    } catch (Exception e) { System.err.println("Unable to access icon."); }

    // Use same icon as a favicon for any web browsing by customer.
    getResourceFile(RMUI.class.getResourceAsStream("RockMonIcon.ico"), RMGlobal.METADIR + File.separator + "favicon.ico");

    _staticThis.setLocation(50, 50);
    _staticThis.validate();

    // Now display to operator and continue with RockMon operation...
    _staticThis.setVisible(true);

    // Setup message handlers
    UserMsg.setAllHandlers(new MessageHandler());

    // Setup error handlers
    UserMsg.setErrorHandler(new ErrorMessageHandler());
  }

  /**
   * When the configured jar is missing, shows the setup dialog, opens the file manager on the
   * jar's directory so it can be placed there, and returns false.
   */
  private static boolean rocktalkCheck() {

    boolean success = true;

    if (!(new File(RMGlobal.ROCKTALKJAR)).isFile()) {
      success = false;
      okDialog(_missingRockTalk, "RockTalk Needed");
      RMUtil.callFileMgr(RMGlobal.ROCKTALKDIR);
    }
    return success;
  }

  /**
   * Runs the external jar to read the unit's received config and write one for transmission; the
   * caller waits until that process exits, and any failure is only printed.
   */
  public static void callRockTalk(String stationId) {

    String[] cmd;

    // If RockTalk is not installed, take care of that!
    if (!rocktalkCheck())
      return;

    try {

      // set up the base args.
      String stationDir = RMGlobal.STATIONSDIR + File.separator +
                          stationId + File.separator;

      // For station S1 the input is STATIONSDIR/S1/Rx/config_S1.jar and the output
      // STATIONSDIR/S1/Tx/config_S1.jar, with the jar's own directory as working directory.
      cmd = new String[] {
        "java", "-jar", RMGlobal.ROCKTALKJAR,
        "-i", stationDir + "Rx" + File.separator +
          "config_" + stationId + ".jar",
        "-o", stationDir + "Tx" + File.separator +
          "config_" + stationId + ".jar" };

      // Spawn RockTalk and wait for it to finish.

      Process proc = Runtime.getRuntime().exec(
        cmd,
        null, new File(RMGlobal.ROCKTALKDIR));

      proc.waitFor();

    } catch (Exception e) {
      System.err.println(e.getMessage());
    }
  }

  /**
   * Allowed time is the interval plus 2 minutes plus 1% of the interval in whole minutes: a
   * 60-minute interval gives 62, a 300-minute one gives 305. A report received 70 minutes ago on a
   * 60-minute interval is 8 minutes late; a missing RptIntervalMins gives a 2-minute limit, and a
   * missing RxEpochSecs counts from epoch zero.
   */
  private static int calcLatenessMins(ConfigFile ss) {

    long currentEpochSecs = System.currentTimeMillis()/1000;

    int transmitIntervalMins = ss.getInt("RptIntervalMins", 0);

    // first allow 2 mins over expected transmit interval AND
    // grace time for 1% of interval.

    int limitMins = 2 + transmitIntervalMins/100;

    limitMins +=  transmitIntervalMins;

    // Elapsed seconds are divided by 60 with truncation before the limit is subtracted, so results
    // of zero or less mean on time.
    int latenessMins = (int)((currentEpochSecs -
      ss.getLong("RxEpochSecs", 0))/60) - limitMins;

    return latenessMins;
  }

  /**
   * Returns null at once for a null stream without touching the target; otherwise the old file is
   * deleted first, bytes are copied one at a time through buffered streams, and both streams are
   * closed before the path is returned.
   */
  public static String getResourceFile(
    InputStream istr, String nameInDeployDir) {

    // nameInDeployDir includes the path and file name to be created.
    // nameInDeployDir is returned on success, null on failure.

    // File nameInDeployDir version is read from resource istr.

    if (istr == null)
      return null;

    String deployedPathName = nameInDeployDir;

    (new File(deployedPathName)).delete();

    BufferedInputStream bis = new BufferedInputStream(istr);
    BufferedOutputStream bos = null;
    int byt = 0;

    try {

      bos = new BufferedOutputStream(
        new FileOutputStream(deployedPathName));

      // bis.read returns -1 at end of stream, which stops the loop without writing it.
      while (byt >= 0) {

        byt = bis.read();

        if (byt >= 0)
          bos.write(byt);
      }

      bos.close();
      bos = null;
      bis.close();
      bis = null;

    } catch (FileNotFoundException fnfx) {

      try {
        bis.close();
      } catch (IOException e) {}

      return null;

    } catch (IOException iox) {
      if (bos != null) try {
        bos.close();
      } catch (IOException e) {}
      if (bis != null) try {
        bis.close();
      } catch (IOException e) {}

      return null;
    }

    return deployedPathName;
  }

  /**
   * Sets _quit for the Worker, then exits the JVM, so no other shutdown code after this runs.
   */
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {

      _quit = true;
      System.exit(0);
    }
  }

  /**
   * Replaces & first so the entities added afterwards are not escaped again; for example a<b
   * becomes a&lt;b, and null becomes an empty string.
   */
  private static String escapeHtml(String text) {
    if (text == null)
      return "";
    return text.replace("&", "&amp;").replace("<", "&lt;")
      .replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Background loop that marks late units and triggers grid resizing; widget changes are handed to
   * the event thread through invokeLater.
   */
  private static class Worker extends Thread {

    public void run() {

      // Starting at 999 makes the first pass run the lateness scan at once, after which it runs
      // every tenth pass, roughly every ten seconds.
      int tick = 999;

      // The try sits inside the loop, so an exception only prints its message and the next pass
      // still runs.
      while (!_quit) try {

        // Run roughly once per second...
        // Sleep this thread
        Thread.sleep(1000);

        // Do these periodically
        if (++tick >= 10) {

          tick = 0;

          long currentEpochSecs = System.currentTimeMillis()/1000;

          Enumeration statuses = RMGlobal.StatusList.elements();

          while (statuses.hasMoreElements()) {

            ConfigFile ss = (ConfigFile)(statuses.nextElement());

            // Only do this if late.
            if (calcLatenessMins(ss) > 0) {

              String id = ss.getValue("RMId");
              final JButton button = (JButton) (RMGlobal.WidgetList.get(id));

              // Set to late color (on the event thread) and flag for revalidate.
              javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() { button.setBackground(_lateColor); }
              });
              _revalidate = true;
            }
          }
        }

        if (_revalidate) {

          // Cleared before the work is queued, so a request raised during this pass causes another
          // resize on the next one.
          _revalidate = false;

          final int stationCount = RMGlobal.StatusList.size();

          // The grid is kept roughly square. For example, 10 stations give sqrt 3.16, so 3
          // columns; 0 or 1 station is raised to 2 columns, and 2000 stations (44) are capped at
          // 32. The panel is laid out on the event thread.
          javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              setCols((int)Math.sqrt(stationCount));

              status("Stations reported: " + stationCount);

              jPanel1.validate();
            }
          });
        }

      } catch (Exception e) {
        System.err.println(e.getMessage());
      }
    }
  }

  /**
   * One listener serves every unit button; the action command carries the unit's RMId.
   */
  private static class ButtonClickListener implements ActionListener {

    /**
     * Copies each tag of ss into sohCfg when its name matches a SOH field ignoring case, otherwise
     * into mainCfg.
     */
    void extractSOHDetails(
      ConfigFile ss, ConfigFile mainCfg, ConfigFile sohCfg) {

      // State Of Health (SOH) tag names; these are listed in their own
      // section of the unit details.
      String sohFields[] = { "Temperature", "Humidity", "Battery", "Voltage", "TimeQuality", "Storage" };

      Enumeration fields = ss.getTags();

      while (fields.hasMoreElements()) {

        boolean foundField = false;

        String tag = (String)(fields.nextElement());
        String value = ss.getValue(tag, null);

        for (int fx = 0; fx < sohFields.length; fx++) {
          if (tag.equalsIgnoreCase(sohFields[fx])) {
            foundField = true;
            break;
          }
        }

        if (foundField)
          sohCfg.setValue(tag, value);
        else
          mainCfg.setValue(tag, value);
      }
    }

    /**
     * Shift is tested before Ctrl, so Shift+Ctrl opens the downloads directory; in the free
     * version both modified clicks do nothing, and only a plain click shows the detail dialog.
     */
    public void actionPerformed(ActionEvent ae) {

      String id = ae.getActionCommand();

      int modifiers = ae.getModifiers();

      // Shift: open the file manager on the unit's Rx (downloads) directory.
      if ((modifiers & ActionEvent.SHIFT_MASK) != 0) {

        if (!freeVersion())
          RMUtil.callFileMgr(
            RMGlobal.STATIONSDIR + File.separator + id +
            File.separator + "Rx");

        return;
      }

      // Ctrl: run RockTalk to edit the unit's config.
      if ((modifiers & ActionEvent.CTRL_MASK) != 0) {

        if (!freeVersion())
          callRockTalk(id);

        return;
      }

      ConfigFile ss = ((ConfigFile)(RMGlobal.StatusList.get(id)));
      ConfigFile mainCfg = new ConfigFile();
      ConfigFile sohCfg = new ConfigFile();

      extractSOHDetails(ss, mainCfg, sohCfg);

      StringBuffer unitDetails = new StringBuffer();

      // Main tags are joined one per line and escaped, the SOHInfo line is removed because it is
      // shown separately in bold, and "=" becomes ": ", so Battery=12.1 reads Battery: 12.1;
      // yesNoDialog later turns the newlines into <br>.
      unitDetails.append(
        escapeHtml(mainCfg.
        toSingleLine("\n")).
        replaceAll("SOHInfo=.*\n", "").
        replaceAll("=", ": "));

      if (sohCfg.size() > 0) {

        String sohDetails =
          escapeHtml(sohCfg.
          toSingleLine("\n")).
          replaceAll("=", ": ");

        unitDetails.append("<br><br>");
        unitDetails.append(sohDetails);
      }

      unitDetails.append("<br><br><b>SOHInfo: ");

      unitDetails.append(escapeHtml(ss.getValue("SOHInfo", "")));

      unitDetails.append("</b><br>");

      int latenessMins = calcLatenessMins(ss);

      // Lateness is shown only when positive, using the same rule the Worker applies.
      if (latenessMins > 0) {
        unitDetails.append(
          "<br><b>Late</b> reporting by " +
          latenessMins + " min.<br>");
      }

      unitDetails.append("<br>View <b>Options?</b>");

      // The dialog is titled with the unit id; Yes opens that unit's option panel.
      if (yesNoDialog(unitDetails.toString(), id))
        (new UnitOptionPanel(_staticThis, id)).setVisible(true);
    }
  }

  /**
   * Any Shift or Ctrl click is ignored; only a plain click opens the panel for all units.
   */
  private static class OptionsClickListener implements ActionListener {

    public void actionPerformed(ActionEvent ae) {

      int modifiers = ae.getModifiers();

      if ((modifiers & ActionEvent.SHIFT_MASK) != 0)
        return;

      if ((modifiers & ActionEvent.CTRL_MASK) != 0)
        return;

      (new AllUnitsOptionPanel(_staticThis)).setVisible(true);
    }
  }

  /**
   * Shift opens the application work directory, Ctrl does nothing, and a plain click shows the
   * about text built by setCustomer.
   */
  private static class AboutClickListener implements ActionListener {

    public void actionPerformed(ActionEvent ae) {

      int modifiers = ae.getModifiers();

      // Shift: open the file manager on the application work directory.
      if ((modifiers & ActionEvent.SHIFT_MASK) != 0) {
        RMUtil.callFileMgr(RMGlobal.APPWORKDIR);
        return;
      }

      // Ctrl
      if ((modifiers & ActionEvent.CTRL_MASK) != 0)
        return;

      okDialog(_about, "About RockMon");
    }
  }

  /**
   * Connecting and then disconnecting creates the button and colors it from the saved SOHInfo,
   * instead of leaving it in the transferring color.
   */
  private static class PreviousStatsLoader implements CfgFileOp {

    public void operate(ConfigFile cfgFile) {

      notifyConnect(cfgFile);

      // We know the previous connection is gone since the client status
      // is being retrieved and so mark it as disconnected.
      notifyDisconnect(cfgFile);
    }
  }

  private static class ErrorMessageHandler implements StringCallback {

    public void handle(String message){

      // Routes UserMsg errors to the console and a modal error dialog.
      RMUI.error(message);
    }
  }

  // Method used by UserMsg status output.
  private static class MessageHandler implements StringCallback { 

    /**
     * Routes UserMsg status output to the status bar.
     */
    public void handle(String message) {

      RMUI.status(message);
    }
  }

}//RMUI
