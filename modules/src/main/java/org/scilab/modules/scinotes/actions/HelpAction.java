/*
 * Asks the interpreter to run doc() with no argument, which opens the help's home page.
 */
package org.scilab.modules.scinotes.actions;

import org.scilab.modules.action_binding.InterpreterManagement;
import org.scilab.modules.scinotes.SciNotes;

/**
 * Opens the program's help through the interpreter (doc()).
 */
public class HelpAction extends DefaultAction {

    public HelpAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        InterpreterManagement.requestScilabExec("doc()");
    }
}
