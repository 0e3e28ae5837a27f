package org.scilab.modules.scinotes.actions;

import org.scilab.modules.scinotes.SciNotes;

/** Closes the current tab, first asking to save a modified file. */
public class CloseAction extends DefaultAction {

    public CloseAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        int index = getEditor().getTabPane().getSelectedIndex();
        if (index >= 0) {
            getEditor().closeTabAt(index);
        }
    }
}
