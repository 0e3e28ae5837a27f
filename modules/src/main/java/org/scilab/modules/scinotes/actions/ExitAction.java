package org.scilab.modules.scinotes.actions;

import java.util.ArrayList;

import org.scilab.modules.scinotes.SciNotes;

/** Closes every editor window, each asking to save its modified files; stops when the user keeps one. */
public class ExitAction extends DefaultAction {

    public ExitAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        for (SciNotes editor : new ArrayList<>(SciNotes.getSciNotesList())) {
            if (!editor.closeSciNotes()) {
                return;
            }
        }
    }
}
