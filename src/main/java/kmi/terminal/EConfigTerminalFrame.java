/*
 * Wraps the terminal panel in a window with a status bar and File and Help menus. The panel
 * reports status text through the inner StatusHandler, which writes it into the status bar label.
 * beginSession shows the window and starts the panel session without blocking. Both Exit and
 * closing the window go through fileExit_actionPerformed, which clears running, hides the window,
 * ends the panel session and disposes the frame.
 */
package kmi.terminal;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import kmi.tools.DataConnection;
import kmi.tools.StringCallback;

public class EConfigTerminalFrame extends JFrame {
  /**
   * Inner class, so handle can reach statusBar; the panel calls it from its reader thread as well
   * as from key handling.
   */
  class StatusHandler implements StringCallback {
    public void handle(String msg) {
      statusBar.setText(msg);
    }
  }
  private EConfigTermPanel _termPanel;
  private JMenuBar menuBar1 = new JMenuBar();
  private JMenu menuFile = new JMenu();
  private JMenuItem menuFileExit = new JMenuItem();
  private JMenu menuHelp = new JMenu();
  private JMenuItem menuHelpAbout = new JMenuItem();
  private JLabel statusBar = new JLabel();
  public boolean running = false;
  //Construct the frame
  public EConfigTerminalFrame() {
    this(null, null);
  }

  public EConfigTerminalFrame(String title, String cfgFile) {
    if (title == null) {
      title = "EConfigTerm";
    }
    if (cfgFile == null) {
      cfgFile = "kmiterm.cfg";
    }
    // The panel must exist before jbInit, which adds it to the content pane; constructing it reads
    // the config file.
    _termPanel = new EConfigTermPanel(new StatusHandler(), cfgFile);
    // Lets processWindowEvent receive window events even though no window listener is registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    setTitle(title);
  }

  //Component initialization
  private void jbInit() throws Exception {
    System.out.println("jbinit...");
    this.getContentPane().setLayout(new BorderLayout());
    this.setSize(new Dimension(640, 480));
    statusBar.setFont(new Font("Dialog", Font.PLAIN, 12));
    statusBar.setForeground(Color.blue);
    statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
    statusBar.setRequestFocusEnabled(false);
    statusBar.setText(" ");
    menuFile.setText("File");
    menuFileExit.setText("Exit");
    menuFileExit.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fileExit_actionPerformed(e);
      }
    });
    menuHelp.setText("Help");
    menuHelpAbout.setText("About");
    menuHelpAbout.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        helpAbout_actionPerformed(e);
      }
    });
    menuFile.add(menuFileExit);
    menuHelp.add(menuHelpAbout);
    menuBar1.add(menuFile);
    menuBar1.add(menuHelp);
    this.setJMenuBar(menuBar1);
    this.getContentPane().add(statusBar, BorderLayout.SOUTH);
    this.getContentPane().add(_termPanel, BorderLayout.CENTER);
  }

  public void beginSession(DataConnection dataCon) {
    running = true;
    System.out.println("Begin Session...");
    setVisible(true);
    // Passing true makes the panel return at once; its reader thread connects if needed and then
    // posts "Connected".
    _termPanel.beginSession(dataCon, true);
  }

  public boolean isRunning() {
    return running;
  }

  //File | Exit action performed
  public void fileExit_actionPerformed(ActionEvent e) {
    running = false;
    setVisible(false);
    // endSession waits about a second after interrupting the reader, so this call blocks the event
    // thread that briefly.
    _termPanel.endSession();
    this.dispose();
  }

  //Help | About action performed
  public void helpAbout_actionPerformed(ActionEvent e) {
    JOptionPane.showMessageDialog(this, "EConfigTerm, Copyright 2015", "EConfigTerm", JOptionPane.INFORMATION_MESSAGE);
  }

  //Overridden so we can end the session when the window is closed
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      // The argument is unused by the exit handler, so null is passed.
      fileExit_actionPerformed(null);
    }
  }

}
