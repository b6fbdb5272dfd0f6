/*
 * Drives a live StringMapperDialog from the test thread. The dialog is built on its own thread,
 * and each test joins that thread before reading the result. Helpers find components by class and
 * button text, poll for a showing dialog, click buttons on the event thread and read list models
 * after a pause. The tests check what ends up in the shared Parameters after OK or Cancel.
 */
package kmi.guiutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import kmi.tools.Parameters;

import org.junit.Test;

/** StringMapperDialog driven through its buttons. */
public class StringMapperDialogTest {
    /**
     * This is a depth-first search that returns the first match in component order, or null. text
     * is compared through an AbstractButton cast, so a non-null text suits only button classes. A
     * null text matches any component of the class.
     */
    static Component find(Container c, Class<?> cls, String text) {
        for (Component k : c.getComponents()) {
            if (cls.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
                return k;
            Component f = (k instanceof Container) ? find((Container) k, cls, text) : null;
            if (f != null)
                return f;
        }
        return null;
    }

    /**
     * Polls up to 100 times, 100 ms apart. A null title accepts any showing dialog that contains a
     * JOptionPane, such as a message box. Otherwise the dialog's title must match exactly.
     */
    static Dialog dialog(String title) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof Dialog && (title == null
                        ? find(w, JOptionPane.class, null) != null : title.equals(((Dialog) w).getTitle())))
                    return (Dialog) w;
        throw new AssertionError("no dialog " + title);
    }

    static void click(Container c, String text) {
        // The click is queued on the event thread and this method returns at once. That is why
        // callers pause or poll before checking the effect.
        final AbstractButton b = (AbstractButton) find(c, AbstractButton.class, text);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    static String model(JList list) throws Exception {
        // The pause lets queued clicks and the list updates they cause finish before the model is
        // read.
        Thread.sleep(300);
        return Arrays.toString(((DefaultListModel) list.getModel()).toArray());
    }

    /** Un-assigns the given row; gives the rows, then the choice list beside them. */
    static String unassign(Dialog d, JList rows, int row) throws Exception {
        rows.setSelectedIndex(row);
        click(d, "Un-Assign");
        // The list sits in a viewport inside a scroll pane inside a panel, so three steps up reach
        // the panel. The other scroll pane there holds the choice list.
        for (Component k : rows.getParent().getParent().getParent().getComponents())
            if (k instanceof JScrollPane && ((JScrollPane) k).getViewport().getView() != rows)
                return model(rows) + " " + model((JList) ((JScrollPane) k).getViewport().getView());
        return null;
    }

    /**
     * The dialog reads and writes this same object, and open maps ch1 to HN 2 before each test.
     */
    private final Parameters _params = new Parameters();
    private StringMapperDialog _dlg;
    private Thread _thread;

    /** Opens the dialog on three channels, the first mapped, and the choices (five if none given); returns it once showing. */
    private Dialog open(final boolean allowUnassigned, final String... choices) throws Exception {
        _params.setValue("ch1", "HN 2");
        // Each test joins this thread after OK or Cancel before reading _dlg, so the constructor's
        // return marks the dialog as closed.
        _thread = new Thread() {
            public void run() {
                _dlg = new StringMapperDialog(null, "Map", _params, new String[] {"ch1", "ch2", "ch3"},
                        new String[] {"Ch 1", "Ch 2", "Ch 3"},
                        choices.length > 0 ? choices : new String[] {"HN 1", "HN 2", "HN 3", "HN 4", "OFF"},
                        null, "OFF", allowUnassigned, true, false);
            }
        };
        _thread.start();
        // Waits until the dialog titled Map is showing.
        return dialog("Map");
    }

    /** OK is refused while a row is unassigned, unless that is allowed; Cancel changes nothing. */
    @Test
    public void unassignedRefusedThenCancel() throws Exception {
        Dialog d = open(false);
        // OK with Ch 2 and Ch 3 unassigned brings up a message box. Its own OK is clicked, and
        // then Cancel closes the dialog.
        click(d, "OK");
        click(dialog(null), "OK");
        click(d, "Cancel");
        _thread.join(5000);
        assertTrue(_dlg.isCanceled());
        // Cancel leaves ch1 as it was and adds no keys.
        assertEquals("HN 2", _params.getValue("ch1"));
        assertEquals(1, _params.size());
    }

    /** Auto maps the matching choices in order; Un-Assign puts the row's choice back in sorted place; OK writes back. */
    @Test
    public void autoUnassignOk() throws Exception {
        Dialog d = open(true);
        JList rows = (JList) find(d, JList.class, null);
        // Each row reads label=value, and an empty value means unassigned.
        assertEquals("[Ch 1=HN 2, Ch 2=, Ch 3=]", model(rows));
        click(d, "Auto");
        Dialog q = dialog("Auto-Set");
        ((JTextField) find(q, JTextField.class, null)).setText("HN");
        click(q, "OK");
        assertEquals("[Ch 1=HN 1, Ch 2=HN 2, Ch 3=HN 3]", model(rows));
        // Un-assigning Ch 2 frees HN 2. It returns to the choice list ahead of HN 4 and OFF, which
        // were never taken.
        assertEquals("[Ch 1=HN 1, Ch 2=, Ch 3=HN 3] [HN 2, HN 4, OFF]", unassign(d, rows, 1));
        click(d, "OK");
        _thread.join(5000);
        assertFalse(_dlg.isCanceled());
        assertEquals("HN 1", _params.getValue("ch1"));
        // After OK, an unassigned row leaves its key with no value.
        assertNull(_params.getValue("ch2"));
        assertEquals("HN 3", _params.getValue("ch3"));
    }

    /** With re-sorting, a choice whose first word is one character still takes an un-assigned value beside it. */
    @Test
    public void unassignBesideOneCharacterWord() throws Exception {
        Dialog d = open(true, "H 1", "OFF");
        JList rows = (JList) find(d, JList.class, null);
        // Freeing HN 2 from Ch 1 puts it after H 1 and before OFF.
        assertEquals("[Ch 1=, Ch 2=, Ch 3=] [H 1, HN 2, OFF]", unassign(d, rows, 0));
        click(d, "Cancel");
        _thread.join(5000);
    }
}
