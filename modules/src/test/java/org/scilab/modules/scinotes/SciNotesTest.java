/*
 * Tests opening, saving, reloading and closing files in a SciNotes window. Also holds helpers the
 * other editor tests share: assumeEditor skips tests where the browser editor cannot run, edt runs
 * work on the Swing thread and returns its result, waitFor polls a check there, and findButton
 * looks up a dialog button by its text. Each test creates a window after assumeEditor and writes
 * its files into a temporary directory; teardown clears modified flags before closing the window.
 * To answer a dialog, a test starts the action with invokeLater, polls for the shown dialog and
 * clicks the named button.
 */
package org.scilab.modules.scinotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SciNotesTest {

    @TempDir
    Path dir;
    SciNotes editor;

    @BeforeEach
    void open() throws Exception {
        assumeEditor();
        editor = edt(SciNotes::new);
    }

    /** The editor's tabs hold the browser-based editor: an X display and the browser natives are needed. */
    public static void assumeEditor() {
        // Skips the test, rather than failing it, when there is no display or os.arch is not
        // amd64.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs an X display (xvfb-run)");
        String arch = System.getProperty("os.arch");
        Assumptions.assumeTrue("amd64".equals(arch), "no browser natives exist for " + arch);
    }

    /** Runs check on the Swing thread until it holds, as the editor page answers asynchronously. */
    static void waitFor(Callable<Boolean> check) throws Exception {
        // Gives up after 30 seconds, checking every 200 ms.
        long deadline = System.currentTimeMillis() + 30000;
        while (!edt(check)) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for the editor page");
            Thread.sleep(200);
        }
    }

    @AfterEach
    void close() throws Exception {
        if (editor != null) {
            edt(() -> {
                // Modified flags are cleared so that closeSciNotes closes without a save question.
                for (int i = 0; i < editor.getTabPane().getTabCount(); i++) {
                    ((ScilabDocument) editor.getTextPane(i).getDocument()).setContentModified(false);
                }
                return editor.closeSciNotes();
            });
        }
    }

    /**
     * Runs task on the Swing thread with invokeAndWait and hands back its result. An exception the
     * task throws is kept and rethrown on the calling thread. Callers must not be on the Swing
     * thread themselves, since invokeAndWait refuses to run from it.
     */
    public static <T> T edt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /**
     * Writes text into this test's temporary directory and returns the file.
     */
    File file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    @Test
    void openingAFileShowsItsTextAndName() throws Exception {
        File f = file("a.sce", "x = 1;\ndisp(x);\n");
        ScilabEditorPane pane = edt(() -> {
            editor.openFile(f.getPath(), 0, null);
            return editor.getTextPane();
        });
        assertEquals("x = 1;\ndisp(x);\n", pane.getText());
        // The pane's name is the file's absolute path, which the info bar also shows.
        assertEquals(f.getAbsolutePath(), pane.getName());
        assertEquals("a.sce", editor.getTabPane().getTitleAt(0));
        assertEquals(f.getAbsolutePath(), editor.getInfoBar().getText());
    }

    @Test
    void editingMarksTheTabAndSavingWritesKeepingLineEnds() throws Exception {
        // The file uses CRLF while the insert uses a bare LF. The saved file has CRLF on every
        // line, so the file's line ending is kept and applied to new text.
        File f = file("b.sce", "a = 1;\r\nb = 2;\r\n");
        edt(() -> {
            editor.openFile(f.getPath(), 0, null);
            editor.getTextPane().getDocument().insertString(0, "// c\n", null);
            return null;
        });
        assertEquals("*b.sce", editor.getTabPane().getTitleAt(0));
        assertTrue(edt(() -> editor.save(0, false)));
        assertEquals("// c\r\na = 1;\r\nb = 2;\r\n", Files.readString(f.toPath(), StandardCharsets.UTF_8));
        assertEquals("b.sce", editor.getTabPane().getTitleAt(0));
        // Saving clears both the star and the modified flag.
        assertFalse(((ScilabDocument) editor.getTextPane().getDocument()).isContentModified());
    }

    @Test
    void openingAnOpenFileSelectsItsTabAtTheLine() throws Exception {
        File a = file("a.sci", "l1\nl2\nl3\n");
        File b = file("b.sci", "other\n");
        edt(() -> {
            editor.openFile(a.getPath(), 0, null);
            editor.openFile(b.getPath(), 0, null);
            return null;
        });
        // The page moves the caret once it shows the document, so the request is repeated until then.
        waitFor(() -> {
            editor.openFile(dir.resolve("x/../a.sci").toString(), 3, null);
            return editor.getTextPane().getCaretPosition() == 6;
        });
        assertEquals(2, editor.getTabPane().getTabCount());
        assertEquals(0, editor.getTabPane().getSelectedIndex());
    }

    @Test
    void aFileChangedOnDiskIsDetected() throws Exception {
        File f = file("c.sce", "v1\n");
        ScilabEditorPane pane = edt(() -> {
            editor.openFile(f.getPath(), 0, null);
            return editor.getTextPane();
        });
        assertFalse(pane.checkExternalModif());
        Files.writeString(f.toPath(), "v2\n");
        // Moving the time stamp five seconds past the write makes it differ from the one seen at
        // opening, even on file systems with coarse times.
        assertTrue(f.setLastModified(f.lastModified() + 5000));
        // The check reports false before the disk change, true after it, and false again once the
        // reload is done.
        assertTrue(pane.checkExternalModif());
        // The page applies the reload once it holds the document, so it is asked again until then.
        waitFor(() -> {
            editor.reload(0);
            return pane.getText().equals("v2\n");
        });
        assertFalse(pane.checkExternalModif());
    }

    @Test
    void closingAModifiedTabAsksFirst() throws Exception {
        File f = file("d.sce", "text\n");
        edt(() -> {
            editor.openFile(f.getPath(), 0, null);
            editor.getTextPane().getDocument().insertString(0, "new ", null);
            return null;
        });
        // Cancel keeps the tab and makes closeTabAt return false. No closes the tab without
        // saving, which leaves the file as it was.
        assertFalse(closeAnswering("Cancel"));
        assertEquals(1, editor.getTabPane().getTabCount());
        assertTrue(closeAnswering("No"));
        assertEquals(0, editor.getTabPane().getTabCount());
        assertEquals("text\n", Files.readString(f.toPath()));
    }

    /** Closes the first tab and presses the button labelled answer in the dialog it opens. */
    boolean closeAnswering(String answer) throws Exception {
        AtomicReference<Boolean> closed = new AtomicReference<>();
        // invokeLater is used because closeTabAt waits in a modal question; its answer is stored
        // when it returns.
        SwingUtilities.invokeLater(() -> closed.set(editor.closeTabAt(0)));
        AbstractButton button = null;
        // Polls up to 100 times, 50 ms apart, for a showing dialog that holds the wanted button.
        for (int i = 0; i < 100 && button == null; i++) {
            Thread.sleep(50);
            button = edt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        return findButton(w, answer);
                    }
                }
                return null;
            });
        }
        AbstractButton pressed = button;
        edt(() -> {
            pressed.doClick();
            return null;
        });
        // An empty task on the Swing thread waits behind the click, so closeTabAt has returned
        // before its answer is read.
        edt(() -> null);
        return closed.get();
    }

    /**
     * Searches the component tree of c depth first for a button whose text equals text, returning
     * the first match or null when there is none.
     */
    static AbstractButton findButton(java.awt.Container c, String text) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof java.awt.Container) {
                AbstractButton found = findButton((java.awt.Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
