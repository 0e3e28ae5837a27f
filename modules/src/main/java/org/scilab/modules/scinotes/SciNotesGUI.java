/*
 * Builds the context menu of the editor's text. generateRightClickPopup makes a new JPopupMenu on
 * each call. It fills the menu with four edit entries from edit, then the editor's actions bound
 * to the given SciNotes instance, in groups split by separators. The menu's show override can make
 * the invoker unfocusable for as long as the menu stays open. The edit and split-view entries look
 * up the editor's current pane only when clicked, not when the menu is built.
 */
package org.scilab.modules.scinotes;

import java.awt.Component;
import java.awt.Window;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.scilab.modules.scinotes.actions.CCloseTabInNewWindowAction;
import org.scilab.modules.scinotes.actions.CloseAction;
import org.scilab.modules.scinotes.actions.EvaluateSelectionAction;
import org.scilab.modules.scinotes.actions.ExecuteFileIntoScilabAction;
import org.scilab.modules.scinotes.actions.HelpOnKeywordAction;
import org.scilab.modules.scinotes.actions.LoadIntoScilabAction;
import org.scilab.modules.scinotes.actions.OpenTabInNewWindowAction;
import org.scilab.modules.scinotes.actions.OpenURLAction;
import org.scilab.modules.scinotes.actions.ReloadAction;
import org.scilab.modules.scinotes.actions.SaveAndExecuteFileAction;
import org.scilab.modules.scinotes.actions.SearchWordInFilesAction;
import org.scilab.modules.scinotes.actions.SelectBlockAction;
import org.scilab.modules.scinotes.actions.SetAnchorAction;
import org.scilab.modules.scinotes.utils.SciNotesMessages;

/**
 * The editor's menus.
 */
public final class SciNotesGUI {

    /**
     * Holds only static methods, so the private constructor keeps it from ever being instantiated.
     */
    private SciNotesGUI() { }

    /** The context menu of the editor's text: edit entries, then the editor's actions on the current tab. */
    public static JPopupMenu generateRightClickPopup(SciNotes editor) {
        JPopupMenu popup = new JPopupMenu() {
            @Override
            public void show(Component invoker, int x, int y) {
                // While the native browser view holds the keyboard, Swing sees the window as not
                // focused. The menu's grab focuses it, which would hand the focus back to the browser
                // view, and the browser closes open menus when its view gains the focus. So the view
                // takes no focus while the menu is open.
                Window window = SwingUtilities.getWindowAncestor(invoker);
                // The workaround runs only for an unfocused window and a focusable invoker;
                // otherwise the menu shows as usual and no listener is added.
                if (window != null && !window.isFocused() && invoker.isFocusable()) {
                    invoker.setFocusable(false);
                    // The listener is registered before super.show, so it is already in place when
                    // the menu later hides and can restore the invoker.
                    addPopupMenuListener(new PopupMenuListener() {
                        @Override
                        public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }

                        @Override
                        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                            // The listener removes itself, so showing this popup again adds a
                            // fresh listener instead of stacking copies that each reset
                            // focusability.
                            removePopupMenuListener(this);
                            invoker.setFocusable(true);
                        }

                        @Override
                        public void popupMenuCanceled(PopupMenuEvent e) { }
                    });
                }
                super.show(invoker, x, y);
            }
        };
        // The last argument selects the operation in edit: 0 cut, 1 copy, 2 paste, 3 select all.
        popup.add(edit(SciNotesMessages.CUT, editor, 0));
        popup.add(edit(SciNotesMessages.COPY, editor, 1));
        popup.add(edit(SciNotesMessages.PASTE, editor, 2));
        popup.add(edit(SciNotesMessages.SELECT_ALL, editor, 3));
        popup.addSeparator();
        popup.add(new EvaluateSelectionAction(SciNotesMessages.EVALUATE_SELECTION, editor));
        popup.add(new LoadIntoScilabAction(SciNotesMessages.LOAD_INTO_SCILAB, editor));
        popup.add(new ExecuteFileIntoScilabAction(SciNotesMessages.EXECUTE_FILE, editor));
        popup.add(new SaveAndExecuteFileAction(SciNotesMessages.SAVE_AND_EXECUTE, editor));
        popup.addSeparator();
        popup.add(new HelpOnKeywordAction(SciNotesMessages.HELP_ON_KEYWORD, editor));
        popup.add(new SelectBlockAction(SciNotesMessages.SELECT_BLOCK, editor));
        popup.add(new SetAnchorAction(SciNotesMessages.SET_ANCHOR, editor));
        popup.add(new OpenURLAction(SciNotesMessages.OPEN_URL, editor));
        popup.add(new SearchWordInFilesAction(SciNotesMessages.SEARCH_WORD_IN_FILES, editor));
        popup.addSeparator();
        popup.add(new OpenTabInNewWindowAction(SciNotesMessages.CLONE_IN_NEW_WINDOW, editor));
        popup.add(new CCloseTabInNewWindowAction(SciNotesMessages.MOVE_TO_NEW_WINDOW, editor));
        // An inline action, because the split toggles on whichever pane is current at click time,
        // found through editor.getTextPane().
        popup.add(new AbstractAction(SciNotesMessages.SPLIT_VIEW) {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                editor.toggleSplit(editor.getTextPane());
            }
        });
        popup.add(new ReloadAction(SciNotesMessages.RELOAD, editor));
        popup.add(new CloseAction(SciNotesMessages.CLOSE, editor));
        return popup;
    }

    /** Cut (0), copy (1), paste (2) or select all (3) on the current pane. */
    private static Action edit(String label, SciNotes editor, int which) {
        return new AbstractAction(label) {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The pane is looked up on each click; when there is none, the entry does nothing.
                ScilabEditorPane pane = editor.getTextPane();
                if (pane == null) {
                    return;
                }
                // Every value outside 0 to 2 falls to selectAll. For example, which = 3 selects
                // all, and so would 7.
                switch (which) {
                    case 0: pane.cut(); break;
                    case 1: pane.copy(); break;
                    case 2: pane.paste(); break;
                    default: pane.selectAll();
                }
            }
        };
    }
}
