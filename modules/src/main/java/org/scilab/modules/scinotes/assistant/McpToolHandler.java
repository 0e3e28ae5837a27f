package org.scilab.modules.scinotes.assistant;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.scilab.modules.graphic_export.FileExporter;
import org.scilab.modules.graphic_objects.ScilabNativeView;
import org.scilab.modules.scinotes.MonacoEditorPane;
import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabDocument;
import org.scilab.modules.scinotes.ScilabEditorPane;

/**
 * Dispatches MCP tool calls from the assistant to the Scilab session and the
 * SciNotes editor.
 */
final class McpToolHandler {

    private static final Logger LOG = Logger.getLogger(McpToolHandler.class.getName());

    /** Schema of the optional `path` property shared by the editor tools. */
    private static final String PATH_PROP = "\"path\":{\"type\":\"string\",\"description\":\"Path of an OPEN editor tab, as on the 'File:' line of get_editor_content (default: the file you are working on)\"}";

    private McpToolHandler() {}

    /**
     * Entry point for tool calls.
     */
    static String callTool(String name, String argumentsJson) {
        LOG.info("Tool call: " + name + " args=" + argumentsJson);
        SessionLogger.toolCall(name, argumentsJson);
        long t0 = System.currentTimeMillis();
        String result = dispatchTool(name, argumentsJson);
        // The elapsed time covers the whole dispatch, including any EDT wait or Scilab execution.
        SessionLogger.toolResult(name, resultPreview(result), System.currentTimeMillis() - t0);
        return result;
    }

    /**
     * Result for the log: a base64 PNG is replaced by a size marker.
     */
    private static String resultPreview(String result) {
        // This prefix is the one getFigure puts on its markdown image, so successful figure
        // results are logged as a length instead of the whole base64 payload.
        if (result != null && result.startsWith("![figure](data:image/png;base64,")) {
            return "[png figure, " + result.length() + " chars]";
        }
        return result;
    }

    private static String dispatchTool(String name, String argumentsJson) {
        switch (name) {
            case "execute_scilab_code":
                return executeScilabCode(argumentsJson);
            case "get_variable":
                return getVariable(argumentsJson);
            case "list_variables":
                return listVariables();
            case "last_error":
                return lastError();
            case "scilab_help":
                return scilabHelp(argumentsJson);
            case "scilab_help_search":
                return scilabHelpSearch(argumentsJson);
            case "load_skill":
                return loadSkill(argumentsJson);
            case "get_figure":
                return getFigure(argumentsJson);
            case "get_editor_content":
                return getEditorContent(argumentsJson);
            case "edit_editor_text":
                return editEditorText(argumentsJson);
            case "set_editor_content":
                return setEditorContent(argumentsJson);
            case "replace_editor_selection":
                return replaceEditorSelection(argumentsJson);
            case "open_file_in_editor":
                return openFileInEditor(argumentsJson);
            default:
                return "Unknown tool: " + name;
        }
    }

    private static String executeScilabCode(String argumentsJson) {
        String code = JsonUtil.extractString(argumentsJson, "code");
        if (code == null || code.isEmpty()) {
            return "Error: missing 'code' argument";
        }
        String result = CommandServer.executeCommand(code, false);
        if (result == null) {
            return "Error: failed to queue command";
        }
        return result;
    }

    private static String getVariable(String argumentsJson) {
        String varName = JsonUtil.extractString(argumentsJson, "name");
        if (varName == null || varName.isEmpty()) {
            return "Error: missing 'name' argument";
        }
        String code = "disp(" + varName + ")";
        String result = CommandServer.executeCommand(code, false, 60000L);
        if (result == null) {
            return "Error: failed to get variable '" + varName + "'";
        }
        return result;
    }

    /**
     * The Scilab snippet reads each property through execstr with errcatch, so one unreadable
     * variable leaves "?" in its row instead of aborting the listing. %_y starts at -1 so that a
     * failed type() matches none of the listed codes. A size is printed for those type codes and
     * for any type that defines a %<typeof>_size overload. The temporaries are cleared at the end
     * so they do not stay in the workspace.
     */
    private static String listVariables() {
        // One line per user variable: name, typeof and size (size only for
        // types that support it).
        String code = "%_n = who_user(%f);\n"
                + "for %_k = 1:size(%_n, \"*\")\n"
                // %_t holds the real typeof; "?" only when it cannot be read
                + "    %_t = \"?\"; %_s = \"?\";\n"
                + "    execstr(\"%_t = typeof(\" + %_n(%_k) + \")\", \"errcatch\");\n"
                + "    %_y = -1;\n"
                + "    execstr(\"%_y = type(\" + %_n(%_k) + \")\", \"errcatch\");\n"
                + "    if or(%_y == [1 2 4 5 6 8 10 15 16]) | isdef(\"%\" + %_t + \"_size\") then\n"
                + "        execstr(\"%_s = strcat(string(size(\" + %_n(%_k) + \")), \"\"x\"\")\", \"errcatch\");\n"
                + "    end\n"
                + "    mprintf(\"%-24s %-14s %s\\n\", %_n(%_k), %_t, %_s);\n"
                + "end\n"
                + "clear %_n %_k %_t %_s %_y";
        String result = CommandServer.executeCommand(code, true, 60000L);
        if (result == null) {
            return "Error: failed to list variables";
        }
        // No output means who_user returned nothing, which is not an error.
        if (result.trim().isEmpty()) {
            return "No user variables in the workspace.";
        }
        // The header widths line up with the %-24s and %-14s columns of the mprintf format.
        return "Name                     Type           Size\n" + result;
    }

    private static String lastError() {
        // Passing %f to lasterror reads the record without clearing it, so calling this tool twice
        // reports the same error. A line number is only qualified by the function name when the
        // function is neither execstr nor exec, since for those the count starts in the executed
        // code or script.
        String code = "[%_m, %_n, %_l, %_f] = lasterror(%f);\n"
                + "if %_l > 0 then\n"
                // say where the line counts from: the function, the executed code or the script
                + "    if %_f == \"execstr\" then\n"
                + "        %_m($+1) = msprintf(\"at line %d of the executed code\", %_l);\n"
                + "    elseif %_f == \"exec\" then\n"
                + "        %_m($+1) = msprintf(\"at line %d of the executed script\", %_l);\n"
                + "    elseif %_f == \"\" then\n"
                + "        %_m($+1) = msprintf(\"at line %d\", %_l);\n"
                + "    else\n"
                + "        %_m($+1) = msprintf(\"at line %d of function %s\", %_l, %_f);\n"
                + "    end\n"
                // no line known: at least name the function that raised the error
                + "elseif %_f <> \"\" & %_f <> \"execstr\" & %_f <> \"exec\" then\n"
                + "    %_m($+1) = msprintf(\"raised by %s (line unknown: look for its calls)\", %_f);\n"
                + "end\n"
                + "if size(%_m, \"*\") > 0 then mprintf(\"%s\\n\", %_m); end\n"
                + "clear %_m %_n %_l %_f";
        String result = CommandServer.executeCommand(code, true, 30000L);
        if (result == null) {
            return "Error: failed to query last error";
        }
        if (result.trim().isEmpty()) {
            return "No error recorded in this Scilab session.";
        }
        return result;
    }

    private static String getFigure(String argumentsJson) {
        String figureIdStr = JsonUtil.extractString(argumentsJson, "figure_id");
        int figureId;

        if (figureIdStr != null && !figureIdStr.isEmpty()) {
            try {
                figureId = Integer.parseInt(figureIdStr.trim());
            } catch (NumberFormatException e) {
                return "Error: invalid figure_id '" + figureIdStr + "'";
            }
        } else {
            // Number of the current figure, printed only if a figure is open
            String gcfCode = "if winsid() <> [] then mprintf(\"%d\", gcf().figure_id); end";
            String gcfResult = CommandServer.executeCommand(gcfCode, true, 30000L);
            if (gcfResult == null || gcfResult.trim().isEmpty()) {
                return "Error: no figure open";
            }
            String gcfTrimmed = gcfResult.trim();
            // Output starting with "ERROR:" is treated as failure text, not as a figure number.
            if (gcfTrimmed.startsWith("ERROR:")) {
                return "Error: no figure open (" + gcfTrimmed + ")";
            }
            try {
                // Every non-digit is stripped before parsing. For example, " 2\n" gives 2, and
                // output with no digits throws and reaches the error branch.
                figureId = Integer.parseInt(gcfTrimmed.replaceAll("[^0-9]", ""));
            } catch (NumberFormatException e) {
                return "Error: could not determine current figure number: " + gcfTrimmed;
            }
        }

        // Get figure object reference
        int figureUID = ScilabNativeView.ScilabNativeView__getFigureFromIndex(figureId);
        // A UID of 0 means no figure has that index.
        if (figureUID == 0) {
            return "Error: figure " + figureId + " not found";
        }

        // Screen capture: what the GUI shows, uicontrols included
        if ("screen".equals(JsonUtil.extractString(argumentsJson, "mode"))) {
            String grabbed = FigureScreenCapture.capture(figureUID);
            // A null capture falls through to the PNG export below, so screen mode still returns
            // an image when capture is unavailable.
            if (grabbed != null) {
                return grabbed;
            }
            LOG.info("get_figure: screen capture unavailable, exporting figure " + figureId);
        }

        // Export to temporary PNG
        String tmpDir = System.getProperty("java.io.tmpdir").replace("\\", "/");
        // The millisecond timestamp keeps file names apart between calls. The file is deleted once
        // its bytes are read.
        String pngPath = tmpDir + "/assistant_figure_" + System.currentTimeMillis() + ".png";

        String exportError = FileExporter.fileExport(figureUID, pngPath, "png", 1.0f, 0);
        // Only a non-empty string counts as an error. Null and "" both mean the export succeeded.
        if (exportError != null && !exportError.isEmpty()) {
            return "Error: " + exportError;
        }

        File pngFile = new File(pngPath);
        if (!pngFile.exists()) {
            return "Error: figure export produced no file";
        }

        // Read PNG and encode as base64
        try {
            byte[] pngData = Files.readAllBytes(pngFile.toPath());
            String base64 = Base64.getEncoder().encodeToString(pngData);
            pngFile.delete();

            // Return as markdown image
            return "![figure](data:image/png;base64," + base64 + ")";
        } catch (IOException e) {
            return "Error reading PNG: " + e.getMessage();
        }
    }

    // =========================================================================
    // Built-in Scilab help system
    // =========================================================================

    private static String scilabHelp(String argumentsJson) {
        String functionName = JsonUtil.extractString(argumentsJson, "function");
        if (functionName == null || functionName.isEmpty()) {
            return "Error: missing 'function' argument";
        }

        ScilabHelpIndex index = ScilabHelpIndex.getInstance();
        String help = index.getHelp(functionName);
        if (help != null) {
            return help;
        }

        // Not found — suggest similar
        List<ScilabHelpIndex.SearchResult> suggestions = index.search(functionName, 5);
        if (suggestions.isEmpty()) {
            return "No documentation found for '" + functionName + "'";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("No exact match for '").append(functionName).append("'. Did you mean:\n");
        for (ScilabHelpIndex.SearchResult s : suggestions) {
            sb.append("- ").append(s.name);
            // An empty purpose omits the ": " separator rather than leaving it dangling.
            if (!s.purpose.isEmpty()) sb.append(": ").append(s.purpose);
            sb.append("\n");
        }
        return sb.toString();
    }

    private static String scilabHelpSearch(String argumentsJson) {
        String query = JsonUtil.extractString(argumentsJson, "query");
        if (query == null || query.isEmpty()) {
            return "Error: missing 'query' argument";
        }

        String limitStr = JsonUtil.extractString(argumentsJson, "limit");
        int limit = 8;
        if (limitStr != null) {
            try { limit = Integer.parseInt(limitStr); } catch (NumberFormatException ignored) {}
        }

        ScilabHelpIndex index = ScilabHelpIndex.getInstance();
        // The limit is clamped to the range 1 to 20. For example, 0 becomes 1, 50 becomes 20, and
        // an unparsable or absent limit stays at 8.
        List<ScilabHelpIndex.SearchResult> results = index.search(query, Math.max(1, Math.min(20, limit)));
        if (results.isEmpty()) {
            return "No results for '" + query + "'";
        }

        StringBuilder sb = new StringBuilder();
        for (ScilabHelpIndex.SearchResult r : results) {
            sb.append("**").append(r.name).append("**");
            if (!r.purpose.isEmpty()) sb.append(" — ").append(r.purpose);
            if (!r.syntax.isEmpty()) {
                // Show first line of syntax signature
                String sig = r.syntax.split("\n")[0];
                sb.append("\n  `").append(sig).append("`");
            }
            sb.append("\n\n");
        }
        return sb.toString();
    }

    // =========================================================================
    // Skills system
    // =========================================================================

    private static String loadSkill(String argumentsJson) {
        String name = JsonUtil.extractString(argumentsJson, "name");
        if (name == null || name.isEmpty()) {
            return "Error: missing 'name' argument";
        }
        String content = SkillRegistry.loadSkill(name);
        if (content == null) {
            return "Skill not found: " + name;
        }
        return content;
    }

    // =========================================================================
    // Editor tools (SciNotes GUI access)
    //
    // Target-file policy: the file targeted by editor tools is fixed to the
    // file active when the user SENDS the request (snapshot-at-send), or the
    // one a tool last opened/read. Clicking another tab mid-turn does NOT
    // redirect writes. Tools may be called off the EDT, hence runOnEDT().
    // =========================================================================

    /** File targeted by the current turn. */
    private static WeakReference<ScilabEditorPane> sTargetPane = new WeakReference<>(null);

    /** Once pane-pinned, the target does not drift with the active tab. */
    private static boolean sTargetPinned = false;

    /**
     * Name kept for the error message when the pinned tab is gone. An
     * untitled buffer has no disk path: falling back to the active tab would
     * write into another, unrelated file.
     */
    private static String sPinnedName = "";

    /**
     * Content as the LLM last saw it, per document, as a hash: if the user
     * edited the file behind the turn, a whole-content write would overwrite
     * their work. Weak so a closed document does not linger.
     */
    private static final Map<Document, Integer> sLastSeen =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Snapshot-at-send, called before the turn runs: whatever is active NOW is
     * what the LLM is acting on.
     */
    static void pinActiveEditor() {
        ScilabEditorPane pane = getActivePane();
        // New turn: forget what was seen before.
        sLastSeen.clear();
        pin(pane);
        if (pane != null) {
            markSeen(pane);
        }
    }

    private static void pin(ScilabEditorPane pane) {
        sTargetPane = new WeakReference<>(pane);
        // With no active pane, pinned stays false. The first resolveTarget then falls through to
        // the active pane instead of reporting a closed tab.
        sTargetPinned = pane != null;
        sPinnedName = pane != null && pane.getName() != null ? pane.getName() : "";
    }

    /**
     * Record what the LLM has seen, keyed on the document rather than the pane.
     */
    private static void markSeen(ScilabEditorPane pane) {
        sLastSeen.put(pane.getDocument(), pane.getText().hashCode());
    }

    /**
     * Guard for the full-overwrite and selection paths: returns an error message
     * if the user changed the document since the LLM last read it, else null.
     * edit_editor_text does not need it: it matches its own substring against
     * the current content.
     */
    private static String changedByUser(Target t) {
        Integer seen = sLastSeen.get(t.pane.getDocument());
        // A document with no recorded hash has never been read or written this turn, so it is let
        // through. seen is unboxed here, so the two hashes are compared by value.
        if (seen == null || seen == t.pane.getText().hashCode()) {
            return null;
        }
        return "Error: the user changed " + label(t.pane) + " in the editor since you last read it. "
                + "Nothing was written. Call get_editor_content, then make your change on the "
                + "current content (prefer edit_editor_text for targeted changes).";
    }

    private interface Edit {
        void run() throws BadLocationException;
    }

    /**
     * Runs an edit as ONE undoable step, so a single undo restores the
     * content as it was before the edit.
     */
    private static void undoableEdit(ScilabEditorPane pane, Edit edit) throws BadLocationException {
        // A Monaco pane groups edits itself and takes precedence. A ScilabDocument uses its undo
        // manager's compound edit. Any other document gets no grouping, and each change becomes
        // its own undo step.
        MonacoEditorPane monaco = pane instanceof MonacoEditorPane
                ? (MonacoEditorPane) pane : null;
        ScilabDocument doc = monaco == null && pane.getDocument() instanceof ScilabDocument
                ? (ScilabDocument) pane.getDocument() : null;
        if (monaco != null) {
            monaco.beginEditGroup();
        } else if (doc != null) {
            doc.getUndoManager().startCompoundEdit();
        }
        // The group is closed in finally, so a BadLocationException cannot leave it open and merge
        // later typing into this edit.
        try {
            edit.run();
        } finally {
            if (monaco != null) {
                monaco.endEditGroup();
            } else if (doc != null) {
                doc.getUndoManager().endCompoundEdit();
            }
        }
    }

    /** True when the pane's document has changes not yet saved. */
    private static boolean unsaved(ScilabEditorPane pane) {
        return pane.getDocument() instanceof ScilabDocument
                && ((ScilabDocument) pane.getDocument()).isContentModified();
    }

    /**
     * This works on a copy, so reordering never alters the list SciNotes keeps. If the active
     * editor is not in the list, remove returns false and it is not added.
     */
    private static List<SciNotes> editors() {
        // All editor windows, the active one first.
        List<SciNotes> list = new ArrayList<>(SciNotes.getSciNotesList());
        SciNotes active = SciNotes.getActiveEditor();
        if (active != null && list.remove(active)) {
            list.add(0, active);
        }
        return list;
    }

    private static final class Target {
        SciNotes editor;
        ScilabEditorPane pane;
        int index = -1;
        String error;
    }

    /**
     * The pane being edited, wherever it lives: unlike tab-index lookups this
     * follows the file to another editor window. Must run on the EDT.
     */
    private static Target locate(ScilabEditorPane pane) {
        Target t = new Target();
        // Editors are searched active window first, so when the same document is found in two
        // windows, the active one is returned.
        for (SciNotes editor : editors()) {
            int index = findTab(editor, pane);
            if (index >= 0) {
                t.editor = editor;
                t.index = index;
                t.pane = pane;
                return t;
            }
        }
        return t;
    }

    private static Target locate(String path) {
        Target t = new Target();
        for (SciNotes editor : editors()) {
            int index = findTab(editor, path);
            if (index >= 0) {
                t.editor = editor;
                t.index = index;
                t.pane = editor.getTextPane(index);
                return t;
            }
        }
        return t;
    }

    private static Target resolveTarget(String argumentsJson) {
        String path = JsonUtil.extractString(argumentsJson, "path");
        if (path != null && !path.isEmpty()) {
            // An explicit path CHANGES the file being worked on: later calls
            // follow that file.
            Target t = locate(path);
            if (t.pane == null) {
                t.error = "Error: no open editor tab for " + path + " — open it first with open_file_in_editor";
                return t;
            }
            // An explicit path re-pins the target even when no write follows, so a plain read with
            // path redirects later edits.
            pin(t.pane);
            return t;
        }
        // A pinned pane that is still found in any window wins over the active tab. If the weak
        // reference was cleared, or the pane is no longer in any tab, control falls to the
        // closed-tab error below.
        ScilabEditorPane pinned = sTargetPane.get();
        if (pinned != null) {
            Target t = locate(pinned);
            if (t.pane != null) {
                return t; // moved between windows: the tab follows the file
            }
        }
        if (sTargetPinned) {
            // The pinned tab no longer exists: do NOT guess another one.
            Target t = new Target();
            t.error = sPinnedName.isEmpty()
                    ? "Error: the user closed the untitled editor tab you were working on. Nothing was written. "
                        + "Do not write into another tab: tell the user and ask what to do."
                    : "Error: the user closed the editor tab of " + sPinnedName + ". Nothing was written. "
                        + "Do not write into another tab: reopen it with open_file_in_editor if it still exists "
                        + "and the user still wants the change, else tell the user.";
            return t;
        }
        // First resolution: pin NOW so the turn stays on this file even if the
        // user clicks another tab before the next tool runs.
        ScilabEditorPane active = getActivePane();
        // When no editor is active, this yields a Target with no pane, which is reported as "no
        // editor open".
        Target t = active != null ? locate(active) : new Target();
        if (t.pane == null) {
            t.error = "Error: no editor open";
            return t;
        }
        pin(t.pane);
        return t;
    }

    private static int findTab(SciNotes editor, ScilabEditorPane pane) {
        int count = editor.getTabPane().getTabCount();
        for (int i = 0; i < count; i++) {
            ScilabEditorPane p = editor.getTextPane(i);
            // Tabs are matched by document identity, not by pane, which is the same key sLastSeen
            // uses.
            if (p != null && p.getDocument() == pane.getDocument()) {
                return i;
            }
        }
        return -1;
    }

    private static int findTab(SciNotes editor, String path) {
        // Compared on canonical paths so different spellings of the same file match.
        String wanted = canonical(path);
        int count = editor.getTabPane().getTabCount();
        for (int i = 0; i < count; i++) {
            ScilabEditorPane p = editor.getTextPane(i);
            // Untitled tabs have no name and can never match a path.
            if (p != null && p.getName() != null && !p.getName().isEmpty()
                    && wanted.equals(canonical(p.getName()))) {
                return i;
            }
        }
        return -1;
    }

    private static String canonical(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            // If canonicalisation fails, the absolute path is used instead. The comparison still
            // works, but links or ".." spellings of the same file may then not match.
            return new File(path).getAbsolutePath();
        }
    }

    private static String label(ScilabEditorPane pane) {
        String name = pane.getName();
        // Only the file's base name is shown. Untitled buffers get a fixed phrase.
        return name != null && !name.isEmpty() ? new File(name).getName() : "the untitled buffer";
    }

    private static String getEditorContent(String argumentsJson) {
        return runOnEDT(() -> {
            Target t = resolveTarget(argumentsJson);
            if (t.error != null) return t.error;
            StringBuilder result = new StringBuilder(
                    AssistantMessageHandler.describeActiveFile(t.pane.getName()));
            // The user is looking at another tab: the tools still act on this one.
            ScilabEditorPane active = getActivePane();
            // Documents are compared rather than panes, consistent with findTab.
            if (active != null && active.getDocument() != t.pane.getDocument()) {
                result.append("(The user is currently viewing another tab: the editor tools still act on this file.)\n");
            }
            // Deleted on disk: say it, since it will not be saved.
            String path = t.pane.getName();
            // Untitled buffers have no name and are never reported as deleted.
            if (path != null && !path.isEmpty() && !new File(path).exists()) {
                result.append("(This file was deleted on disk: your changes stay in the editor, unsaved.)\n");
            }
            markSeen(t.pane);
            result.append("\n").append(t.pane.getText());
            return result.toString();
        });
    }

    /**
     * Targeted edit: replaces an exact fragment located at call time, inside one
     * EDT invocation. Not behind the changedByUser() guard: if the fragment is
     * no longer there, the edit fails and asks for a re-read.
     */
    private static String editEditorText(String argumentsJson) {
        final String oldString = JsonUtil.extractString(argumentsJson, "old_string");
        final String newString = JsonUtil.extractString(argumentsJson, "new_string");
        // Only the exact string "true" enables replace_all. An absent value or any other value
        // means false.
        final boolean replaceAll = "true".equals(JsonUtil.extractString(argumentsJson, "replace_all"));
        // An empty old_string must never reach the search loop below. That loop steps forward by
        // old_string's length, so an empty string would never advance.
        if (oldString == null || oldString.isEmpty()) {
            return "Error: missing 'old_string' argument";
        }
        // An empty new_string is allowed and deletes the matches. Only a missing one is an error.
        if (newString == null) {
            return "Error: missing 'new_string' argument";
        }
        return runOnEDT(() -> {
            Target t = resolveTarget(argumentsJson);
            if (t.error != null) return t.error;

            // Read the content now, at call time: it may differ from what
            // get_editor_content showed the LLM.
            ScilabDocument doc = (ScilabDocument) t.pane.getDocument();
            String content = doc.getText(0, doc.getLength());

            List<Integer> starts = new ArrayList<>();
            // Matches are collected without overlap, because each search resumes after the end of
            // the previous hit. For example, "aa" in "aaaa" gives starts 0 and 2, not 0, 1 and 2,
            // so every replacement span is disjoint. This loop is also why an empty old_string is
            // rejected earlier: it would advance by zero and find index 0 forever.
            for (int from = content.indexOf(oldString); from >= 0; from = content.indexOf(oldString, from + oldString.length())) {
                starts.add(from);
            }
            if (starts.isEmpty()) {
                return "Error: old_string not found in " + label(t.pane)
                        + ". The file may have changed — use get_editor_content to re-read the current content.";
            }
            if (starts.size() > 1 && !replaceAll) {
                return "Error: old_string matches " + starts.size() + " locations in " + label(t.pane)
                        + ". Add surrounding context to make it unique, or set replace_all=true.";
            }

            // Back to front: writing shifts everything AFTER the hit, never before.
            undoableEdit(t.pane, () -> {
                // For example, with hits at 3 and 10, replacing "ab" with "xyz" at 10 first leaves
                // offset 3 still valid. Going front to back would move the second hit to 11.
                for (int i = starts.size() - 1; i >= 0; i--) {
                    doc.replace(starts.get(i), oldString.length(), newString, null);
                }
            });
            // The post-edit content becomes the new baseline, so a later set_editor_content in the
            // same turn is not refused by its own edit.
            markSeen(t.pane);
            int occurred = starts.size();
            return "OK: replaced " + occurred + " occurrence" + (occurred > 1 ? "s" : "")
                    + " in " + label(t.pane) + saveTab(t);
        });
    }

    private static String setEditorContent(String argumentsJson) {
        String content = JsonUtil.extractString(argumentsJson, "content");
        if (content == null) {
            return "Error: missing 'content' argument";
        }
        return runOnEDT(() -> {
            Target t = resolveTarget(argumentsJson);
            if (t.error != null) return t.error;

            // The check runs before any write. A stale document returns an error and leaves the
            // content untouched.
            String stale = changedByUser(t);
            if (stale != null) return stale;

            Document doc = t.pane.getDocument();
            String oldContent = doc.getText(0, doc.getLength());

            // Common prefix/suffix: write only the span that differs
            int prefixLen = 0;
            // This finds the common prefix and the common suffix, so the document is only touched
            // where old and new content differ. The suffix scan is capped at len - prefixLen so the
            // prefix and suffix never overlap. For example, old "abcXdef" and new "abcYYdef" give
            // prefixLen 3, suffixLen 3, deleteLen 1 and insert "YY". Old "aa" and new "aaa" give
            // prefixLen 2, suffixLen 0, deleteLen 0 and insert "a" at 2.
            int len = Math.min(oldContent.length(), content.length());
            while (prefixLen < len && oldContent.charAt(prefixLen) == content.charAt(prefixLen)) prefixLen++;
            int suffixLen = 0;
            while (suffixLen < len - prefixLen
                    && oldContent.charAt(oldContent.length() - 1 - suffixLen)
                    == content.charAt(content.length() - 1 - suffixLen)) {
                suffixLen++;
            }
            int deleteFrom = prefixLen;
            int deleteLen = oldContent.length() - prefixLen - suffixLen;
            String insert = content.substring(prefixLen, content.length() - suffixLen);

            // When the contents are identical, nothing is written and no empty undo step is
            // created. The hash is still refreshed and the tab is still saved.
            if (deleteLen > 0 || !insert.isEmpty()) {
                undoableEdit(t.pane, () -> {
                    // AbstractDocument.replace does the removal and insertion in one call. Other
                    // documents take two calls, both inside the same undo group.
                    if (doc instanceof AbstractDocument) {
                        ((AbstractDocument) doc).replace(deleteFrom, deleteLen, insert, null);
                    } else {
                        doc.remove(deleteFrom, deleteLen);
                        doc.insertString(deleteFrom, insert, null);
                    }
                });
            }
            // The new content is what the LLM has seen now.
            markSeen(t.pane);
            return "OK: content of " + label(t.pane) + " replaced (" + content.length() + " chars)" + saveTab(t);
        });
    }

    private static String replaceEditorSelection(String argumentsJson) {
        String content = JsonUtil.extractString(argumentsJson, "content");
        if (content == null) {
            return "Error: missing 'content' argument";
        }
        return runOnEDT(() -> {
            // No path argument: the selection is always in the target tab.
            Target t = resolveTarget("{}");
            if (t.error != null) return t.error;
            String stale = changedByUser(t);
            if (stale != null) return stale;
            undoableEdit(t.pane, () -> t.pane.replaceSelection(content));
            markSeen(t.pane);
            return "OK: selection of " + label(t.pane) + " replaced (" + content.length() + " chars)" + saveTab(t);
        });
    }

    private static String openFileInEditor(String argumentsJson) {
        String path = JsonUtil.extractString(argumentsJson, "path");
        if (path == null || path.isEmpty()) {
            return "Error: missing 'path' argument";
        }
        String lineStr = JsonUtil.extractString(argumentsJson, "line");
        int line = 0;
        if (lineStr != null) {
            // A missing or unparsable line stays 0, which means no scroll. Only positive values
            // are used.
            try { line = Integer.parseInt(lineStr); } catch (NumberFormatException ignored) {}
        }
        final int lineNum = line;
        File f = new File(path);
        // Existence is checked before switching to the EDT, so a missing file never touches the
        // editor.
        if (!f.exists()) {
            return "Error: file not found: " + path;
        }
        return runOnEDT(() -> {
            String absolutePath = f.getAbsolutePath();
            // Already open anywhere: reload it from disk, unless it has unsaved
            // changes, then select it and make it the target.
            Target existing = locate(absolutePath);
            if (existing.pane != null) {
                // Reloading a tab with unsaved changes would discard them, so such a tab is only
                // selected and pinned.
                boolean hasUnsavedEdits = unsaved(existing.pane);
                if (!hasUnsavedEdits) {
                    existing.editor.reload(existing.index);
                }
                existing.editor.getTabPane().setSelectedIndex(existing.index);
                // Take the pane the tab holds now, after the reload.
                ScilabEditorPane fresh = existing.editor.getTextPane(existing.index);
                if (lineNum > 0) {
                    fresh.scrollTextToLineNumber(lineNum, true);
                }
                pin(fresh);
                return hasUnsavedEdits
                        ? "OK: " + f.getName() + " is already open with changes the user did not save: "
                                + "kept as is, not reloaded from disk. Read it with get_editor_content."
                        : "OK: reloaded " + f.getName() + (lineNum > 0 ? " at line " + lineNum : "");
            }
            SciNotes editor = SciNotes.getActiveEditor();
            if (editor == null) {
                return "Error: no editor open";
            }
            // The result of openFile is checked by looking the path up again in this editor. If no
            // tab now holds it, the call is reported as failed.
            editor.openFile(absolutePath, lineNum, null);
            int opened = findTab(editor, absolutePath);
            if (opened < 0) {
                return "Error: could not open " + path;
            }
            // An explicit open CHANGES the file being worked on.
            pin(editor.getTextPane(opened));
            return "OK: opened " + f.getName() + (lineNum > 0 ? " at line " + lineNum : "");
        });
    }

    private static ScilabEditorPane getActivePane() {
        SciNotes editor = SciNotes.getActiveEditor();
        if (editor == null) return null;
        return editor.getTextPane();
    }

    /**
     * Saves the target tab after an edit and returns the suffix telling the
     * LLM whether it was saved.
     */
    private static String saveTab(Target t) {
        String path = t.pane.getName();
        if (path == null || path.isEmpty()) {
            return " (untitled buffer, not saved to disk)";
        }
        // Deleted on disk: saving would silently recreate it.
        if (!new File(path).exists()) {
            return ", NOT saved: " + new File(path).getName() + " was deleted on disk. "
                    + "The change is only in the editor: tell the user, who can save it or close the tab.";
        }
        // The save only happens when the Target came from a successful locate, which sets both
        // editor and index.
        if (t.editor != null && t.index >= 0) {
            t.editor.save(t.index, true);
        }
        return " and saved";
    }

    private static String runOnEDT(Callable<String> task) {
        // invokeAndWait cannot be called from the EDT itself, so a task already on the EDT runs
        // directly. Exceptions on either path become an "Error: " string rather than propagating
        // to the caller.
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return task.call();
            } catch (Exception e) {
                return "Error: " + e.getMessage();
            }
        }

        AtomicReference<String> result = new AtomicReference<>("Error: EDT timeout");
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(task.call());
                } catch (Exception e) {
                    result.set("Error: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
        return result.get();
    }

    // =========================================================================
    // Tool definitions (JSON Schema for LLM)
    // =========================================================================

    static String getToolsListJson() {
        return "[" + tool("execute_scilab_code",
                "Execute Scilab code in the active Scilab session. Use for computations, tests, inspections, plots. Results are NOT echoed, even without a trailing semicolon (the code runs through execstr): print what you need to see with disp or mprintf.",
                "{\"type\":\"object\",\"properties\":{\"code\":{\"type\":\"string\",\"description\":\"Scilab code to execute\"}},\"required\":[\"code\"]}")
                + "," + tool("get_variable", "Get the value of a Scilab variable.",
                "{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\",\"description\":\"Variable name\"}},\"required\":[\"name\"]}")
                + "," + tool("list_variables",
                "List the user variables in the Scilab workspace with their type and size. Use this to discover what is defined before calling get_variable.",
                "{\"type\":\"object\",\"properties\":{},\"required\":[]}")
                + "," + tool("last_error",
                "Get the last error message recorded by the Scilab interpreter, with where it happened (\"at line 4 of function f\": the line counts from the function line; \"of the executed script\": line in the exec'd file). Useful to diagnose a failure the user reports without re-running the code.",
                "{\"type\":\"object\",\"properties\":{},\"required\":[]}")
                + "," + tool("get_figure",
                "Capture a Scilab graphic figure as a PNG image. Default mode \"export\" renders the graphics only (axes, curves). Mode \"screen\" takes a screenshot of the figure window as displayed, INCLUDING its uicontrols, menus and embedded HTML (browser) pages: use it to check a GUI. The window is briefly brought to the front, then restored.",
                "{\"type\":\"object\",\"properties\":{\"figure_id\":{\"type\":\"integer\",\"description\":\"Figure ID (default: current figure)\"},\"mode\":{\"type\":\"string\",\"enum\":[\"export\",\"screen\"],\"description\":\"export (default): graphics only; screen: window screenshot with the GUI\"}},\"required\":[]}")
                + "," + tool("scilab_help", "Get full documentation for a Scilab function.",
                "{\"type\":\"object\",\"properties\":{\"function\":{\"type\":\"string\",\"description\":\"Function name\"}},\"required\":[\"function\"]}")
                + "," + tool("scilab_help_search", "Search Scilab documentation by keyword.",
                "{\"type\":\"object\",\"properties\":{\"query\":{\"type\":\"string\",\"description\":\"Search query\"},\"limit\":{\"type\":\"integer\",\"description\":\"Max results (default 8)\"}},\"required\":[\"query\"]}")
                + "," + tool("load_skill",
                "Load the full body of a skill listed in your system prompt. The prompt only lists skills with a one-line summary; call this tool to fetch the actual instructions when you decide to apply one.",
                "{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\",\"description\":\"Skill name as listed in the system prompt\"}},\"required\":[\"name\"]}")
                + "," + tool("get_editor_content",
                "Get the content of the editor file you are working on: the file that "
                        + "was active when the user sent the request, or the one you last opened/read. Clicking "
                        + "another tab meanwhile does not change it. Pass path to read another open tab (it then "
                        + "becomes the target of the editing tools). The user may edit the file at any time during "
                        + "the conversation: always re-read before editing if your knowledge of the file may be stale.",
                "{\"type\":\"object\",\"properties\":{" + PATH_PROP + "},\"required\":[]}")
                + "," + tool("edit_editor_text",
                "Replace an exact text fragment in the editor file you are working on "
                        + "(see get_editor_content), or in the open tab given by path. Preferred over "
                        + "set_editor_content for targeted edits: cheaper and preserves the rest of the file. "
                        + "old_string must match the current content exactly (including whitespace and "
                        + "indentation) and must be unique unless replace_all is true.",
                "{\"type\":\"object\",\"properties\":{\"old_string\":{\"type\":\"string\",\"description\":\"Exact text to replace\"},\"new_string\":{\"type\":\"string\",\"description\":\"Replacement text (may be empty to delete)\"},\"replace_all\":{\"type\":\"boolean\",\"description\":\"Replace every occurrence (default false: old_string must be unique)\"}," + PATH_PROP + "},\"required\":[\"old_string\",\"new_string\"]}")
                + "," + tool("set_editor_content",
                "Replace the entire content of the editor file you are working on "
                        + "(see get_editor_content), or of the open tab given by path. Prefer "
                        + "edit_editor_text for partial changes.",
                "{\"type\":\"object\",\"properties\":{\"content\":{\"type\":\"string\",\"description\":\"The new file content\"}," + PATH_PROP + "},\"required\":[\"content\"]}")
                + "," + tool("replace_editor_selection",
                "Replace the selected text in the editor file you are working on (see get_editor_content). If no selection, inserts at cursor.",
                "{\"type\":\"object\",\"properties\":{\"content\":{\"type\":\"string\",\"description\":\"The replacement text\"}},\"required\":[\"content\"]}")
                + "," + tool("open_file_in_editor",
                "Open a file in a new SciNotes editor tab; it becomes the file the editing tools act on.",
                "{\"type\":\"object\",\"properties\":{\"path\":{\"type\":\"string\",\"description\":\"File path\"},\"line\":{\"type\":\"integer\",\"description\":\"Line number (optional)\"}},\"required\":[\"path\"]}")
                + "]";
    }

    /** One tool entry: name, escaped description and input schema. */
    private static String tool(String name, String description, String inputSchema) {
        // The description is escaped, but inputSchema is inserted raw, so every schema string (and
        // PATH_PROP inside it) must already be valid JSON.
        return "{\"name\":\"" + name + "\",\"description\":\"" + JsonUtil.escape(description) + "\",\"inputSchema\":" + inputSchema + "}";
    }

}
