package kmi.rockmon;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Saves the dialog's selections when the user asks to close it.
 */
class PanelCloseListener extends WindowAdapter
{
    private final UnitOptionPanel panel;

    PanelCloseListener(UnitOptionPanel opu)
    {
	panel = opu;
    }
	
    public void windowClosing(WindowEvent e)
    {
	panel.dialogClosed();
    }
}
