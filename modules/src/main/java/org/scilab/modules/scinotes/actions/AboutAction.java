/*
 * Shows a modal information dialog over the editor window with the about message.
 */
package org.scilab.modules.scinotes.actions;

import org.scilab.modules.gui.messagebox.ScilabModalDialog;
import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.utils.SciNotesMessages;

/** Tells what the editor is. */
public class AboutAction extends DefaultAction {

    public AboutAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        // The about text is a format string, and its placeholder gets the running JVM's
        // java.version property.
        ScilabModalDialog.show(getEditor(), String.format(SciNotesMessages.ABOUT_TEXT, System.getProperty("java.version")), SciNotesMessages.ABOUT,
                               ScilabModalDialog.IconType.INFORMATION_ICON);
    }
}
