/*
 * Modal dialog that applies one action to all monitored units at once: queue a sensor-cal or
 * noise-record test, cancel it, place, propagate or cancel updates, and enable or disable data
 * download. Each button's anonymous listener forwards to a private handler. Paired handlers
 * disable their own button and enable their counterpart. Most handlers then raise
 * RMServerConnection.DisableAll around an RMUtil bulk call and lower it afterwards. Test requests
 * are written by passing one of the nested CfgFileOp editors to RMUtil.forEachCfg for "rmon_"
 * files in the meta directory. In the free version every button starts disabled.
 */
package kmi.rockmon;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import kmi.tools.ConfigFile;

/**
 * Options for All Units
 */
public class AllUnitsOptionPanel extends JDialog
{

  /**
   * Owner window, used for the free-version check and for centering the dialog.
   */
  private RMUI _parent;

  private JPanel _centerPanel = new JPanel();

  private JButton _snsCalAllButton = new JButton("Sensor Cal");
  private JButton _kbTriAllButton = new JButton("Noise Record");
  private JButton _noTestAllButton = new JButton("Cancel Pending Test");
  private JButton _ddUpdatesButton = new JButton("Drag+Drop Updates");
  private JButton _propagateUpdatesButton = new JButton("Propagate Updates");
  private JButton _cancelUpdatesButton = new JButton("Cancel Pending Updates");
  private JButton _enableDataDLButton = new JButton("Enable Data Download");
  private JButton _disableDataDLButton = new JButton("Disable Data Download");

  /**
   * Constructor
   */
  public AllUnitsOptionPanel(RMUI parent)
  {
    super(parent);
    _parent = parent;
    // Runs after _parent is assigned, because init calls _parent.freeVersion().
    init();
  }

  /**
   * Internal GUI init.
   */
  private void init()
  {
    _snsCalAllButton.setToolTipText("Queue a functional test to all units.");
    _kbTriAllButton.setToolTipText("Queue a noise record test to all units.");
    _noTestAllButton.setToolTipText("Cancel any pending test to all units.");
    _ddUpdatesButton.setToolTipText(
      "Open an explorer dialog where you can place updates by unit type.");
    _propagateUpdatesButton.setToolTipText(
      "Queue any updates you have placed to all units.");
    _cancelUpdatesButton.setToolTipText(
      "Cancel any pending updates to all units.");
    _enableDataDLButton.setToolTipText(
       "Enable data retrieval from all units.");
    _disableDataDLButton.setToolTipText(
       "Disable data retrieval from all units.");

    _snsCalAllButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        _snsCalAllButtonActionPerformed(evt);
      }
    });
    _kbTriAllButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        _kbTriAllButtonActionPerformed(evt);
      }
    });
    _noTestAllButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        _noTestAllButtonActionPerformed(evt);
      }
    });
    _ddUpdatesButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        _ddUpdatesButtonActionPerformed(evt);
      }
    });
    _propagateUpdatesButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        _propagateUpdatesButtonActionPerformed(evt);
      }
    });
    _cancelUpdatesButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        _cancelUpdatesButtonActionPerformed(evt);
      }
    });
    _enableDataDLButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        _enableDataDLButtonActionPerformed(evt);
      }
    });
    _disableDataDLButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        _disableDataDLButtonActionPerformed(evt);
      }
    });

    // Zero rows with one column lets the grid grow to any number of rows, so the buttons stack
    // vertically in the order they are added below.
    _centerPanel.setLayout(new GridLayout(0, 1));

    this.setLayout(new BorderLayout());
    this.getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 10,
      10));
    this.getContentPane().add(_centerPanel, BorderLayout.CENTER);

    _centerPanel.add(_snsCalAllButton);
    _centerPanel.add(_kbTriAllButton);
    _centerPanel.add(_noTestAllButton);
    _centerPanel.add(_ddUpdatesButton);
    _centerPanel.add(_propagateUpdatesButton);
    _centerPanel.add(_cancelUpdatesButton);
    _centerPanel.add(_enableDataDLButton);
    _centerPanel.add(_disableDataDLButton);

    // Nothing in this class re-enables these buttons, since the handlers only run on clicks of
    // enabled buttons.
    if(_parent.freeVersion())
    {
      _snsCalAllButton.setEnabled(false);
      _kbTriAllButton.setEnabled(false);
      _noTestAllButton.setEnabled(false);
      _ddUpdatesButton.setEnabled(false);
      _propagateUpdatesButton.setEnabled(false);
      _cancelUpdatesButton.setEnabled(false);
      _enableDataDLButton.setEnabled(false);
      _disableDataDLButton.setEnabled(false);
    }

    this.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent evt)
      {
        // dialogClosed is an empty hook, so closing the window adds no action beyond Swing's
        // default close handling.
        dialogClosed();
      }
    });

    this.setTitle("Options for ALL Units");
    this.setModal(true);
    // pack sizes the dialog to the stacked buttons before it is centered on the owner and made
    // non-resizable.
    this.pack();
    this.setLocationRelativeTo(_parent);
    this.setResizable(false);
  }

  /**
   * Our actions after closing dialog.
   */
  final void dialogClosed()
  {
  }

  /**
   * Config file editors.
   */
  private static class SNSCalSetter implements CfgFileOp
  {
    public void operate(ConfigFile cf) throws Exception
    {
      // Deferred write is turned on before the two setValue calls, and the file is saved by the
      // single explicit write at the end.
      cf.setDeferredWrite(true);
      // An existing file is read first so its other keys are kept. A missing file is not read, but
      // the two tags are still set and written.
      if(cf.exists())
        cf.read();
      cf.setValue(RMGlobal.KBTRITAG, "false");
      // Sensor cal is set true and noise record false, so the two test flags are never both
      // requested by these editors.
      cf.setValue(RMGlobal.SNSCALTAG, "true");
      cf.write();
    }
  }
  /**
   * Mirror of SNSCalSetter: noise record true, sensor cal false.
   */
  private static class KBTriSetter implements CfgFileOp
  {
    public void operate(ConfigFile cf) throws Exception
    {
      cf.setDeferredWrite(true);
      if(cf.exists())
        cf.read();
      cf.setValue(RMGlobal.KBTRITAG, "true");
      cf.setValue(RMGlobal.SNSCALTAG, "false");
      cf.write();
    }
  }
  /**
   * Clears both test flags, which cancels whichever test was pending.
   */
  private static class NoTestSetter implements CfgFileOp
  {
    public void operate(ConfigFile cf) throws Exception
    {
      cf.setDeferredWrite(true);
      if(cf.exists())
        cf.read();
      cf.setValue(RMGlobal.KBTRITAG, "false");
      cf.setValue(RMGlobal.SNSCALTAG, "false");
      cf.write();
    }
  }

  /**
   * Buttons.
   */
  private void _snsCalAllButtonActionPerformed(ActionEvent evt)
  {
    // Both test buttons are disabled and cancel is enabled, so a second test cannot be queued
    // until the pending one is cancelled. The noise-record handler follows the same pattern.
    _snsCalAllButton.setEnabled(false);
    _kbTriAllButton.setEnabled(false);
    _noTestAllButton.setEnabled(true);
    // DisableAll is true only for the length of the bulk config rewrite and is set false right
    // after it.
    RMServerConnection.DisableAll = true;
    RMUtil.forEachCfg("rmon_", RMGlobal.METADIR, new SNSCalSetter());
    RMServerConnection.DisableAll = false;
  }
  private void _kbTriAllButtonActionPerformed(ActionEvent evt)
  {
    _kbTriAllButton.setEnabled(false);
    _snsCalAllButton.setEnabled(false);
    _noTestAllButton.setEnabled(true);
    RMServerConnection.DisableAll = true;
    RMUtil.forEachCfg("rmon_", RMGlobal.METADIR, new KBTriSetter());
    RMServerConnection.DisableAll = false;
  }
  private void _noTestAllButtonActionPerformed(ActionEvent evt)
  {
    // Cancelling reverses the test buttons' state: the cancel button is disabled and both test
    // buttons are enabled again.
    _noTestAllButton.setEnabled(false);
    _kbTriAllButton.setEnabled(true);
    _snsCalAllButton.setEnabled(true);
    RMServerConnection.DisableAll = true;
    RMUtil.forEachCfg("rmon_", RMGlobal.METADIR, new NoTestSetter());
    RMServerConnection.DisableAll = false;
  }
  private void _ddUpdatesButtonActionPerformed(ActionEvent evt)
  {
    // Only opens a file manager on the updates directory. It changes no button state and does not
    // touch DisableAll.
    RMUtil.callFileMgr(RMGlobal.UPDATESDIR);
  }
  private void _propagateUpdatesButtonActionPerformed(ActionEvent evt)
  {
    // Propagate and cancel-updates toggle each other, so only one of the two is enabled after
    // either is clicked.
    _propagateUpdatesButton.setEnabled(false);
    _cancelUpdatesButton.setEnabled(true);
    RMServerConnection.DisableAll = true;
    RMUtil.propagateUpdates();
    RMServerConnection.DisableAll = false;
  }
  private void _cancelUpdatesButtonActionPerformed(ActionEvent evt)
  {
    _cancelUpdatesButton.setEnabled(false);
    _propagateUpdatesButton.setEnabled(true);
    RMServerConnection.DisableAll = true;
    RMUtil.cancelAllUpdates();
    RMServerConnection.DisableAll = false;
  }
  private void _enableDataDLButtonActionPerformed(ActionEvent evt)
  {
    // Enable and disable toggle each other's enabled state. Unlike the test and update actions,
    // this call is not wrapped in DisableAll.
    _enableDataDLButton.setEnabled(false);
    _disableDataDLButton.setEnabled(true);
    // true enables download for all units; the disable handler passes false.
    RMUtil.enableAllDataDownload(true);
  }
  private void _disableDataDLButtonActionPerformed(ActionEvent evt)
  {
    _disableDataDLButton.setEnabled(false);
    _enableDataDLButton.setEnabled(true);
    RMUtil.enableAllDataDownload(false);
  }

} // end of class AllUnitsOptionPanel
