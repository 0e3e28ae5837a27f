/*
 * Lets the user pick several files in a chooser and opens each of them in this editor window.
 */
package org.scilab.modules.scinotes.actions;

import java.io.File;

import javax.swing.JFileChooser;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;

/** Opens the files the user picks, each in its tab. */
public class OpenAction extends DefaultAction {

    public OpenAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        // The chooser starts in the folder of the current tab's file. With no pane or no file
        // name, null leaves the chooser at its default folder.
        JFileChooser chooser = new JFileChooser(pane == null || pane.getName() == null ? null : new File(pane.getName()).getParentFile());
        chooser.setMultiSelectionEnabled(true);
        // Nothing opens when the dialog is cancelled or closed.
        if (chooser.showOpenDialog(getEditor()) == JFileChooser.APPROVE_OPTION) {
            for (File file : chooser.getSelectedFiles()) {
                getEditor().openFile(file.getPath(), 0, null);
            }
        }
    }
}
