package org.scilab.modules.scinotes.actions;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;

/** As SearchFilesAction, for the selection or the word at the caret, without asking for it. */
public class SearchWordInFilesAction extends SearchFilesAction {

    public SearchWordInFilesAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    protected String getWord() {
        ScilabEditorPane pane = getEditor().getTextPane();
        String word = pane == null ? "" : pane.getHelpableKeyword(false);
        return word.isEmpty() ? super.getWord() : word;
    }
}
