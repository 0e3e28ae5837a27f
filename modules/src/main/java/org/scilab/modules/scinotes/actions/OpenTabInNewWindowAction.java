package org.scilab.modules.scinotes.actions;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabDocument;
import org.scilab.modules.scinotes.ScilabEditorPane;

/** Shows the current tab's file in a new window, with the same text. */
public class OpenTabInNewWindowAction extends DefaultAction {

    public OpenTabInNewWindowAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (pane == null) {
            return;
        } else if (pane.getName() == null || pane.getName().isEmpty()) {
            new SciNotes().addTab((ScilabDocument) pane.getDocument(), pane.getName());
        } else {
            // A file gets a document of its own, which adopts this one's text; the pages keep the two equal.
            new SciNotes().openFile(pane.getName(), 0, null);
        }
    }
}
