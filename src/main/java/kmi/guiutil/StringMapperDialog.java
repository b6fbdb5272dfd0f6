/*
 * A modal Swing dialog that lets the user map each tag of a Parameters object to one string from a
 * fixed list of choices. The constructor turns current values into "label=value" rows, builds the
 * layout and shows the dialog, blocking until OK or Cancel hides it; the caller then reads
 * isCanceled. Clicking a row enables the choice list, and releasing on a choice writes it into
 * that row, while Un-Assign and Auto clear rows or fill many at once. Unless multiassign is set,
 * assigning a choice removes it from the list and clearing a row returns its value through sortIn.
 * OK writes each row's value to the tag at the same index.
 */
package kmi.guiutil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import kmi.tools.Misc;
import kmi.tools.Parameters;


public class StringMapperDialog extends JDialog {

    private boolean _allowUnassignedParams = false;
    private boolean _isCanceled = true; /* treat an X as aborting */
    private boolean _resortChoices = false; /* sort when they replace? */
    private boolean _multiassign = false; /* allow multiple assignments
                                             of the same choice */

    private DefaultListModel _choiceListModel = new DefaultListModel();
    /**
     * One row per tag, in tag order, as "label=" or "label=value"; a row's index is its index into
     * _tags and _labels, which OK relies on when writing back.
     */
    private DefaultListModel _tagListModel = new DefaultListModel();

    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private JButton autoButton = new JButton();
    private JButton cancelButton = new JButton();
    private JButton okButton = new JButton();
    private JButton unassignButton = new JButton();
    private JLabel choicesLabel = new JLabel();
    private JLabel paramLabel = new JLabel();
    private JList choiceList = new JList();
    private JList paramList = new JList();
    private JPanel panel1 = new JPanel();
    private JScrollPane choiceScrollPane = new JScrollPane();
    private JScrollPane paramScrollPane = new JScrollPane();

    private Parameters _params = null;
    /**
     * The full list in its given order; unAssignAll rebuilds the choice list from it and Auto
     * checks its match text against it.
     */
    private String[] _choices = null;
    private String[] _labels = null;
    private String[] _tags = null;
    /**
     * Appended to the Auto-Set match text before any matching.
     */
    private String _postfix = null;
    /**
     * Names the choice, compared ignoring case, that Auto gives to rows after the last matched
     * row.
     */
    private String _cleared = null;

    public StringMapperDialog(Component parent, String title,
                              Parameters params,
                              String[] tags, String[] labels, String[] choices,
                              String postfix,
                              String cleared,
                              boolean allowUnassigned, boolean resortChoices,
                              boolean multiassign) {
        // Modal, so setVisible(true) below blocks, and the constructor returns only after OK,
        // Cancel or closing the window hides the dialog.
        super(GUI.getParentFrame(parent), true);
        _tags = tags;
        _labels = labels;
        _params = params;
        _choices = choices;
        _allowUnassignedParams = allowUnassigned;
        _resortChoices = resortChoices;
        _postfix = postfix;
        _cleared = cleared;
	_multiassign = multiassign;
        for (int i = 0; i < _choices.length; i++)
            _choiceListModel.addElement(_choices[i]);

        // _labels needs at least as many entries as _tags. A tag that already holds a value shows
        // it in its row and, without multiassign, removes the first equal choice so it is not
        // offered twice; a value not among the choices is still shown.
        for (int i = 0; i < _tags.length; i++) {
            String s = _params.getValue(_tags[i]);
            String row = _labels[i] + "=";
            if (s != null) {
		if (!_multiassign && _choiceListModel.contains(s))
		    _choiceListModel.removeElement(s);
                row = row + s; // use value to assign choice.
            }
            _tagListModel.addElement(row);
        }
        this.setTitle(title);
        paramList.setModel(_tagListModel);
        choiceList.setModel(_choiceListModel);

        // If building or showing fails, the trace is printed and the constructor returns with
        // _isCanceled still true.
        try {
            jbInit();
            pack();
            GUI.centerComponent(this, GUI.getParentFrame(parent));
            setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Component initialization
    void jbInit() throws Exception {
        panel1.setLayout(gridBagLayout1);
        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    okButton_actionPerformed(e);
                }
            });
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancelButton_actionPerformed(e);
                }
            });
        paramLabel.setToolTipText("");
        paramLabel.setText("Parameters");
        choicesLabel.setText("Choices");
        unassignButton.setText("Un-Assign");
        unassignButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    unassignButton_actionPerformed(e);
                }
            });
        autoButton.setText("Auto");
        autoButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    autoButton_actionPerformed(e);
                }
            });
        paramList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    paramList_valueChanged(e);
                }
            });
        paramList.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    paramList_mouseReleased(e);
                }
            });
        choiceList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    choiceList_valueChanged(e);
                }
            });
        choiceList.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    choiceList_mouseReleased(e);
                }
            });
        // Single selection; the handlers read only getSelectedValue().
        paramList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        choiceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.getContentPane().add(panel1);
        panel1.add(paramScrollPane, new GridBagConstraints(0, 1, 1, 2, 1.0,
                   1.0
                  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 7, 9, 0), -60, 123));
        paramScrollPane.getViewport().add(paramList, null);
        panel1.add(paramLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12,
                   7, 0, 100), 34, 0));
        panel1.add(choicesLabel, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12,
                   8, 0, 17), 54, 0));
        panel1.add(choiceScrollPane,
                    new GridBagConstraints(1, 1, 3, 1, 1.0, 1.0
                   ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 7,
                    0, 10), -66, 87));
        panel1.add(unassignButton, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(9,
                   7, 9, 0), 0, 0));
        panel1.add(autoButton, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(9,
                   0, 9, 0), 0, 0));
        panel1.add(okButton, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(9,
                   0, 9, 0), 0, 0));
        panel1.add(cancelButton, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(9,
                   0, 9, 10), 0, 0));
        choiceScrollPane.getViewport().add(choiceList, null);
        // The choice list stays disabled until a parameter row is clicked
        // (paramList_mouseReleased), so a choice can't be applied without a target row.
        choiceList.setEnabled(false);
    }

    /**
     * Splits at the first '=', so a value may itself contain '='. Example: "Gain=AB3 4" gives
     * {"Gain", "AB3 4"}, "Gain=" gives {"Gain", null}, and text with no '=' gives {null, null}.
     */
    private String[] parseTagAndVal(String row) {
        String[] ret = new String[2];
        int i = row.indexOf('=');
        if (i != -1) {
            ret[0] = row.substring(0, i);
            if (i < row.length() - 1)
                ret[1] = row.substring(i + 1);
        }
        return ret; // [0] is tag, [1] is the val, null if no val.
    }

    /**
     * True unless OK passed its checks; Cancel and closing the window leave it true.
     */
    public boolean isCanceled() {
        return _isCanceled;
    }

    // Un-map all params and restore the full choice list.
    private void unAssignAll() {
        // Each row keeps its label and loses its value.
        for (int i = 0; i < _tagListModel.size(); i++) {
            String s = (String) _tagListModel.elementAt(i);
            String[] tv = parseTagAndVal(s);
            s = tv[0] + "=";
            _tagListModel.setElementAt(s, i);
        }
        // re-build choice list
        _choiceListModel.clear();
        // Rebuilt in the original order rather than through sortIn, so every choice is offered
        // again, including ones that had been removed.
        for (int i = 0; i < _choices.length; i++)
            _choiceListModel.addElement(_choices[i]);
    }

    void unassignButton_actionPerformed(ActionEvent e) {
        final String unAssignQuery = "Un-Assign all parameters?";
        // Un-Assign ends any pending pick, so a parameter must be clicked again before the next
        // choice is applied.
        choiceList.setEnabled(false);
        String sName = (String) paramList.getSelectedValue();
        if (sName == null) { // un-assign all if nothing is selected.
            if (GUI.getYesNo(this, unAssignQuery, "Un-Assign"))
                unAssignAll();
            return;
        }
        String[] tv = parseTagAndVal(sName);
        if (tv[1] == null) { //  no value.
            // unassign all
            if (GUI.getYesNo(this, unAssignQuery, "Un-Assign"))
                unAssignAll();
            return;
        }
        if (tv[0] == null) // no tag
            return;
        // If a val, put it back in the choice list.
        int index = _tagListModel.indexOf(sName);
        _tagListModel.setElementAt(tv[0] + "=", index);
        // Without multiassign the value returns to the choices through sortIn; with it, the value
        // never left the list.
        if (tv[1] != null && !_multiassign)
            sortIn(tv[1]);
    }

    void autoButton_actionPerformed(ActionEvent e) {
        final String title = "Auto-Set";
        String ans =
            GUI.getChoice(this, "Enter an Auto-Set Match value.", title, null,
                          "");
        if (ans == null)
            return;
        ans = ans.trim();
        if (ans.length() < 1)
            return;
        // Example: with postfix "V", an entry of " 3 " is trimmed and becomes "3V".
        if (_postfix != null)
            ans = ans + _postfix;
        // Text that no choice contains is refused before anything is cleared, so a failed Auto
        // leaves the current assignments as they are.
        boolean ok = false;
        for (int i = 0; i < _choices.length; i++) {
            if (_choices[i].indexOf(ans) != -1) {
                ok = true;
                break;
            }
        }
        if (!ok) {
            GUI.info(this,
                     "This is not a useful Auto-Set Match value.\nUse a Match value that is part of a valid choice.");
            return;
        }
        // Auto starts from a clean state, so earlier manual assignments are lost.
        unAssignAll();

        int lastMatchedParamIndex = -1;
        // Each row in turn gets the first remaining choice containing the text. Example: choices
        // "A1V", "B1V", "A2V" and text "1V" give rows 0 and 1 "A1V" and "B1V"; row 2 finds no
        // match and stays empty. With multiassign nothing is removed, so every row gets the same
        // first match.
        for (int i = 0; i < _tagListModel.size(); i++) {
            String s = (String) _tagListModel.elementAt(i);
            String tv[] = parseTagAndVal(s);
            // Stops once every choice is used.
            if (_choiceListModel.size() <= 0)
                break;
            for (int j = 0; j < _choiceListModel.size(); j++) {
                String choice = (String) _choiceListModel.elementAt(j);
                if (choice.indexOf(ans) == -1)
                    continue;
                if (!_multiassign)
		    _choiceListModel.removeElementAt(j); // remove this choice
                // match.
                _tagListModel.setElementAt(tv[0] + "=" + choice, i);
                // Rows without a match are skipped, so this holds the index of the last row that
                // got one, not a count.
                lastMatchedParamIndex = i;
                break;
            }
        }
        if (_cleared != null) { // assign the cleared choice to the params after the last match
            // Without multiassign the cleared choice is removed on first use, so only the first
            // row after the last match receives it; in the example above that is row 2, if such a
            // choice is in the list.
            for (int i = lastMatchedParamIndex + 1; i < _tagListModel.size();
                 i++) {
                String s = (String) _tagListModel.elementAt(i);
                String tv[] = parseTagAndVal(s);
                if (_choiceListModel.size() <= 0)
                    break;
                for (int j = 0; j < _choiceListModel.size(); j++) {
                    String choice = (String) _choiceListModel.elementAt(j);
                    if (!choice.equalsIgnoreCase(_cleared))
                        continue;
		    if (!_multiassign)
			_choiceListModel.removeElementAt(j); // remove this 
		    // choice match.
                    _tagListModel.setElementAt(tv[0] + "=" + choice, i);
                    break;
                }
            }
        }
    }

    void okButton_actionPerformed(ActionEvent e) {
        // Checked before any write, so a failed check changes no parameter and keeps the dialog
        // open.
        if (!_allowUnassignedParams) {
            for (int i = 0; i < _tagListModel.size(); i++) {
                String s = (String) _tagListModel.elementAt(i);
                String[] tv = parseTagAndVal(s);
                if (tv[1] == null) {
                    GUI.info("All parameters must be assigned.");
                    return;
                }
            }
        }
        // Rows and tags share indices; an unassigned row passes null as the value for its tag.
        for (int i = 0; i < _tagListModel.size(); i++) {
            String s = (String) _tagListModel.elementAt(i);
            String[] tv = parseTagAndVal(s);
	    _params.setValue(_tags[i], tv[1]);
        }
        _isCanceled = false; // before the hide that lets the caller's thread read it
        setVisible(false);
    }

    /**
     * Only hides; _isCanceled keeps its initial true.
     */
    void cancelButton_actionPerformed(ActionEvent e) {
        setVisible(false);
    }

    void paramList_valueChanged(ListSelectionEvent e) {
    }

    /**
     * Clicking a row enables the choice list with nothing selected, so the next release on a
     * choice applies to this row.
     */
    void paramList_mouseReleased(MouseEvent e) {
        choiceList.clearSelection();
        choiceList.setEnabled(true);
    }

    void choiceList_valueChanged(ListSelectionEvent e) {
    }

    /**
     * With _resortChoices, a returned value goes before the first choice that ranks at or after
     * it. Ranking uses values of exactly two whitespace tokens: the first token's text after its
     * first two characters (none when it is shorter), then the second token, both read by
     * Misc.atoi. For example, "AB3 4" lands before "AB3 7". Values of any other shape rank as
     * MAX_VALUE and end up after the parsed ones.
     */
    void sortIn(String tv) {
        if (_resortChoices) {
            // put back in the right place
            int tvFirst = Integer.MAX_VALUE;
            int tvSecond = Integer.MAX_VALUE;
            {
                StringTokenizer st = new StringTokenizer(tv);
                if (st.countTokens() == 2) {
                    String first = st.nextToken();
                    tvFirst = Misc.atoi(first.substring(Math.min(2, first.length())));
                    tvSecond = Misc.atoi(st.nextToken());
                }
            }
            // Inserts before the first choice that ranks at or after tv. Example: "AB3 4" into
            // ["AB2 9", "AB3 7"] gives 3 and 4; "AB2 9" has 2 < 3, but "AB3 7" has 3 >= 3 and 7 >=
            // 4, so it goes in at index 1.
            for (int i = 0; i < _choiceListModel.size(); i++) {
                int itemFirst = Integer.MAX_VALUE;
                int itemSecond = Integer.MAX_VALUE;
                StringTokenizer st =
                    new StringTokenizer((String) _choiceListModel.get(i));
                if (st.countTokens() == 2) {
                    String first = st.nextToken();
                    itemFirst = Misc.atoi(first.substring(Math.min(2, first.length())));
                    itemSecond = Misc.atoi(st.nextToken());
                }
                // An unparsed tv, ranked MAX_VALUE twice, passes this test at the first unparsed
                // choice, so it goes in before it; a parsed tv goes before any unparsed choice.
                if ((itemFirst > tvFirst) ||
                    ((itemFirst >= tvFirst) && (itemSecond >= tvSecond))) {
                    _choiceListModel.add(i,
                                         tv);
                    return;
                }
            }
            // sorts after every choice: append at the end
            _choiceListModel.addElement(tv);
        } else {
            // Without resorting, a returned value simply goes to the end.
            _choiceListModel.addElement(tv);
        }

    }

    void choiceList_mouseReleased(MouseEvent e) {
        // Both a parameter row and a choice must be selected; otherwise the release does nothing
        // and the choice list stays enabled.
        String sName = (String) paramList.getSelectedValue();
        if (sName == null)
            return;
        String sValue = (String) choiceList.getSelectedValue();
        if (sValue == null)
            return;
        String[] tv = parseTagAndVal(sName);
        if (tv[0] == null)
            return;
        // If another value use to be here put it back in the choice list.
        if (tv[1] != null && !_multiassign)
            sortIn(tv[1]);
        // now remove the value just selected from choice list
        if (!_multiassign)
            _choiceListModel.removeElement(sValue);
        // indexOf finds the first row whose text equals the selected one.
        int index = _tagListModel.indexOf(sName);
        _tagListModel.setElementAt(tv[0] + "=" + sValue, index);
        // Clearing and disabling the choices here means each assignment needs a fresh row click.
        choiceList.clearSelection();
        choiceList.setEnabled(false);
        paramList.requestFocus();
    }

}
