/*
 * Holds the editor's English interface texts as string constants, in two groups: general editor
 * texts first, then the texts of the debug session. Several of them are format patterns with one
 * %s placeholder, which is filled in before the text is shown.
 */
package org.scilab.modules.scinotes.utils;

/**
 * The editor's texts, in English.
 */
public final class SciNotesMessages {

    /**
     * The editor's name, also concatenated at compile time into the start of ABOUT_TEXT, so a
     * change here changes that text too.
     */
    public static final String SCILAB_EDITOR = "SciNotes";
    public static final String UNTITLED = "Untitled";
    public static final String NEW = "New";
    public static final String OPEN = "Open";
    public static final String PRINT = "Print";
    public static final String CLOSE = "Close";
    public static final String UNDO = "Undo";
    public static final String REDO = "Redo";
    public static final String RELOAD = "Reload";
    public static final String SAVE = "Save";
    public static final String CUT = "Cut";
    public static final String COPY = "Copy";
    public static final String PASTE = "Paste";
    public static final String SELECT_ALL = "Select all";
    public static final String OPEN_URL = "Open URL";
    public static final String EVALUATE_SELECTION = "Evaluate selection";
    public static final String LOAD_INTO_SCILAB = "Load into the console";
    public static final String EXECUTE_FILE = "Execute file";
    public static final String SAVE_AND_EXECUTE = "Save and execute";
    public static final String HELP_ON_KEYWORD = "Help on keyword";
    public static final String SELECT_BLOCK = "Select block";
    public static final String SET_ANCHOR = "Set anchor";
    public static final String SPLIT_VIEW = "Split or join the view";
    public static final String SEARCH_FILES = "Search in files";
    public static final String SEARCH_WORD_IN_FILES = "Search word in files";
    public static final String SEARCH_WORD = "Word to search for:";
    /**
     * One %s placeholder for the searched word: formatting it with x gives "No file holds x.".
     */
    public static final String NO_FILE_FOUND = "No file holds %s.";
    public static final String CLONE_IN_NEW_WINDOW = "Open in a new window";
    public static final String MOVE_TO_NEW_WINDOW = "Move to a new window";
    public static final String PRINT_PREVIEW = "Print preview";
    /**
     * One %s placeholder, filled with the text that describes why printing failed.
     */
    public static final String COULD_NOT_PRINT = "Could not print: %s";
    public static final String ABOUT = "About";
    /**
     * Starts with SCILAB_EDITOR, breaks the line, and ends with a %s after "Java ", so formatting
     * it with a version string v gives a second line that reads "Java v".
     */
    public static final String ABOUT_TEXT = SCILAB_EDITOR + ": the editor of the interpreter's script files.\nJava %s";
    public static final String READ_ONLY = "read-only";
    public static final String BINARY = "binary";
    /**
     * The %s receives the file's name; ASK_TO_RELOAD and COULD_NOT_OPEN_FILE below use their %s
     * the same way.
     */
    public static final String MODIFIED = "The file %s has been modified. Save it?";
    public static final String ASK_TO_RELOAD = "The file %s has been modified outside the editor. Reload it?";
    public static final String EXTERNAL_MODIFICATION_INFO = "The file has been modified outside the editor.";
    public static final String COULD_NOT_SAVE_FILE = "Could not save the file.";
    public static final String COULD_NOT_OPEN_FILE = "Could not open the file %s.";
    public static final String SCINOTES_ERROR = "Editor error";

    /**
     * From here on, the texts of the debug session: its mode, its breakpoint markers and settings,
     * its states, and its connection errors.
     */
    public static final String DEBUG_NOT_IN_DEBUG_MODE = "Not in debug mode.";
    public static final String DEBUG_SESSION_BUSY = "The debug session is busy.";
    /**
     * The %s comes first: formatting with a value v gives "v leaves debug mode".
     */
    public static final String DEBUG_LEAVE_HINT = "%s leaves debug mode";
    public static final String DEBUG_BREAKPOINT = "Breakpoint";
    public static final String DEBUG_BREAKPOINT_DISABLED = "Disabled breakpoint";
    public static final String DEBUG_BREAKPOINT_FOREIGN = "Breakpoint set in another file";
    public static final String DEBUG_BREAKPOINT_NO_CODE = "No code on this line";
    public static final String DEBUG_BREAKPOINT_HIT_COUNT = "Hit count";
    public static final String DEBUG_BREAKPOINT_NO_FILE = "Save the file to set breakpoints";
    public static final String DEBUG_BREAKPOINT_ENABLED = "Enabled";
    public static final String DEBUG_BREAKPOINT_CONDITION = "Condition";
    public static final String DEBUG_BREAKPOINT_HIT_EVERY = "Break every";
    public static final String DEBUG_STOPPED_HERE = "Stopped here";
    public static final String DEBUG_STOPPED_HERE_ON_BREAKPOINT = "Stopped here on a breakpoint";
    public static final String DEBUG_STOPPED = "Stopped";
    public static final String DEBUG_STOPPED_ON_ERROR = "Stopped on an error";
    public static final String DEBUG_PAUSED_ON_BREAKPOINT = "Paused on a breakpoint";
    public static final String DEBUG_PAUSED = "Paused";
    public static final String DEBUG_RUNNING = "Running";
    public static final String DEBUG_COMPLETED = "Completed";
    public static final String DEBUG_CONNECTION_LOST = "Connection to the debugger lost";
    public static final String DEBUG_CONNECTION_FAILED = "Could not connect to the debugger";
    public static final String DEBUG_NO_RESPONSE = "The debugger does not respond";
    /**
     * Shown when the file in the editor differs from the one that was started.
     */
    public static final String DEBUG_FILE_CHANGED_SINCE_RUN = "The file changed since it was run";

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private SciNotesMessages() { }
}
