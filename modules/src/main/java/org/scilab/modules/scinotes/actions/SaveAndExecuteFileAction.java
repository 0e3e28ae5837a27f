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

    private final boolean debug;

    /** With debug, a debug run (it stops at the file's first line); without a debug session, a plain run. */
    public SaveAndExecuteFileAction(String label, SciNotes editor, boolean debug) {
        super(label, editor, debug ? CONTINUE_OR_DEBUG : EXECUTE);
        this.debug = debug;
    }

    @Override
    protected void run() {
        int index = getEditor().getTabPane().getSelectedIndex();
        ScilabEditorPane pane = getEditor().getTextPane(index);
        if (pane != null && getEditor().save(index, false)) {
            exec(execFile(new File(pane.getName()).getAbsolutePath()), debug);
        }
    }
}
