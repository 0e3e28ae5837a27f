package org.scilab.modules.scinotes.actions;

import java.io.File;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;

/**
 * Saves the current tab (asking for a file when untitled), then has the interpreter exec its file.
 */
public class SaveAndExecuteFileAction extends DebugCommandAction {

    public SaveAndExecuteFileAction(String label, SciNotes editor) {
        this(label, editor, false);
    }

    /** With debug, a debug run; until the debugger comes, it runs the file as the plain form does. */
    public SaveAndExecuteFileAction(String label, SciNotes editor, boolean debug) {
        super(label, editor, debug ? CONTINUE_OR_DEBUG : EXECUTE);
    }

    @Override
    protected void run() {
        int index = getEditor().getTabPane().getSelectedIndex();
        ScilabEditorPane pane = getEditor().getTextPane(index);
        if (pane != null && getEditor().save(index, false)) {
            execFile(new File(pane.getName()).getAbsolutePath());
        }
    }
}
