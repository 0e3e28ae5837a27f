/*
 * Sends the selected editor pane to the printer through the pane's own print method, with the
 * pane's short name as header and the page number as footer. A printer failure is reported in a
 * modal error dialog instead of being thrown.
 */
package org.scilab.modules.scinotes.actions;

import java.awt.print.PrinterException;

import org.scilab.modules.gui.messagebox.ScilabModalDialog;
import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;
import org.scilab.modules.scinotes.utils.SciNotesMessages;

/** Prints the current tab's text through the desktop's print dialog. */
public class PrintAction extends DefaultAction {

    public PrintAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        // With no open tab there is nothing to print.
        if (pane == null) {
            return;
        }
        try {
            // The footer pattern "{0}" is filled in by the text component's printing with the
            // current page number.
            pane.print(new java.text.MessageFormat(pane.getShortName()), new java.text.MessageFormat("{0}"));
        } catch (PrinterException e) {
            ScilabModalDialog.show(getEditor(), String.format(SciNotesMessages.COULD_NOT_PRINT, e.getMessage()), SciNotesMessages.SCINOTES_ERROR,
                                   ScilabModalDialog.IconType.ERROR_ICON);
        }
    }
}
