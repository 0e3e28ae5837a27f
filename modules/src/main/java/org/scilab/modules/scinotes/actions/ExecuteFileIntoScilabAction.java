package org.scilab.modules.scinotes.actions;

import java.io.File;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabDocument;
import org.scilab.modules.scinotes.ScilabEditorPane;

/**
 * Has the interpreter exec the current tab's file; an untitled or modified tab's text is run instead.
 */
public class ExecuteFileIntoScilabAction extends DebugCommandAction {

    public ExecuteFileIntoScilabAction(String label, SciNotes editor) {
        super(label, editor, EXECUTE);
    }

    @Override
    protected void run() {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (pane == null) {
            return;
        }
        if (pane.getName() == null || pane.getName().isEmpty() || ((ScilabDocument) pane.getDocument()).isContentModified()) {
            exec(pane.getText());
        } else {
            exec(execFile(new File(pane.getName()).getAbsolutePath()));
        }
    }
}
