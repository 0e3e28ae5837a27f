package org.scilab.modules.scinotes.actions;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;

/**
 * Runs the whole text of the current tab in the interpreter, saved or not.
 */
public class LoadIntoScilabAction extends DebugCommandAction {

    public LoadIntoScilabAction(String label, SciNotes editor) {
        super(label, editor, EXECUTE);
    }

    @Override
    protected void run() {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (pane != null) {
            exec(pane.getText());
        }
    }
}
