/*
 * Asks the editor to read the file of the selected tab again, passing that tab's index to reload.
 */
package org.scilab.modules.scinotes.actions;

import org.scilab.modules.scinotes.SciNotes;

/** Reads the current tab's file again. */
public class ReloadAction extends DefaultAction {

    public ReloadAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        getEditor().reload(getEditor().getTabPane().getSelectedIndex());
    }
}
