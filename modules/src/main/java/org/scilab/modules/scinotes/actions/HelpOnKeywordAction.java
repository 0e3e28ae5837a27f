package org.scilab.modules.scinotes.actions;

import org.scilab.modules.action_binding.InterpreterManagement;
import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;

/**
 * Opens the help page of the keyword at the caret (or of the selection) through the interpreter, or
 * the help's home when there is none.
 */
public class HelpOnKeywordAction extends DefaultAction {

    public HelpOnKeywordAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        String keyword = pane == null ? "" : pane.getHelpableKeyword(false);
        InterpreterManagement.requestScilabExec(keyword.isEmpty() ? "doc()" : "doc(" + DebugCommandAction.quote(keyword) + ")");
    }
}
