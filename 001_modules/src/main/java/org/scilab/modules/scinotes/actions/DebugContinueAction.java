package org.scilab.modules.scinotes.actions;

import org.scilab.modules.scinotes.SciNotes;

/**
 * Continues the stopped debug session, or starts a debug run of the current file. No session can
 * stop before the debugger comes, so for now it starts the run.
 */
public class DebugContinueAction extends DebugCommandAction {

    public DebugContinueAction(String label, SciNotes editor) {
        super(label, editor, CONTINUE_OR_DEBUG);
    }

    @Override
    protected void run() {
        new SaveAndExecuteFileAction("", getEditor(), true).doAction();
    }
}
