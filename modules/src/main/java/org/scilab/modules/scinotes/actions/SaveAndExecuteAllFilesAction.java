package org.scilab.modules.scinotes.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.scilab.modules.scinotes.SciNotes;

/**
 * Saves every tab of the window, then has the interpreter exec their files in tab order; nothing runs
 * when a tab is not saved.
 */
public class SaveAndExecuteAllFilesAction extends DebugCommandAction {

    public SaveAndExecuteAllFilesAction(String label, SciNotes editor) {
        super(label, editor, EXECUTE);
    }

    @Override
    protected void run() {
        List<String> files = new ArrayList<>();
        for (int i = 0; i < getEditor().getTabPane().getTabCount(); i++) {
            if (getEditor().getTextPane(i) == null || !getEditor().save(i, false)) {
                return;
            }
            files.add(execFile(new File(getEditor().getTextPane(i).getName()).getAbsolutePath()));
        }
        exec(String.join("\n", files));
    }
}
