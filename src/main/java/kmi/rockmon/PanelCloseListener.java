/*
 * Swing window listener that saves a unit options dialog's choices by calling its dialogClosed
 * when the user closes the window.
 */
package kmi.rockmon;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PanelCloseListener extends WindowAdapter
{
    private final UnitOptionPanel panel;

    PanelCloseListener(UnitOptionPanel unitPanel)
    {
	panel = unitPanel;
    }
	
    public void windowClosing(WindowEvent e)
    {
	panel.dialogClosed();
    }
}
