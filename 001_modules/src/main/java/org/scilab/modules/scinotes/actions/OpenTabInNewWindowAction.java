package org.scilab.modules.scinotes.actions;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabDocument;
import org.scilab.modules.scinotes.ScilabEditorPane;

/** Shows the current tab's file in a new window, sharing its text. */
public class OpenTabInNewWindowAction extends DefaultAction {

    public OpenTabInNewWindowAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (pane != null) {
            new SciNotes().addTab((ScilabDocument) pane.getDocument(), pane.getName());
        }
    }
}
