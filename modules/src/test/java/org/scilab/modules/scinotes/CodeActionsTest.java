/*
 * Drives the editor's actions through a real editor window and a running interpreter: running
 * files and selections, debug runs and breakpoints, block selection, paragraph moves, and anchors
 * in the navigator. Each test gets a fresh editor in open, then writes its script to a.sce in a
 * temporary directory and opens it with openText, which also sets pane. Before closing the editor,
 * close clears the modified flag, so the editor holds no unsaved changes at that point. Editor
 * calls go through edt on the event thread, and interpreter output is gathered by
 * interpreterOutput.
 */
package org.scilab.modules.scinotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.scilab.modules.scinotes.SciNotesTest.edt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.scilab.modules.action_binding.InterpreterManagement;
import org.scilab.modules.action_binding.utils.Signal;
import org.scilab.modules.scinotes.actions.DebugCommandAction;
import org.scilab.modules.scinotes.actions.DebugContinueAction;
import org.scilab.modules.scinotes.actions.EvaluateSelectionAction;
import org.scilab.modules.scinotes.actions.ExecuteFileIntoScilabAction;
import org.scilab.modules.scinotes.actions.NextParagraphAction;
import org.scilab.modules.scinotes.actions.PreviousParagraphAction;
import org.scilab.modules.scinotes.actions.SaveAndExecuteFileAction;
import org.scilab.modules.scinotes.actions.SelectBlockAction;
import org.scilab.modules.scinotes.actions.SetAnchorAction;

class CodeActionsTest {

    @TempDir
    Path dir;
    SciNotes editor;
    ScilabEditorPane pane;

    @BeforeEach
    void open() throws Exception {
        SciNotesTest.assumeEditor();
        editor = edt(SciNotes::new);
    }

    @AfterEach
    void close() throws Exception {
        // editor stays null when assumeEditor skipped the test, and then there is nothing to
        // close.
        if (editor != null) {
            edt(() -> {
                ((ScilabDocument) pane.getDocument()).setContentModified(false);
                return editor.closeSciNotes();
            });
        }
    }

    void openText(String text) throws Exception {
        // Every test uses the same name, a.sce; breakpointsMoveWithLinesInsertedAboveThem relies
        // on that to store breakpoints under this path before the file is opened.
        File f = Files.writeString(dir.resolve("a.sce"), text).toFile();
        pane = edt(() -> {
            editor.openFile(f.getPath(), 0, null);
            return editor.getTextPane();
        });
    }

    /** What the interpreter printed while running the requests run queues. */
    static String interpreterOutput(Runnable run) throws Exception {
        // The marker notify('ran') is queued after whatever run queued, and the capture stops only
        // once the 'ran' signal arrives, so the earlier requests have printed first.
        InterpreterManagement.startScilabOutputCapture(0);
        SwingUtilities.invokeAndWait(run);
        InterpreterManagement.requestScilabExec("notify('ran')");
        Signal.wait("ran");
        return InterpreterManagement.stopScilabOutputCapture();
    }

    @Test
    void executeFileRunsTheFileInTheInterpreter() throws Exception {
        openText("disp('from file')\n");
        String out = interpreterOutput(() -> new ExecuteFileIntoScilabAction("", editor).doAction());
        // The file runs as exec of its absolute path with -1, and each executed line is echoed
        // before its output.
        assertTrue(out.contains("--> exec(\"" + new File(pane.getName()).getAbsolutePath() + "\", -1)"), out);
        assertTrue(out.contains("--> disp('from file')\nfrom file\n"), out);
    }

    @Test
    void evaluateSelectionRunsOnlyTheSelection() throws Exception {
        openText("disp('a')\ndisp('b')\n");
        String out = interpreterOutput(() -> {
            // Offsets 10 to 19 cover exactly "disp('b')": the first line, "disp('a')" and its
            // newline, takes offsets 0 to 9.
            pane.select(10, 19);
            new EvaluateSelectionAction("", editor).doAction();
        });
        assertEquals("--> disp('b')\nb\n", out);
    }

    @Test
    void executeActionsWaitWhileTheDebugSessionForbidsThem() throws Exception {
        openText("disp('a')\n");
        String out = interpreterOutput(() -> {
            // With these availability flags the execute action must run nothing, so the capture
            // stays empty.
            DebugCommandAction.updateAvailability(editor, true, false, false, false, false, false, false);
            new ExecuteFileIntoScilabAction("", editor).doAction();
        });
        assertEquals("", out);
    }

    @Test
    void debugRunStopsInTheSessionUntilContinued() throws Exception {
        openText("a = 1\nb = 2\n");
        MonacoEditorPane monaco = (MonacoEditorPane) pane;
        // Starts the debug run only while the session is idle, and repeats until the session
        // reports busy.
        SciNotesTest.waitFor(() -> {
            if (!monaco.isDebugSessionBusy()) {
                new SaveAndExecuteFileAction("", editor, true).doAction();
            }
            return monaco.isDebugSessionBusy();
        });
        // Checking again a second later shows that the run stays stopped instead of finishing on
        // its own.
        Thread.sleep(1000);
        assertTrue(edt(monaco::isDebugSessionBusy), "a debug run stops at its first line");
        SciNotesTest.waitFor(() -> {
            new DebugContinueAction("", editor).doAction();
            return !monaco.isDebugSessionBusy();
        });
    }

    @Test
    void breakpointsMoveWithLinesInsertedAboveThem() throws Exception {
        String path = dir.resolve("a.sce").toFile().getCanonicalPath(), moved = "[{\"line\":3,\"enabled\":true}]";
        SciNotesBreakpointStore store = SciNotesBreakpointStore.getInstance();
        store.replaceBreakpoints(path, java.util.List.of(new SciNotesBreakpointStore.Breakpoint(2, true, null, null)));
        openText("a = 1\nb = 2\n");
        MonacoEditorPane monaco = (MonacoEditorPane) pane;
        // Repeats the debug-adapter run of "1;" until the call returns true.
        SciNotesTest.waitFor(() -> monaco.executeFileThroughDap("1;", false, false));
        edt(() -> {
            // Inserting "x = 0\n" at offset 0 pushes every line down by one before the save.
            pane.getDocument().insertString(0, "x = 0\n", null);
            return editor.save(0, false);
        });
        SciNotesTest.waitFor(() -> moved.equals(store.getBreakpointsJson(path)));
        // A save reports the page's breakpoints again: they stayed on the moved line.
        edt(() -> editor.save(0, true));
        Thread.sleep(1000);
        assertEquals(moved, store.getBreakpointsJson(path));
    }

    @Test
    void selectBlockSelectsTheEnclosingFunction() throws Exception {
        String function = "function y = f(x)\n  if x > 0 then\n    y = x;\n  end\n  y = x(end) + 1;\nendfunction";
        openText("a = 1;\n" + function + "\nb = 2;\n");
        String selected = edt(() -> {
            // The caret in "y = x(end) + 1" is inside no inner block, so the whole function is
            // selected; the end inside x(end) does not close it.
            pane.setCaretPosition(pane.getText().indexOf("+ 1"));
            new SelectBlockAction("", editor).doAction();
            return pane.getSelectedText();
        });
        assertEquals(function, selected);
        assertEquals("if x > 0 then\n    y = x;\n  end", edt(() -> {
            // Inside the if, only the innermost block is selected: from "if" to its "end", without
            // the leading indentation.
            pane.setCaretPosition(pane.getText().indexOf("y = x;"));
            new SelectBlockAction("", editor).doAction();
            return pane.getSelectedText();
        }));
    }

    @Test
    void paragraphsMoveTheCaret() throws Exception {
        openText("a\nb\n\nc\nd\n\ne\n");
        // From offset 0, the next paragraph starts at 5, the "c" after the empty line.
        assertEquals(5, (int) edt(() -> {
            new NextParagraphAction("", editor).doAction();
            return pane.getCaretPosition();
        }));
        assertEquals(5, (int) edt(() -> {
            // Offset 8 is just after "d", so moving back lands on the start of that paragraph at
            // 5; a second move from 5 goes to 0.
            pane.setCaretPosition(8);
            new PreviousParagraphAction("", editor).doAction();
            return pane.getCaretPosition();
        }));
        assertEquals(0, (int) edt(() -> {
            new PreviousParagraphAction("", editor).doAction();
            return pane.getCaretPosition();
        }));
    }

    @Test
    void navigatorGoesToAnAnchorSetOnTheCaretLine() throws Exception {
        openText("function f(a, b)\nendfunction\nx = 1;\ny = 2;\n");
        // SetAnchorAction asks for the anchor name in a dialog. Queuing it with invokeLater leaves
        // this thread free to find that dialog and fill it in.
        SwingUtilities.invokeLater(() -> {
            pane.setCaretPosition(pane.getText().indexOf("y = 2"));
            new SetAnchorAction("", editor).doAction();
        });
        JTextField field = null;
        // Polls up to 100 times, 50 ms apart, for a showing dialog that holds a text field.
        for (int i = 0; i < 100 && field == null; i++) {
            Thread.sleep(50);
            field = edt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        return find(w, JTextField.class);
                    }
                }
                return null;
            });
        }
        JTextField name = field;
        edt(() -> {
            name.setText("here");
            SciNotesTest.findButton(SwingUtilities.getWindowAncestor(name), "OK").doClick();
            return null;
        });
        // Line index 3 is "y = 2;". Once that line is marked as an anchor, the caret is reset to 0
        // and the navigator is added, which ends the loop, so the later caret check starts from 0.
        for (int i = 0; i < 100 && pane.getCaretPosition() != 0; i++) {
            Thread.sleep(20);
            edt(() -> {
                Element root = pane.getDocument().getDefaultRootElement();
                if (((ScilabDocument.ScilabLeafElement) root.getElement(3)).isAnchor()) {
                    pane.setCaretPosition(0);
                    editor.addNavigator();
                }
                return null;
            });
        }
        JList<?> list = edt(() -> find(editor.getNavigator(), JList.class));
        // The navigator lists the function's header first and then the anchor as "@ " plus its
        // name.
        assertEquals("function f(a, b)", list.getModel().getElementAt(0));
        assertEquals("@ here", list.getModel().getElementAt(1));
        // Selecting the anchor entry must move the caret from 0 to the start of "y = 2".
        assertEquals(pane.getText().indexOf("y = 2"), (int) edt(() -> {
            list.setSelectedIndex(1);
            return pane.getCaretPosition();
        }));
    }

    /**
     * Depth-first search that checks each child and then searches inside it before going on to the
     * next sibling, so it returns the first match in that order, or null when nothing matches.
     */
    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
