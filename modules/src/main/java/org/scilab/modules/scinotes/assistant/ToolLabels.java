package org.scilab.modules.scinotes.assistant;

/**
 * Display labels for the Scilab tools the agent can call.
 *
 * <p>Each known tool name is mapped to a fixed short label and to the input
 * key holding its primary argument. Free text can be scanned for a known tool
 * name, the longest match winning.
 */
final class ToolLabels {

    /** Tool name → [English label, context key in the input JSON]. */
    private static final String[][] TOOLS = {
        {"execute_scilab_code",    "Executing Scilab code", "code"},
        {"get_figure",             "Capturing figure",      null},
        {"get_variable",           "Reading variable",      "name"},
        {"list_variables",         "Listing variables",     null},
        {"last_error",             "Reading last error",    null},
        {"scilab_help_search",     "Searching help",        "query"},
        {"scilab_help",            "Reading help",          "function"},
        {"load_skill",             "Loading skill",         "name"},
        {"get_editor_content",     "Reading editor",        null},
        {"get_editor_selection",   "Reading selection",     null},
        {"get_editor_filename",    "Reading filename",      null},
        {"edit_editor_text",       "Editing in editor",     "old_string"},
        {"set_editor_content",     "Writing to editor",     "content"},
        {"replace_editor_selection", "Replacing selection", "content"},
        {"open_file_in_editor",    "Opening file",          "path"},
    };

    private ToolLabels() { }

    /** Return the English label for a tool name, or {@code null} if unknown. */
    static String label(String toolName) {
        // Linear scan; the first row with an equal name wins. A null name matches nothing.
        for (String[] t : TOOLS) {
            if (t[0].equals(toolName)) {
                return t[1];
            }
        }
        return null;
    }

    /** Return the input key that holds the tool's primary argument, or {@code null}. */
    static String contextKey(String toolName) {
        for (String[] t : TOOLS) {
            if (t[0].equals(toolName)) {
                // A null entry means the tool has no primary argument to display.
                return t[2];
            }
        }
        return null;
    }

    /**
     * Find a known tool name embedded in free text. Returns the longest match
     * found, so {@code "scilab_help_search"} is preferred over
     * {@code "scilab_help"}. Returns {@code null} if no known name appears.
     */
    static String findIn(String message) {
        if (message == null) {
            return null;
        }
        String best = null;
        for (String[] t : TOOLS) {
            // Only the first boundary-matched occurrence of each name counts; later ones cannot
            // change the result.
            int idx = message.indexOf(t[0]);
            while (idx >= 0) {
                // Boundary check: the char before must not be alphanumeric, the
                // char after must be neither alphanumeric nor an underscore.
                boolean leftOk = (idx == 0) || !Character.isLetterOrDigit(message.charAt(idx - 1));
                int end = idx + t[0].length();
                // The underscore rule on the right is what rejects "scilab_help" inside
                // "scilab_help_search". On the left, an underscore is accepted.
                boolean rightOk = (end == message.length()) || !(Character.isLetterOrDigit(message.charAt(end)) || message.charAt(end) == '_');
                if (leftOk && rightOk) {
                    // Only a strictly longer name replaces best, so between equal lengths the
                    // earlier row in TOOLS is kept.
                    if (best == null || t[0].length() > best.length()) {
                        best = t[0];
                    }
                    break;
                }
                // Retries one character later so overlapping occurrences are still examined.
                idx = message.indexOf(t[0], idx + 1);
            }
        }
        return best;
    }
}
