/*
 * A demo entry point that connects a SimpleSocket to host and port and hands it to one of two
 * terminal screens. In econfig mode the main thread polls isRunning every half second until the
 * frame stops. In kmi mode it builds a frame whose status bar shows the panel's callback messages
 * and whose close box and File > Exit both end the session. It then starts the session and calls
 * System.exit(0) once beginSession returns.
 */
package kmi.terminal;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.StringCallback;

/**
 * Example that opens a terminal screen on a SimpleSocket to a TCP peer.
 * "econfig" opens EConfigTerminalFrame; "kmi" opens KMITermPanel in a frame with a status bar
 * and File > Exit. Settings come from cfgFile (default kmiterm.cfg in the current folder).
 * Usage: TerminalExample econfig|kmi host port [cfgFile]
 */
public class TerminalExample {
  public static void main(String[] args) {
    if (args.length < 3) {
      System.err.println("Usage: TerminalExample econfig|kmi host port [cfgFile]");
      System.exit(1);
    }
    // Integer.parseInt throws NumberFormatException for a non-numeric port, ending the program
    // before any window opens.
    SimpleSocket dataCon = new SimpleSocket(args[1], Integer.parseInt(args[2]));
    String cfgFile = (args.length > 3) ? args[3] : null;
    // Any first argument other than econfig takes the kmi branch.
    if (args[0].equals("econfig")) {
      EConfigTerminalFrame frame = new EConfigTerminalFrame(null, cfgFile);
      frame.beginSession(dataCon);
      while (frame.isRunning()) {
        Misc.sleep(500);
      }
    }
    else {
      final JFrame frame = new JFrame("KMITerm");
      final JLabel statusBar = new JLabel(" ");
      final KMITermPanel termPanel = new KMITermPanel(new StringCallback() {
        public void handle(String msg) {
          statusBar.setText(msg);
        }
      }, cfgFile);
      final ActionListener exit = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          frame.setVisible(false);
          termPanel.endSession();
          frame.dispose();
        }
      };
      JMenuBar menuBar = new JMenuBar();
      JMenu menuFile = new JMenu("File");
      JMenuItem menuFileExit = new JMenuItem("Exit");
      menuFileExit.addActionListener(exit);
      menuFile.add(menuFileExit);
      menuBar.add(menuFile);
      frame.setJMenuBar(menuBar);
      // DO_NOTHING_ON_CLOSE sends the close box through the same exit listener, so closing the
      // window ends the session before the frame is disposed.
      frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      frame.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          exit.actionPerformed(null);
        }
      });
      frame.getContentPane().add(termPanel, BorderLayout.CENTER);
      frame.getContentPane().add(statusBar, BorderLayout.SOUTH);
      frame.setSize(640, 480);
      frame.setVisible(true);
      termPanel.beginSession(dataCon, true);
    }
    System.exit(0);
  }
}
