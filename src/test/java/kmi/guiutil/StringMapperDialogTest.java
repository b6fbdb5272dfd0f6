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

/** GU1: StringMapperDialog driven through its buttons. */
public class StringMapperDialogTest {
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

    static Dialog dialog(String title) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof Dialog && (title == null
                        ? find(w, JOptionPane.class, null) != null : title.equals(((Dialog) w).getTitle())))
                    return (Dialog) w;
        throw new AssertionError("no dialog " + title);
    }

    static void click(Container c, String text) {
        final AbstractButton b = (AbstractButton) find(c, AbstractButton.class, text);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    static String model(JList list) throws Exception {
        Thread.sleep(300);
        return Arrays.toString(((DefaultListModel) list.getModel()).toArray());
    }

    static Thread open(final StringMapperDialog[] dlg, final Parameters params, final boolean allowUnassigned) {
        params.setValue("ch1", "HN 2");
        Thread t = new Thread() {
            public void run() {
                dlg[0] = new StringMapperDialog(null, "Map", params, new String[] {"ch1", "ch2", "ch3"},
                        new String[] {"Ch 1", "Ch 2", "Ch 3"}, new String[] {"HN 1", "HN 2", "HN 3", "HN 4", "OFF"},
                        null, "OFF", allowUnassigned, true, false);
            }
        };
        t.start();
        return t;
    }

    /** OK is refused while a row is unassigned, unless that is allowed; Cancel changes nothing. */
    @Test
    public void unassignedRefusedThenCancel() throws Exception {
        Parameters params = new Parameters();
        StringMapperDialog[] dlg = new StringMapperDialog[1];
        Thread t = open(dlg, params, false);
        Dialog d = dialog("Map");
        click(d, "OK");
        click(dialog(null), "OK");
        click(d, "Cancel");
        t.join(5000);
        assertTrue(dlg[0].isCanceled());
        assertEquals("HN 2", params.getValue("ch1"));
        assertEquals(1, params.size());
    }

    /** Auto maps the matching choices in order; Un-Assign puts the row's choice back in sorted place; OK writes back. */
    @Test
    public void autoUnassignOk() throws Exception {
        Parameters params = new Parameters();
        StringMapperDialog[] dlg = new StringMapperDialog[1];
        Thread t = open(dlg, params, true);
        Dialog d = dialog("Map");
        JList rows = (JList) find(d, JList.class, null);
        assertEquals("[Ch 1=HN 2, Ch 2=, Ch 3=]", model(rows));
        click(d, "Auto");
        Dialog q = dialog("Auto-Set");
        ((JTextField) find(q, JTextField.class, null)).setText("HN");
        click(q, "OK");
        assertEquals("[Ch 1=HN 1, Ch 2=HN 2, Ch 3=HN 3]", model(rows));
        rows.setSelectedIndex(1);
        click(d, "Un-Assign");
        assertEquals("[Ch 1=HN 1, Ch 2=, Ch 3=HN 3]", model(rows));
        for (Component k : rows.getParent().getParent().getParent().getComponents())
            if (k instanceof JScrollPane && ((JScrollPane) k).getViewport().getView() != rows)
                assertEquals("[HN 2, HN 4, OFF]", model((JList) ((JScrollPane) k).getViewport().getView()));
        click(d, "OK");
        t.join(5000);
        assertFalse(dlg[0].isCanceled());
        assertEquals("HN 1", params.getValue("ch1"));
        assertNull(params.getValue("ch2"));
        assertEquals("HN 3", params.getValue("ch3"));
    }
}
