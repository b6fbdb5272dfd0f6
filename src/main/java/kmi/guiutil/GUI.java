/*
 * Static helpers for Swing code. They find the Frame around a component, center a window over its
 * parent or the screen, and show modal JOptionPane dialogs for yes/no, text entry, choice and
 * messages. Each dialog blocks the caller until the user closes it, and the one-argument info and
 * error pass a null parent to JOptionPane.
 */
package kmi.guiutil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Small dialogs and window helpers, through JOptionPane.
 */
public class GUI {

    /** The Frame that holds c, or null. */
    public static Frame getParentFrame(Component c) {
        // A Frame is its own parent frame, and a null component gives null.
        if (c == null || c instanceof Frame)
            return (Frame) c;
        // getAncestorOfClass walks up the parent chain and gives null when no Frame encloses c.
        return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, c);
    }

    /** Centers c over parent, or on the screen when parent is null. */
    public static void centerComponent(Component c, Component parent) {
        Dimension size = c.getSize();
        Point p;
        Dimension area;
        // The parent must be showing, because getLocationOnScreen throws
        // IllegalComponentStateException otherwise, so a hidden parent falls back to the screen.
        if (parent != null && parent.isShowing()) {
            p = parent.getLocationOnScreen();
            area = parent.getSize();
        } else {
            p = new Point(0, 0);
            area = c.getToolkit().getScreenSize();
        }
        // Math.max keeps c from starting left of or above the area when c is bigger than the area;
        // a 500-wide window over a 400-wide parent at x 100 goes to x 100, not 50.
        c.setLocation(p.x + Math.max(0, (area.width - size.width) / 2),
                      p.y + Math.max(0, (area.height - size.height) / 2));
    }

    public static boolean getYesNo(Component parent, String msg, String title) {
        // Closing the dialog without choosing returns CLOSED_OPTION, which counts as no.
        return JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_OPTION)
            == JOptionPane.YES_OPTION;
    }

    /** The text entered, or null when cancelled. */
    public static String getString(Component parent, String msg, String title) {
        return JOptionPane.showInputDialog(parent, msg, title, JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * One of choices, or free text when choices is null; null when cancelled.
     */
    public static String getChoice(Component parent, String msg, String title,
                                   Object[] choices, Object initial) {
        Object o = JOptionPane.showInputDialog(parent, msg, title,
                                               JOptionPane.QUESTION_MESSAGE, null,
                                               choices, initial);
        return (o == null ? null : o.toString());
    }

    public static void info(String msg) {
        info(null, msg);
    }

    public static void info(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, "Information",
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    public static void warning(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    public static void error(String msg) {
        error(null, msg);
    }

    public static void error(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
