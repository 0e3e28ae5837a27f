/*
 * Moves the current tab to a new editor window. It reads the selection, removes the pane's
 * component from this window and destroys the pane. It then adds a tab for the same document
 * object in a fresh window and selects the same range there.
 */
package org.scilab.modules.scinotes.actions;

import org.scilab.modules.scinotes.MonacoEditorPane;
import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabDocument;
import org.scilab.modules.scinotes.ScilabEditorPane;

/** Moves the current tab, with its unsaved text and history, to a new window. */
public class CCloseTabInNewWindowAction extends DefaultAction {

    public CCloseTabInNewWindowAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (pane == null) {
            return;
        }
        // The transfer flag stays raised for the whole move and is cleared in finally, even when a
        // step throws.
        SciNotes.setTabTransferInProgress(true);
        try {
            if (pane instanceof MonacoEditorPane) {
                ((MonacoEditorPane) pane).releaseFocusForTransfer();
            }
            // The offsets are taken before the pane is removed and destroyed, so that the new pane
            // can select the same range.
            int start = pane.getSelectionStart();
            int end = pane.getSelectionEnd();
            getEditor().getTabPane().remove(pane.getEditorComponent());
            pane.destroy();
            ScilabEditorPane moved = new SciNotes().addTab((ScilabDocument) pane.getDocument(), pane.getName());
            moved.select(start, end);
            if (moved instanceof MonacoEditorPane) {
                ((MonacoEditorPane) moved).restoreTransferredSelection();
            }
        } finally {
            SciNotes.setTabTransferInProgress(false);
        }
    }
}
