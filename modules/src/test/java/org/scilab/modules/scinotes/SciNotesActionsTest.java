/*
 * Tests SciNotes actions run directly or through the key map: creating and cycling tabs, closing a
 * modified tab with a save, and moving an unsaved tab into a new window. Each test starts from a
 * new, empty window. Teardown clears the modified flags in every window and closes all open
 * windows, including ones a test has opened. Actions are built with an empty name and the window,
 * then started with doAction on the Swing thread through edt.
 */
package org.scilab.modules.scinotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.scilab.modules.scinotes.SciNotesTest.edt;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.scilab.modules.scinotes.actions.CCloseTabInNewWindowAction;
import org.scilab.modules.scinotes.actions.CloseAction;
import org.scilab.modules.scinotes.actions.NewAction;
import org.scilab.modules.scinotes.actions.NextTabAction;
import org.scilab.modules.scinotes.actions.PreviousTabAction;

class SciNotesActionsTest {

    @TempDir
    Path dir;
    SciNotes editor;

    @BeforeEach
    void open() throws Exception {
        SciNotesTest.assumeEditor();
        // The window starts with no tabs, as the tab counts asserted below show.
        editor = edt(SciNotes::new);
    }

    @AfterEach
    void close() throws Exception {
        edt(() -> {
            // A copy of the window list is walked so that closing windows cannot disturb the loop.
            // Each tab's modified flag is cleared first so that no save question blocks the close.
            for (SciNotes e : new ArrayList<>(SciNotes.getSciNotesList())) {
                for (int i = 0; i < e.getTabPane().getTabCount(); i++) {
                    ((ScilabDocument) e.getTextPane(i).getDocument()).setContentModified(false);
                }
                e.closeSciNotes();
            }
            return null;
        });
    }

    @Test
    void newTabsAndTabCyclingWrapAround() throws Exception {
        edt(() -> {
            new NewAction("", editor).doAction();
            new NewAction("", editor).doAction();
            return null;
        });
        assertEquals(2, editor.getTabPane().getTabCount());
        // The newest tab, index 1, is the selected one.
        assertEquals(1, editor.getTabPane().getSelectedIndex());
        assertEquals(0, (int) edt(() -> {
            // Next from the last tab wraps to 0, and Previous from 0 wraps back to 1.
            new NextTabAction("", editor).doAction();
            return editor.getTabPane().getSelectedIndex();
        }));
        assertEquals(1, (int) edt(() -> {
            new PreviousTabAction("", editor).doAction();
            return editor.getTabPane().getSelectedIndex();
        }));
    }

    @Test
    void closingAModifiedTabAsksAndSavesOnYes() throws Exception {
        File f = Files.writeString(dir.resolve("a.sce"), "b = 2;\n").toFile();
        edt(() -> {
            editor.openFile(f.getPath(), 0, null);
            // Inserting at offset 0 makes the expected saved text a = 1; followed by the file's b
            // = 2;.
            editor.getTextPane().getDocument().insertString(0, "a = 1;\n", null);
            return null;
        });
        // invokeLater is used because closing a modified tab opens a modal question. The loop
        // below polls up to 100 times, 50 ms apart, for its Yes button.
        SwingUtilities.invokeLater(() -> new CloseAction("", editor).doAction());
        AbstractButton yes = null;
        for (int i = 0; i < 100 && yes == null; i++) {
            Thread.sleep(50);
            yes = edt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        return SciNotesTest.findButton(w, "Yes");
                    }
                }
                return null;
            });
        }
        AbstractButton pressed = yes;
        edt(() -> {
            pressed.doClick();
            return null;
        });
        // An empty task on the Swing thread waits behind the click, so the close has finished
        // before the tab count is read.
        edt(() -> null);
        assertEquals(0, editor.getTabPane().getTabCount());
        assertEquals("a = 1;\nb = 2;\n", Files.readString(f.toPath()));
    }

    @Test
    void keyMapGivesStrokeAndClassAndTheWindowRunsIt() throws Exception {
        KeyStroke key = KeyStroke.getKeyStroke("control N");
        // The key map ties the action name both to its stroke and to the action's class name.
        assertEquals(key, SciNotes.getActionKeys().get("scinotes-new"));
        assertEquals(NewAction.class.getName(), SciNotes.getActionName().get("scinotes-new"));
        edt(() -> {
            JRootPane root = SwingUtilities.getRootPane(editor);
            // For this stroke, the root pane's window-wide input map gives the action's name, and
            // the action map gives the action to run.
            Object name = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(key);
            root.getActionMap().get(name).actionPerformed(new ActionEvent(root, 0, ""));
            return null;
        });
        assertEquals(1, editor.getTabPane().getTabCount());
    }

    @Test
    void movingATabToANewWindowKeepsItsUnsavedText() throws Exception {
        SciNotes other = edt(() -> {
            // The tab's text is set but never saved, so it must travel to the new window as
            // modified text.
            editor.addEmptyTab().setText("x = 1;");
            new CCloseTabInNewWindowAction("", editor).doAction();
            return SciNotes.getActiveEditor();
        });
        assertEquals(0, editor.getTabPane().getTabCount());
        assertTrue(other != editor && other.getTabPane().getTabCount() == 1);
        assertEquals("x = 1;", other.getTextPane().getText());
        assertTrue(((ScilabDocument) other.getTextPane().getDocument()).isContentModified());
        // The transfer flag is cleared once the move is done.
        assertFalse(SciNotes.isTabTransferInProgress());
    }
}
