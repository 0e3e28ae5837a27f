/*
 * Selects the next tab and wraps from the last tab back to the first.
 */
package org.scilab.modules.scinotes.actions;

import javax.swing.JTabbedPane;

import org.scilab.modules.scinotes.SciNotes;

/** Selects the next tab, the first after the last. */
public class NextTabAction extends DefaultAction {

    public NextTabAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        JTabbedPane tabs = getEditor().getTabPane();
        if (tabs.getTabCount() > 0) {
            // With 3 tabs and index 2 selected, (2 + 1) % 3 gives 0. With none selected, -1 + 1
            // gives 0. The count check avoids a modulo by zero.
            tabs.setSelectedIndex((tabs.getSelectedIndex() + 1) % tabs.getTabCount());
        }
    }
}
