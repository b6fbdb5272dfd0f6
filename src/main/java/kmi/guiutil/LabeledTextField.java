/*
 * A JPanel showing a JLabel followed by a JTextField in JPanel's default FlowLayout; the optional
 * listener receives the field's action events, fired when Enter is pressed in it.
 */
package kmi.guiutil;

import java.awt.event.ActionListener;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text field with a label before it.
 */
public class LabeledTextField extends JPanel {

    public LabeledTextField(String label, String text, boolean editable,
                            ActionListener listener) {
        JTextField field = new JTextField(text);
        field.setEditable(editable);
        if (listener != null)
            field.addActionListener(listener);
        add(new JLabel(label));
        add(field);
    }
}
