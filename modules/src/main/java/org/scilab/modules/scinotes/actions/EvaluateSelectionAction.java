package org.scilab.modules.scinotes.actions;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;

/**
 * Runs the current tab's code to execute (its selection, else its whole text) in the interpreter.
 */
public class EvaluateSelectionAction extends DebugCommandAction {

    public EvaluateSelectionAction(String label, SciNotes editor) {
        super(label, editor, EXECUTE);
    }

    @Override
    protected void run() {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (pane != null) {
            exec(pane.getCodeToExecute());
        }
    }
}
