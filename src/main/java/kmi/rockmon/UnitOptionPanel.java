/*
 * Shows a modal options dialog for one unit, with scheduled-action radios and a data-download box
 * on the left, and buttons on the right for the unit's download folder, config editor, update
 * folder and deletion. The constructor builds the layout, then setRadios loads the saved choices
 * from the unit's rmon_<id>.cfg file in RMGlobal.METADIR. When the user closes the window,
 * PanelCloseListener calls dialogClosed, which reads the same file again and writes the four
 * current choices back. In the free version every control except Delete Unit is disabled.
 */
package kmi.rockmon;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import kmi.tools.ConfigFile;

public class UnitOptionPanel extends JDialog
{
    private JPanel _leftPanel = new JPanel();
    private JPanel _rightPanel = new JPanel();

    /**
     * The group keeps at most one scheduled action selected, and None stands for no action.
     */
    private ButtonGroup _actionButtonGroup = new ButtonGroup();
    private JLabel _scheduleLabel = new JLabel("Schedule Action:");
    private JRadioButton _snsCalButton = new JRadioButton("Sensor Cal");
    private JRadioButton _kbTriButton = new JRadioButton("Noise Record");
    private JRadioButton _rebootButton = new JRadioButton("Reboot");
    private JRadioButton _noActionButton = new JRadioButton("None");
    private JCheckBox    _dataDLEnable = new JCheckBox("Data Download",false);
    
    private JButton _viewDLButton = new JButton("View Downloads");
    private JButton _editRHConfButton = new JButton("Edit RH Config");
    private JButton _ddUpdateButton = new JButton("Drag+Drop Updates");
    private JButton _delUnitButton = new JButton("Delete Unit");
    private RMUI _parent;
    
    /**
     * Unit id, used to build the config file name, the Rx and Tx folder paths and the window
     * title.
     */
    private String _rmId;
    
/**
   Constructor
   @param parent parent window
   @param rmId id of the unit
 */
    public UnitOptionPanel(RMUI parent, 
                           String rmId
                          )
    {
	super(parent);
	_parent = parent;
		
	_rmId = rmId;
	init();
    }

    private void init()
    {
	_viewDLButton.setToolTipText("Open an explorer dialog where downloads are stored.");
	_editRHConfButton.setToolTipText("Edit the Rockhound config.");
	_ddUpdateButton.setToolTipText("Open an explorer dialog where you can place updates for this unit.");
	_delUnitButton.setToolTipText("Delete this unit. (It will return if future contact occurs.)");

	_viewDLButton.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    _viewDLButtonActionPerformed(e);
                }
            });
       
	_editRHConfButton.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    _editRHConfButtonActionPerformed(e);
                }
            });
	
	_ddUpdateButton.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    _ddUpdateButtonActionPerformed(e);
                }
            });
       
	_delUnitButton.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    _delUnitButtonActionPerformed(e);
                }
            });
	
	_actionButtonGroup.add(_snsCalButton);
	_actionButtonGroup.add(_kbTriButton);
	_actionButtonGroup.add(_rebootButton);
	_actionButtonGroup.add(_noActionButton);
	
	_leftPanel.setLayout(new BoxLayout(_leftPanel,BoxLayout.Y_AXIS));
	// Zero rows with one column lets the grid add a row for each button, with every button the
	// same size.
	_rightPanel.setLayout(new GridLayout(0,1));
	this.setLayout(new BorderLayout());
	this.getRootPane().setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	
	// this pushes apart the left and right columns
	getContentPane().add(_leftPanel,BorderLayout.BEFORE_LINE_BEGINS);
	getContentPane().add(_rightPanel,BorderLayout.AFTER_LINE_ENDS);
	// The empty 100x100 label fills the center, which keeps the two columns apart at the left and
	// right edges.
	JLabel spacer = new JLabel();
	spacer.setPreferredSize(new Dimension(100,100));
	getContentPane().add(spacer,BorderLayout.CENTER);

	_leftPanel.add(_scheduleLabel);
	_leftPanel.add(_noActionButton);
	_leftPanel.add(_snsCalButton);
	_leftPanel.add(_kbTriButton);
	_leftPanel.add(_rebootButton);
	_leftPanel.add(new JLabel(" "));
	_leftPanel.add(_dataDLEnable);
	
	_rightPanel.add(_viewDLButton);
	_rightPanel.add(_editRHConfButton);
	_rightPanel.add(_ddUpdateButton);
	_rightPanel.add(_delUnitButton);

	// In the free version only Delete Unit stays enabled, and the data-download box stays unticked
	// because setRadios skips it.
	if (RMUI.freeVersion()){
	    _noActionButton.setEnabled(false);
	    _snsCalButton.setEnabled(false);
	    _kbTriButton.setEnabled(false);
	    _rebootButton.setEnabled(false);
			
	    _dataDLEnable.setEnabled(false);
	    _viewDLButton.setEnabled(false);
	    _editRHConfButton.setEnabled(false);
	    _ddUpdateButton.setEnabled(false);
	}

	// Closing through the window frame runs dialogClosed, which saves the choices.
	this.addWindowListener(new PanelCloseListener(this));
	this.setTitle(_rmId + " Options");
	// While the dialog is shown, a modal dialog blocks input to the parent window.
	this.setModal(true);
	// pack sizes the dialog before it is centred on the parent, because centring uses the packed
	// size.
	this.pack();
	this.setLocationRelativeTo(_parent);

	setRadios(); // load the stored selections from the unit's config

	setResizable(false);
    }
	
    /**
     * Reads the file again first, so keys other than these four that are already in it are kept
     * when setValue rewrites it. Each setValue writes the whole file, so the file is written four
     * times, with the values stored as the strings true or false. A read error is only printed,
     * and saving goes on.
     */
    final void dialogClosed()
    {
	ConfigFile rmConfig = new ConfigFile(RMGlobal.METADIR
				   + File.separator + "rmon_" + _rmId + ".cfg");
	if (rmConfig.exists()) {
	    try {
		rmConfig.read();
	    } catch (java.lang.Exception e) {
		System.err.println(e.getMessage());
	    }
	}
	
	rmConfig.setValue(RMGlobal.REBOOTTAG,""+_rebootButton.isSelected());
	rmConfig.setValue(RMGlobal.SNSCALTAG,""+_snsCalButton.isSelected());
	rmConfig.setValue(RMGlobal.KBTRITAG,""+_kbTriButton.isSelected());
	rmConfig.setValue(RMGlobal.DATADLTAG,""+_dataDLEnable.isSelected());
    }

    private void setRadios()
    {
	// Clearing the group first means exactly one radio ends up selected by the branches below.
	_actionButtonGroup.clearSelection();

	// grab an rm config
	ConfigFile rmConfig = new ConfigFile(RMGlobal.METADIR
				+ File.separator + "rmon_" + _rmId + ".cfg");
	if (rmConfig.exists()) {
	    try {
		rmConfig.read();
	    } catch (java.lang.Exception e) {
		System.err.println(e.getMessage());
	    }
	}
	
	// tally what radio is true
	if (!RMUI.freeVersion()){
	    // A missing data-download key defaults to true, so a new unit starts with downloads
	    // ticked. A stored false leaves the box unticked, as it was built.
	    if (rmConfig.getBoolean(RMGlobal.DATADLTAG,true))
		_dataDLEnable.setSelected(true);
	    
	    // Only one action can be shown, chosen by priority: Reboot, then Sensor Cal, then Noise
	    // Record. For example, a file with both reboot and sensor-cal set to true selects Reboot.
	    if (rmConfig.getBoolean(RMGlobal.REBOOTTAG,false)){
		_rebootButton.setSelected(true);
	    } else if (rmConfig.getBoolean(RMGlobal.SNSCALTAG,false)){
		_snsCalButton.setSelected(true);
	    } else if (rmConfig.getBoolean(RMGlobal.KBTRITAG,false)){
		_kbTriButton.setSelected(true);
	    } else {
		_noActionButton.setSelected(true);
	    }
	} else {
	    _noActionButton.setSelected(true);
	}
    }
    
    private void _viewDLButtonActionPerformed(ActionEvent e)
    {
	// The download folder is STATIONSDIR/<id>/Rx, and updates go in the matching Tx folder.
	RMUtil.callFileMgr(RMGlobal.STATIONSDIR + File.separator 
			   + _rmId + File.separator + "Rx");
    }

    private void _editRHConfButtonActionPerformed(ActionEvent e)
    {
	RMUI.callRockTalk(_rmId);
    }

    private void _ddUpdateButtonActionPerformed(ActionEvent e)
    {
	RMUtil.callFileMgr(RMGlobal.STATIONSDIR + File.separator 
			   + _rmId + File.separator + "Tx");
    }

    private void _delUnitButtonActionPerformed(ActionEvent e)
    {
	// Hiding the dialog with setVisible does not raise windowClosing, so dialogClosed does not run
	// and the choices are not saved after a delete.
	RMUI.deleteUnit(_rmId);
	setVisible(false);
    }
}
