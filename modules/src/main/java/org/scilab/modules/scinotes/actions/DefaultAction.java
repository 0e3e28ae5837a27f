package org.scilab.modules.scinotes.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.scilab.modules.scinotes.SciNotes;

/**
 * An editor action: built as {@code new X(label, editor)} and run with {@link #doAction()}, from a
 * key stroke, a menu or the editor page's shortcut bridge.
 */
public abstract class DefaultAction extends AbstractAction {

    private final SciNotes editor;

    /**
     * @param label the menu label
     * @param editor the editor window the action works on
     */
    public DefaultAction(String label, SciNotes editor) {
        super(label);
        this.editor = editor;
    }

    /** @return the editor window the action works on */
    public SciNotes getEditor() {
        return editor;
    }

    /** Does the action on the editor's current tab. */
    public abstract void doAction();

    @Override
    public void actionPerformed(ActionEvent e) {
        doAction();
    }
}
