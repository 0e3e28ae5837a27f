/*
 * Steps the editor's tab selection back by one with modular arithmetic, and leaves a pane with no
 * tabs untouched.
 */
package org.scilab.modules.scinotes.actions;

import javax.swing.JTabbedPane;

import org.scilab.modules.scinotes.SciNotes;

/** Selects the previous tab, the last before the first. */
public class PreviousTabAction extends DefaultAction {

    public PreviousTabAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        JTabbedPane tabs = getEditor().getTabPane();
        int count = tabs.getTabCount();
        if (count > 0) {
            // Adding count before the modulo keeps the index non-negative: with 4 tabs and tab 0
            // selected, (0 + 4 - 1) % 4 = 3, so the last tab is selected.
            tabs.setSelectedIndex((tabs.getSelectedIndex() + count - 1) % count);
        }
    }
}
