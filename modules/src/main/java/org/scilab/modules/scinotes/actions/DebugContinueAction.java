package org.scilab.modules.scinotes.actions;

import org.scilab.modules.scinotes.MonacoEditorPane;
import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;

/**
 * Continues the stopped debug session, or starts a debug run of the current file.
 */
public class DebugContinueAction extends DebugCommandAction {

    public DebugContinueAction(String label, SciNotes editor) {
        super(label, editor, CONTINUE_OR_DEBUG);
    }

    @Override
    protected void run() {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (!(pane instanceof MonacoEditorPane && ((MonacoEditorPane) pane).continueDapExecution())) {
            new SaveAndExecuteFileAction("", getEditor(), true).doAction();
        }
    }
}
