package org.scilab.modules.scinotes.actions;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.scilab.modules.action_binding.InterpreterManagement;
import org.scilab.modules.scinotes.MonacoEditorPane;
import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;
import org.scilab.modules.scinotes.utils.SciNotesMessages;

/**
 * An action that runs code in the interpreter or drives the debugger. It is enabled while the
 * window's debug session allows its command (all are, until a session says otherwise).
 */
public abstract class DebugCommandAction extends DefaultAction {

    /** The commands, indices in the availability of a window. */
    protected static final int CONTINUE_OR_DEBUG = 0;
    protected static final int EXECUTE = 6;
    private static final Map<SciNotes, boolean[]> AVAILABILITY = Collections.synchronizedMap(new WeakHashMap<>());

    private final int command;

    protected DebugCommandAction(String label, SciNotes editor, int command) {
        super(label, editor);
        this.command = command;
    }

    /** Sets which debug commands the window's actions can run now. */
    public static void updateAvailability(SciNotes editor, boolean continueOrDebug, boolean pause, boolean stepOver, boolean stepIn, boolean stepOut,
                                          boolean disconnect, boolean execute) {
        AVAILABILITY.put(editor, new boolean[] {continueOrDebug, pause, stepOver, stepIn, stepOut, disconnect, execute});
    }

    @Override
    public boolean isEnabled() {
        boolean[] available = AVAILABILITY.get(getEditor());
        return super.isEnabled() && (available == null || available[command]);
    }

    /** Runs the command when it is enabled. */
    @Override
    public void doAction() {
        if (isEnabled()) {
            run();
        }
    }

    /** Does the action's work. */
    protected abstract void run();

    /** Runs code (a plain run). */
    protected void exec(String code) {
        exec(code, false);
    }

    /**
     * Runs code through the window's debug session when it can take it; else, unless the session is busy, queues it
     * for the interpreter.
     */
    protected void exec(String code, boolean debug) {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (pane instanceof MonacoEditorPane) {
            MonacoEditorPane monaco = (MonacoEditorPane) pane;
            if (monaco.executeFileThroughDap(code, false, debug)) {
                return;
            }
            if (monaco.isDebugSessionBusy()) {
                getEditor().getInfoBar().setText(SciNotesMessages.DEBUG_SESSION_BUSY);
                return;
            }
        }
        InterpreterManagement.requestScilabExec(code);
    }

    /** The interpreter's call that runs the file at path. */
    protected static String execFile(String path) {
        return "exec(" + quote(path) + ", -1)";
    }

    /** The interpreter's string literal of s. */
    static String quote(String s) {
        return "\"" + s.replace("\"", "\"\"").replace("'", "''") + "\"";
    }
}
