/*
 * Adds an empty tab to the editor window the action was built for.
 */
package org.scilab.modules.scinotes.actions;

import org.scilab.modules.scinotes.SciNotes;

/** Opens a new empty tab. */
public class NewAction extends DefaultAction {

    public NewAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        getEditor().addEmptyTab();
    }
}
