/*
 * Tests the SciNotes window whose tab shows its document in a browser page, checking that edits,
 * shortcuts, splits and reloads pass between the page and the Swing document. Each test starts
 * from a temporary m.sce holding a = 1;, which is opened in a fresh window and shown by the page
 * before the test runs. Scripts run in the page through its ScilabCefPanel. The page's text is
 * read back by having it post page: followed by its text to the info bar, which waitForPageText
 * polls. Teardown clears the modified flag so the window closes without asking.
 */
package org.scilab.modules.scinotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.scilab.modules.scinotes.SciNotesTest.edt;
import static org.scilab.modules.scinotes.SciNotesTest.waitFor;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.scilab.modules.commons.gui.ScilabCefPanel;
import org.scilab.modules.scinotes.actions.OpenTabInNewWindowAction;
import org.scilab.modules.scinotes.actions.OpenURLAction;

/** The editor page in the window: edits and shortcuts cross between the page and the Swing document. */
class MonacoEditorPaneTest {

    @TempDir
    Path dir;
    /**
     * Set by open for each test: the window, its first tab's pane and the file that tab shows.
     */
    SciNotes editor;
    ScilabEditorPane pane;
    File file;

    @BeforeEach
    void open() throws Exception {
        SciNotesTest.assumeEditor();
        // A single known line gives every test an exact starting text for the page.
        file = Files.writeString(dir.resolve("m.sce"), "a = 1;\n").toFile();
        editor = edt(SciNotes::new);
        pane = edt(() -> {
            editor.openFile(file.getPath(), 0, null);
            return editor.getTextPane();
        });
        // Waiting for the page to show the text keeps tests from sending scripts before the page
        // holds the document.
        waitForPageText("a = 1;\n");
    }

    @AfterEach
    void close() throws Exception {
        if (editor != null) {
            edt(() -> {
                ((ScilabDocument) pane.getDocument()).setContentModified(false);
                return editor.closeSciNotes();
            });
        }
    }

    /** Runs script in the window's editor page. */
    void page(String script) throws Exception {
        page(editor, script);
    }

    static void page(SciNotes window, String script) throws Exception {
        edt(() -> {
            // The page lives in a ScilabCefPanel on the root pane's layered pane. The script runs
            // in each such panel, using the browser's current URL as its source, and runs nowhere
            // if no panel is there.
            for (Component c : SwingUtilities.getRootPane(window).getLayeredPane().getComponents()) {
                if (c instanceof ScilabCefPanel) {
                    ((ScilabCefPanel) c).executeJS(script, ((ScilabCefPanel) c).getBrowser().getURL());
                }
            }
            return null;
        });
    }

    /** Waits until the page's shown document holds text, which the page reports through its info bar message. */
    void waitForPageText(String text) throws Exception {
        waitForPageText(editor, text);
    }

    static void waitForPageText(SciNotes window, String text) throws Exception {
        // Up to 150 tries, 200 ms apart, is about 30 seconds. The script is sent anew each time
        // because the page may not yet exist or show a document, and the p.shown() guard makes it
        // send nothing until then.
        for (int i = 0; i < 150; i++) {
            page(window, "var p = window.SciNotesPage; if (p && p.shown()) p.send('infoBar:page:' + p.shown().model.getValue());");
            Thread.sleep(200);
            // The page prefixes its text with page:, so a file path shown in the info bar is not
            // taken for page text.
            if (edt(() -> window.getInfoBar().getText()).equals("page:" + text)) {
                return;
            }
        }
        throw new AssertionError("the page does not show " + text);
    }

    @Test
    void anEditInThePageReachesTheDocumentAndSavingWritesIt() throws Exception {
        // The caret goes to offset 0, so a typed b lands before the a and gives ba = 1;.
        page("SciNotesMonacoSetPositionAtOffset(0); SciNotesPage.editor().trigger('keyboard', 'type', {text: 'b'});");
        waitFor(() -> pane.getText().equals("ba = 1;\n"));
        // The leading star in the tab title marks the document as modified.
        assertEquals("*m.sce", edt(() -> editor.getTabPane().getTitleAt(0)));
        assertTrue(edt(() -> editor.save(0, false)));
        assertEquals("ba = 1;\n", Files.readString(file.toPath()));
    }

    @Test
    void aFileOpenInANewWindowFollowsQuickEditsAndTheSaveOfTheFirst() throws Exception {
        SciNotes other = edt(() -> {
            // The action opens the same file in a second window, which becomes the active editor.
            new OpenTabInNewWindowAction("", editor).doAction();
            return SciNotes.getActiveEditor();
        });
        try {
            waitForPageText(other, "a = 1;\n");
            // Four keystrokes typed one by one in the first window's page must all reach the
            // second window's page.
            page("SciNotesMonacoSetPositionAtOffset(0); for (const c of 'xyzw') SciNotesPage.editor().trigger('keyboard', 'type', {text: c});");
            waitForPageText(other, "xyzwa = 1;\n");
            waitFor(() -> other.getTabPane().getTitleAt(0).equals("*m.sce"));
            assertTrue(edt(() -> editor.save(0, false)));
            // Saving from the first window clears the star in the second, which shows that both
            // follow the one file.
            waitFor(() -> other.getTabPane().getTitleAt(0).equals("m.sce"));
            assertEquals("xyzwa = 1;\n", edt(() -> other.getTextPane().getText()));
        } finally {
            // The second window is closed even when an assertion fails.
            edt(other::closeSciNotes);
        }
    }

    @Test
    void aChangeInTheDocumentShowsInThePage() throws Exception {
        edt(() -> {
            // Offset 7 is the end of the seven-character text, so the new line is appended.
            pane.getDocument().insertString(7, "c = 2;\n", null);
            return null;
        });
        waitForPageText("a = 1;\nc = 2;\n");
    }

    @Test
    void aBridgedShortcutRunsItsAction() throws Exception {
        // Ctrl+D is the key map's comment action: the page hands it to Java, which runs it on the page.
        page("SciNotesPage.editor().setValue('    a = 1;\\n');");
        waitFor(() -> pane.getText().equals("    a = 1;\n"));
        // The keydown is dispatched on the page's window as a real key press would be;
        // Ctrl+Shift+D afterwards removes the comment again.
        page("window.dispatchEvent(new KeyboardEvent('keydown', {key: 'd', code: 'KeyD', ctrlKey: true}));");
        waitFor(() -> pane.getText().equals("//    a = 1;\n"));
        page("window.dispatchEvent(new KeyboardEvent('keydown', {key: 'D', code: 'KeyD', ctrlKey: true, shiftKey: true}));");
        waitFor(() -> pane.getText().equals("    a = 1;\n"));
    }

    @Test
    void theLinkUnderTheCaretIsFoundWithoutTrailingPunctuation() throws Exception {
        String[] found = edt(() -> {
            // Caret offsets 8, 38, 58 and 76 fall inside the full link, the bare host name, the
            // mail address and the plain code x = 1. The trailing period, comma and semicolon are
            // dropped, the bare host gains the http scheme, the address gains mailto, and the code
            // gives null.
            pane.getDocument().insertString(0, "see https://example.org/a?b=1. or www.example.org, mail me@example.org; x = 1", null);
            String[] urls = new String[4];
            int[] carets = {8, 38, 58, 76};
            for (int i = 0; i < carets.length; i++) {
                pane.setCaretPosition(carets[i]);
                urls[i] = OpenURLAction.urlAtCaret(pane);
            }
            return urls;
        });
        assertEquals("https://example.org/a?b=1", found[0]);
        assertEquals("http://www.example.org", found[1]);
        assertEquals("mailto:me@example.org", found[2]);
        assertNull(found[3]);
    }

    @Test
    void aTabSplitsIntoTwoViewsOfOneDocumentAndJoinsAgain() throws Exception {
        ScilabEditorPane second = edt(() -> {
            // Toggling splits the tab into a second pane on the same document, with each pane
            // pointing at the other.
            editor.toggleSplit(pane);
            return pane.getOtherPaneInSplit();
        });
        assertTrue(second != null && second.getDocument() == pane.getDocument() && second.getOtherPaneInSplit() == pane);
        edt(() -> {
            // An insert through the second pane reaches the page because both panes share one
            // document.
            second.getDocument().insertString(0, "z", null);
            return null;
        });
        waitForPageText("za = 1;\n");
        edt(() -> {
            // Toggling again joins the views: the split pane is gone and the first pane is once
            // more the tab's pane.
            editor.toggleSplit(pane);
            return null;
        });
        assertNull(edt(pane::getSplitPane));
        assertEquals(pane, edt(editor::getTextPane));
    }

    @Test
    void aFileChangedOnDiskIsReloadedAfterAsking() throws Exception {
        edt(() -> {
            // The unsaved x makes the document modified, so the reload must ask before dropping
            // the edit.
            pane.getDocument().insertString(0, "x", null);
            return null;
        });
        Files.writeString(file.toPath(), "new\n");
        // Moving the time stamp five seconds past the write makes it differ from the one seen at
        // opening, even on file systems with coarse times.
        assertTrue(file.setLastModified(file.lastModified() + 5000));
        // invokeLater is used because the check opens a modal question that blocks its caller
        // until it is answered.
        SwingUtilities.invokeLater(pane::updateInfosWhenFocused);
        AbstractButton yes = null;
        // Polls up to 100 times, 100 ms apart, for a showing dialog that has a Yes button.
        for (int i = 0; i < 100 && yes == null; i++) {
            Thread.sleep(100);
            yes = edt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        return SciNotesTest.findButton(w, "Yes");
                    }
                }
                return null;
            });
        }
        assertTrue(yes != null, "no reload question");
        AbstractButton pressed = yes;
        edt(() -> {
            pressed.doClick();
            return null;
        });
        // After Yes the document holds the disk text, and the unsaved x is gone.
        waitFor(() -> pane.getText().equals("new\n"));
    }
}
