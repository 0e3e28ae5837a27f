package org.scilab.modules.scinotes.actions;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;

/**
 * Moves the caret to the start of its paragraph, or of the previous one when it is there already.
 */
public class PreviousParagraphAction extends DefaultAction {

    public PreviousParagraphAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (pane != null) {
            pane.scrollTextToPos(NextParagraphAction.paragraphStart(pane, false));
        }
    }
}
