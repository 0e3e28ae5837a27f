// Stand-in for the interpreter's high-level exec management (see InterpreterManagement).
package org.scilab.modules.action_binding.highlevel;

import org.scilab.modules.action_binding.InterpreterManagement;

/** High-level control of the queued executions. */
public final class ScilabInterpreterManagement {
    private ScilabInterpreterManagement() { }

    /** Release the callers still waiting on requests that were aborted before their notify(...). */
    public static void releaseAbortedScilabExecs() {
        InterpreterManagement.releaseAborted();
    }
}
