/*
 * Edits the anchor of the caret's line. It finds the line element holding the caret under the
 * document's root, asks for a name prefilled with the line's current anchor, and then sets or
 * clears the anchor. When a navigator is open it is refreshed.
 */
package org.scilab.modules.scinotes.actions;

import javax.swing.JOptionPane;
import javax.swing.text.Element;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabDocument;
import org.scilab.modules.scinotes.ScilabEditorPane;

/**
 * Asks a name and sets an anchor of that name on the caret line (an empty name removes it).
 */
public class SetAnchorAction extends DefaultAction {

    public SetAnchorAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (pane == null) {
            return;
        }
        Element root = pane.getDocument().getDefaultRootElement();
        // root.getElementIndex maps the caret offset to the index of its line in the root element.
        ScilabDocument.ScilabLeafElement line = (ScilabDocument.ScilabLeafElement) root.getElement(root.getElementIndex(pane.getCaretPosition()));
        String name = JOptionPane.showInputDialog(getEditor(), "Anchor name:", line.isAnchor() ? line.getAnchorName() : "");
        // Cancel (null) changes nothing; a blank answer clears the anchor, and any other name is
        // stored trimmed, so "  main " becomes "main".
        if (name != null) {
            line.setAnchor(name.isBlank() ? null : name.trim());
            // The navigator is refreshed so that its list shows the change; without an open
            // navigator there is nothing to update.
            if (getEditor().getNavigator() != null) {
                getEditor().getNavigator().update();
            }
        }
    }
}
