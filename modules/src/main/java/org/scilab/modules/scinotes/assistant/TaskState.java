package org.scilab.modules.scinotes.assistant;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Shared state for an assistant conversation task.
 *
 * <p>One {@code TaskState} per conversation. The volatile fields and
 * {@link #pendingEvents} are written and read from different threads.
 */
final class TaskState {

    // ── Event type constants ──
    static final String EVT_THINKING    = "thinking";
    static final String EVT_TOOL_USE    = "tool_use";
    static final String EVT_TOOL_RESULT = "tool_result";
    static final String EVT_TEXT        = "text";
    static final String EVT_STATUS      = "status";

    /** Set to {@code true} on completion. */
    volatile boolean complete = false;
    /** Final result text from the agent (volatile for cross-thread visibility). */
    volatile String result = "";
    /** Total cost reported for the task. */
    volatile double cost = 0;
    /** Token usage reported for the turn; zero if not reported. */
    volatile long tokensIn = 0;
    volatile long tokensOut = 0;
    /** Running count of streamed text characters, for a live estimate. */
    volatile long liveEstChars = 0;
    /** Whether the task ended with an error. */
    volatile boolean isError = false;
    /** Error description if the task failed. */
    volatile String errorMessage = "";
    /** Session id reported for the task (empty if none). */
    volatile String sessionId = "";

    /** Hook invoked to abort a turn. */
    volatile Runnable cancelHook = null;

    /** Hook invoked with a user's answer (option key, custom text). */
    volatile BiConsumer<String, String> answerHook = null;

    /** Accumulated response text from streamed events. */
    final StringBuilder texts = new StringBuilder();

    /** Pending events to be flushed to the UI. */
    final List<String> pendingEvents = new ArrayList<>();

    /** Add a streamed event to the pending display queue. */
    void emitEvent(String type, String message) {
        // The type is inserted unescaped, so it must be a JSON-safe string such as the EVT_
        // constants. Only the message is escaped.
        String json = "{\"type\":\"" + type + "\",\"message\":\"" + JsonUtil.escape(message) + "\"}";
        // Readers that drain pendingEvents must lock on the same list.
        synchronized (pendingEvents) {
            pendingEvents.add(json);
        }
    }

    /** Add a pre-built JSON event string to pending events. */
    void emitJson(String jsonStr) {
        synchronized (pendingEvents) {
            pendingEvents.add(jsonStr);
        }
    }

    /**
     * Accumulate streamed assistant text. Concatenated directly so it
     * reassembles the exact model output, and also queued as a text event.
     */
    void appendStreamedText(String delta) {
        texts.append(delta);
        // Counts UTF-16 chars, not bytes or tokens.
        liveEstChars += delta.length();
        emitEvent(EVT_TEXT, delta);
    }

    /**
     * Mark the start of a new assistant message within the turn so a follow-up
     * text block renders as its own paragraph rather than glued to the
     * previous one.
     */
    void startNewMessage() {
        int n = texts.length();
        // An empty buffer, or one already ending in a newline, is left as is. Otherwise the next
        // message starts after a blank line.
        if (n > 0 && texts.charAt(n - 1) != '\n') {
            texts.append("\n\n");
        }
    }
}
