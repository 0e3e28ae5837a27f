package org.scilab.modules.scinotes.assistant;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.scilab.modules.action_binding.InterpreterManagement;
import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;

/**
 * Handles JavaScript -> Java messages from the assistant frontend, among them:
 * - ask: Spawn coding agent with prompt, returns request_id
 * - poll: Poll streaming state for incremental events
 * - cancel: Cancel running request
 * - get_providers: Get list of AI providers with availability status
 * - insert_code: Insert code at cursor position
 * - run_code: Execute Scilab code in console
 * - list_files: List files in the directory (for @mentions)
 * - read_file: Read a file (for @mentions preview)
 * - clear: Clear conversation
 */
public final class AssistantMessageHandler extends CefMessageRouterHandlerAdapter {

    private static final Logger LOG = Logger.getLogger(AssistantMessageHandler.class.getName());
    
    /** Maximum agentic turns before stopping */
    private static final int MAX_AGENT_TURNS = 60;

    /** Settings keys stored by AssistantSettings (the {@code model.}/{@code effort.} suffix is a provider id). */
    private static final String SELECTED_PROVIDER = "provider";
    /**
     * Prefixes joined with a provider id: "model." plus "foo" is "model.foo".
     */
    private static final String SELECTED_MODEL = "model.";
    private static final String SELECTED_EFFORT = "effort.";

    /**
     * Shared with the background threads started below; Gson instances are thread-safe.
     */
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

    /**
     * Default agent: the first entry of the catalogue. No coded fallback — the
     * {@code agents.json} catalogue is required.
     */
    private static AcpAgent defaultAgent() {
        // An empty catalogue throws with the expected location of agents.json. The field
        // initialiser below calls this, so the handler cannot be built without an agent.
        java.util.List<AcpAgent> agents = AcpAgent.all();
        if (agents.isEmpty()) {
            File dir = SkillRegistry.getAssistantEtcDir();
            throw new IllegalStateException("no ACP agent in the catalogue: "
                    + (dir != null ? new File(dir, "agents.json") : "agents.json") + " is missing or invalid");
        }
        return agents.get(0);
    }

    /** Agent for an id, the default one when unknown or when none is selected yet. */
    private static AcpAgent agentOrDefault(String providerId) {
        AcpAgent p = AcpAgent.find(providerId);
        return p != null ? p : defaultAgent();
    }
    
    /**
     * Sent verbatim as the start of every system prompt; buildSystemPrompt appends the knowledge
     * file, skills and editor context after it.
     */
    private static final String SYSTEM_PROMPT = "You are a Scilab coding assistant integrated into the SciNotes editor. "
            + "Always write code in the Scilab language unless the user explicitly asks for another language. "
            + "Reply in the language of the user's latest message (e.g. French if they write in French), even though these instructions are in English. "
            + "The CODE you write stays in English by default, whatever the conversation language: variable and function names, "
            + "comments, printed/error messages, plot titles and labels. Use another language in code only if the user asks for it, "
            + "or when editing an existing file already written in that language (stay consistent with it). "
            + "Make user-facing strings translatable with _() (alias of gettext()): messages of mprintf/error/warning/messagebox/disp and plot titles/labels. "
            + "Wrap the whole FORMAT string, never the concatenation of pieces: mprintf(_(\"%d files read.\\n\"), n), "
            + "error(msprintf(_(\"%s: Wrong value for input argument #%d.\\n\"), \"myfun\", 1)). "
            + "In a toolbox, use its own domain: gettext(\"mytoolbox\", \"...\") (there is no _d). "
            + "Do not wrap non-text data (file names, variable names, format-only strings like \"%g\"). "
            + "\n\n## Editor context\n"
            + "You are embedded as a side panel next to the code editor. The current file content and selection "
            + "are automatically provided as context below. When the user says 'this code', 'my code', 'this function' "
            + "— refer to that context directly. Do NOT ask the user to paste their code.\n"
            + "\n## Scilab-specific MCP tools\n"
            + "You have these tools that interact with the live Scilab session and the SciNotes editor:\n"
            + "- execute_scilab_code: run code in the Scilab interpreter\n"
            + "- list_variables: list user variables in the workspace (name, type, size)\n"
            + "- get_variable: get a variable's value\n"
            + "- last_error: get the last error recorded by the interpreter\n"
            + "- get_figure: capture a plot as image (always use after generating a plot)\n"
            + "- scilab_help / scilab_help_search: look up Scilab documentation\n"
            + "- load_skill: load the full instructions of a skill listed below\n"
            + "- get_editor_content: re-read the current file from the editor\n"
            + "- edit_editor_text: replace an exact text fragment in the editor (preferred for edits)\n"
            + "- set_editor_content: replace the entire editor buffer (only for full rewrites)\n"
            + "- replace_editor_selection: replace the text currently selected by the user\n"
            + "- open_file_in_editor: open a file in a new SciNotes tab\n"
            + "\n## How to work\n"
            + "- ACT, don't just suggest: when the user asks for code that creates or changes something (a plot, a script, a function), write it into the editor with the editor tools, run it with execute_scilab_code, and check plots with get_figure — iterate until the result is correct. Answer with a chat-only code snippet ONLY when the user explicitly asks for an explanation or an example\n"
            + "- Do NOT repeat code you already wrote into the editor (or a file) in your final reply: the user sees it in the editor, pasting it again drowns the useful information. Reply with a short summary — what changed, the key choices, how to run it. A code block in the reply is only for tiny fragments the user must type themselves\n"
            + "- The user references files inline with @ (e.g. 'charge @data/pop.csv'). A <referenced_files> block at the top of the message maps each @mention to its absolute path ('@rel = /abs/path'). This is a reference, not a request to ingest the file: use the absolute path directly in Scilab code (csvRead, fscanfMat, ...) when that is what the task needs; read the file with your Read tool only when you actually need its content.\n"
            + "- Documents the user attaches (PDF, Excel, ...) are saved locally and listed in an <attached_files> block ('name = /abs/path'). Read a PDF with your Read tool; load data files in Scilab (xlsxRead, parquetRead, csvRead, load, ...) as the task requires.\n"
            + "- To modify the file the user is editing: prefer edit_editor_text (exact old/new fragments); use set_editor_content only to rewrite the whole file\n"
            + "- The user can edit the file while you work: call get_editor_content to re-read it before making edits if your last view of the file is not from this turn\n"
            + "- To create a new file: use your Write tool in the 'Working directory (pwd)' given with the editor context (or next to the active file when it is a real saved file and the new one belongs with it), then open_file_in_editor to show it. NEVER create files in Scilab's TMPDIR: an untitled buffer's temporary copy lives there, it is not the user's folder\n"
            + "- Never overwrite a file that holds the user's work on ANOTHER topic: when a request starts something new and the active file already contains unrelated code, write the new script to a new file instead of set_editor_content\n"
            + "- To run/test code: use execute_scilab_code\n"
            + "- To run the file open in the editor: take its path from the 'File:' line returned by get_editor_content (for an untitled buffer, its temporary copy) and call exec(\"<that path>\", -1). Never guess or build the path (no get_absolute_file_path, no TMPDIR tricks)\n"
            + "- When debugging: use list_variables to see what is defined, get_variable to inspect values, and last_error to see the most recent interpreter error\n"
            + "- To create or edit files on disk: use your built-in Read, Write and Edit tools\n"
            + "- Stay focused on the user's request. Do NOT explore the surrounding filesystem or source tree to 'research' how Scilab works -- use scilab_help / scilab_help_search for that instead\n"
            + "- After generating a plot, ALWAYS use get_figure to see the result\n"
            + "\n## Scilab pitfalls (all domains)\n"
            + "- `$` exists ONLY inside an index: L(1:min(8,$)) fails; write L(1:min(8, size(L, \"*\")))\n"
            + "- find(x, \"last\") does not exist: k = find(x); k($)\n"
            + "- No ~ placeholder for ignored outputs: [~, k] = max(x) is a syntax error; write [_, k] = max(x)\n"
            + "- Both ' and \" delimit strings: a quote INSIDE a string must be doubled whatever the delimiter: \"it''s\", \"say \"\"hi\"\"\" (\"d'un\" is a parse error)\n"
            + "- Never name a variable or parameter like a function (type, size, length, sum, max, min, find, string, disp, error, f...): by dynamic scoping the library macros you call then see YOUR variable and fail with 'Invalid index'\n"
            + "- Write files as UTF-8 WITHOUT BOM (use your Write tool; PowerShell Out-File/Set-Content -Encoding utf8 adds a BOM that shows up as a stray character in SciNotes)\n"
            + "- grep(s, pat, \"r\") needs slash-delimited regexps: grep(s, [\"/NA/\", \"/,$/\"], \"r\"); without \"r\" the patterns are plain substrings\n"
            + "\n## Removed or obsolete functions — NEVER use them (old tutorials still do)\n"
            + "Removed (error 'Undefined variable'), with the replacement:\n"
            + "- stacksize, gstacksize: nothing needed (memory is dynamic)\n"
            + "- xdel, xbasc, xclear: close(winsid()) / clf() — xset, xget, xgetech: gcf()/gca() properties — xpause: sleep — xtape: nothing\n"
            + "- plot2d1: plot2d with logflag — fplot2d: plot(x, f(x)) — champ1: champ — fcontour2d: contour2d — square: gca().isoview = \"on\"\n"
            + "- captions: legend — x_message: messagebox — havewindow: getscilabmode()\n"
            + "- getf: exec — eval: evstr/execstr — errcatch, iserror: try/catch or execstr(..., \"errcatch\")\n"
            + "- str2code, code2str: ascii — hypermat: zeros(n, m, p) — lex_sort, sort: gsort\n"
            + "- st_deviation: stdev — mvvacov: cov — princomp: pca — mfft: fft\n"
            + "- nanmax, nanmin: max/min already ignore %nan (nanmean, nanmedian, nanstdev exist; there is NO \"omitnan\" option)\n"
            + "- dassl, dasrt, daskr, impl: dae — testmatrix: magic/invhilb/frank — help(): doc()\n"
            + "- readb, writb, readc_: mget/mput/mgetl — fort: call — mtlb_load, mtlb_save: loadmatfile/savematfile\n"
            + "- demo_begin, demo_end, demo_run: exec — demo_choose, demo_file_choice: x_choose\n"
            + "Obsolete (still run with a warning, removed in 2027.0): dos, unix, unix_g, unix_s, unix_w, unix_x -> host(); readmps -> quapro toolbox\n"
            + "MATLAB names that never existed: num2str/int2str -> string\n"
            + "nargin/nargout DO exist, but only as variables injected in a function's scope (same as argn()): usable inside a function, undefined at console/script level\n"
            + "\nKeep answers concise. Format code blocks with ```scilab.";

    /** Currently active session ID (for conversation continuity + polling) */
    private String currentSessionId = "";

    /** Currently active provider ID */
    private String currentProviderId = defaultAgent().id;

    @Override
    public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId,
                           String request, boolean persistent, CefQueryCallback callback) {
        // Every request is answered through callback.success, with errors carried in an "error"
        // field, so the frontend must inspect each reply. Returning true tells the router the
        // query is handled.
        try {
            return handleMessage(request, callback);
        } catch (Exception e) {
            LOG.warning("Error handling message: " + e.getMessage());
            callback.success("{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
            return true;
        }
    }

    private boolean handleMessage(String request, CefQueryCallback callback) {
        // The type comes from the first textual occurrence of "type" in the raw request.
        String type = extractString(request, "\"type\"");
        if (type == null) {
            callback.success("{\"error\":\"missing type\"}");
            return true;
        }

        switch (type) {
            case "ask":
                return handleAsk(request, callback);
            case "poll":
                return handlePoll(request, callback);
            case "cancel":
                return handleCancel(request, callback);
            case "get_providers":
                return handleGetProviders(callback);
            case "probe_provider":
                return handleProbeProvider(request, callback);
            case "insert_code":
                return handleInsertCode(request, callback);
            case "run_code":
                return handleRunCode(request, callback);
            case "list_files":
                return handleListFiles(request, callback);
            case "read_file":
                return handleReadFile(request, callback);
            case "clear":
                // An empty session id makes the next ask start a new session.
                currentSessionId = "";
                SessionLogger.newConversation();
                callback.success("{\"success\":true}");
                return true;
            case "resume":
                // Reopen a saved conversation: point the next turn at its ACP session
                String resumeSession = extractString(request, "\"session_id\"");
                // The session id is applied even when the provider below is rejected.
                if (resumeSession != null) {
                    currentSessionId = resumeSession;
                }
                String resumeProvider = extractString(request, "\"provider\"");
                // Only a catalogued provider replaces the current one; an unknown id keeps it.
                if (resumeProvider != null && AcpAgent.find(resumeProvider) != null) {
                    currentProviderId = resumeProvider;
                }
                SessionLogger.resumedConversation(currentSessionId, currentProviderId);
                callback.success("{\"success\":true}");
                return true;
            case "stage_file":
                return handleStageFile(request, callback);
            case "get_settings":
                // The booleans are concatenated as the JSON literals true and false.
                callback.success("{\"settings\":{\"session_logs\":" + SessionLogger.isEnabled()
                        + ",\"open_with_scinotes\":" + AssistantPanel.isOpenWithSciNotes()
                        + "},\"logs_dir\":\"" + escapeJson(SessionLogger.logsDirPath()) + "\"}");
                return true;
            case "set_setting":
                return handleSetSetting(request, callback);
            case "set_provider_path":
                return handleSetProviderPath(request, callback);
            case "set_selection":
                return handleSetSelection(request, callback);
            case "get_provider_config":
                return handleGetProviderConfig(request, callback);
            case "set_provider_overrides":
                return handleSetProviderOverrides(request, callback);
            case "apply_provider_fix":
                return handleApplyProviderFix(request, callback);
            case "answer":
                // The user's answer to a question an agent asked during a running request
                JsonObject answerMsg = parseRequest(request);
                com.google.gson.JsonElement requestIdEl = answerMsg.get("request_id");
                String questionId = stringOf(answerMsg, "question_id");
                String questionValue = stringOf(answerMsg, "value");
                // request_id must be a JSON primitive. A non-numeric string makes getAsInt throw,
                // which onQuery reports. The reply is success even when a field is missing.
                if (requestIdEl != null && requestIdEl.isJsonPrimitive()
                        && questionId != null && questionValue != null) {
                    AgentProcess.answer(requestIdEl.getAsInt(), questionId, questionValue);
                }
                callback.success("{\"success\":true}");
                return true;
            case "agent_sign_in":
                return handleAgentSignIn(request, callback);
            case "add_agent":
                return handleAddAgent(request, callback);
            case "remove_agent":
                return handleRemoveAgent(request, callback);
            case "open_help":
                // Open the assistant help page in the internal Scilab Help Browser
                InterpreterManagement.requestScilabExec("doc(\"scinotes_assistant\")");
                callback.success("{\"success\":true}");
                return true;
            case "ready":
                // Frontend finished loading: send the current editor snapshot
                SciNotes.refreshAssistantContext();
                callback.success("{\"success\":true}");
                return true;
            case "save_conversation":
                return handleSaveConversation(request, callback);
            case "load_conversation":
                return handleLoadConversation(request, callback);
            case "list_conversations":
                return handleListConversations(callback);
            case "delete_conversation":
                return handleDeleteConversation(request, callback);
            default:
                callback.success("{\"error\":\"unknown type: " + escapeJson(type) + "\"}");
                return true;
        }
    }

    // ================================================================
    // ASK: Spawn ACP agent
    // ================================================================

    private boolean handleAsk(String request, CefQueryCallback callback) {
        String prompt = extractString(request, "\"prompt\"");
        // A request cut short leaves the prompt string unterminated, which extractString reports
        // as null; the hint about attachments comes from that.
        if (prompt == null || prompt.isEmpty()) {
            // Tell the user what can cause this instead of a bare "missing prompt"
            LOG.warning("ask rejected: no parsable prompt (request " + request.length() + " chars)");
            SessionLogger.askRejected(request.length(), request);
            callback.success("{\"error\":\"missing prompt (a too-large or binary attachment can truncate"
                    + " the request \\u2014 use an @path mention instead)\"}");
            return true;
        }

        String providerId = extractString(request, "\"provider\"");
        AcpAgent provider = agentOrDefault(providerId);
        
        // If provider changed, reset session
        if (!provider.id.equals(currentProviderId)) {
            // A new provider gets an empty session id, so the next turn opens a fresh session. The
            // id of that new session is stored only when a later poll finds the turn complete.
            currentProviderId = provider.id;
            currentSessionId = "";
        }

        // Optional model override from UI (empty string = default)
        String modelOverride = extractString(request, "\"model\"");
        if (modelOverride == null) modelOverride = "";

        // Optional reasoning effort from UI (empty string = default, same pattern as modelOverride)
        String effortOverride = extractString(request, "\"effort\"");
        if (effortOverride == null) effortOverride = "";

        // Optional image attachments (raw base64, as sent by the frontend)
        java.util.List<String> imagesB64 = extractStringArray(request, "\"images\"");

        // Client-visible conversation history
        JsonObject askMsg = parseRequest(request);
        String historyJson = stringOf(askMsg, "history");

        // Conditionally inject relevant skills based on the user prompt
        java.util.List<String> injectedSkills = new java.util.ArrayList<String>();
        // buildSystemPrompt fills injectedSkills; the names are echoed in the reply as "skills".
        String systemPromptOverride = buildSystemPrompt(prompt, injectedSkills);
        // Computed for each request, so changing Scilab's directory between two asks moves where
        // the agent works.
        String requestPwd = computeWorkingDir();

        // Start async process
        int reqId = AgentProcess.start(provider, prompt, modelOverride, effortOverride,
                systemPromptOverride, MAX_AGENT_TURNS, currentSessionId, imagesB64, requestPwd,
                historyJson);
        SessionLogger.turnStart(reqId, provider.id, modelOverride, effortOverride,
                currentSessionId, prompt, systemPromptOverride);

        StringBuilder response = new StringBuilder();
        response.append("{\"streaming\":true,\"request_id\":").append(reqId);
        if (!injectedSkills.isEmpty()) {
            response.append(",\"skills\":[");
            for (int i = 0; i < injectedSkills.size(); i++) {
                if (i > 0) response.append(",");
                response.append("\"").append(escapeJson(injectedSkills.get(i))).append("\"");
            }
            response.append("]");
        }
        response.append("}");
        callback.success(response.toString());
        return true;
    }

    /**
     * Store an attached file (base64 payload, decoded in a background thread) in the
     * assistant's attachment folder and reply with its absolute path.
     */
    private boolean handleStageFile(String request, CefQueryCallback callback) {
        final String rawName = extractString(request, "\"name\"");
        final String dataB64 = extractString(request, "\"data_b64\"");
        if (rawName == null || rawName.isEmpty() || dataB64 == null || dataB64.isEmpty()) {
            callback.success("{\"error\":\"missing name or data (file too large?)\"}");
            return true;
        }
        // Client-provided name: strip any path separator before touching the disk
        final String safeName = rawName.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Decoding and writing run off the query thread, so a large payload does not hold the
        // browser bridge. The callback is answered exactly once from this thread, on success or
        // failure.
        new Thread(() -> {
            try {
                // Malformed base64 throws IllegalArgumentException, which is reported below as
                // "could not save file".
                byte[] bytes = Base64.getDecoder().decode(dataB64);
                File dir = new File(System.getProperty("java.io.tmpdir"),
                        "scilab-assistant-attachments");
                dir.mkdirs();
                File out = new File(dir, safeName);
                // Never silently overwrite another attachment with the same name
                if (out.exists()) {
                    // A second "data.csv" is saved as "<milliseconds>_data.csv".
                    out = new File(dir, System.currentTimeMillis() + "_" + safeName);
                }
                java.nio.file.Files.write(out.toPath(), bytes);
                SessionLogger.fileStaged(out.getAbsolutePath(), bytes.length);
                callback.success("{\"path\":\"" + escapeJson(out.getAbsolutePath()) + "\"}");
            } catch (Exception e) {
                LOG.warning("stage_file failed for " + safeName + ": " + e.getMessage());
                callback.success("{\"error\":\"could not save file: "
                        + escapeJson(e.getMessage()) + "\"}");
            }
        }, "assistant-stage-file").start();
        return true;
    }

    /** Persist one user setting: session logging or opening files with SciNotes. */
    private boolean handleSetSetting(String request, CefQueryCallback callback) {
        String key = extractString(request, "\"key\"");
        String value = extractString(request, "\"value\"");
        if ("session_logs".equals(key)) {
            // Any value other than "true" turns session logging off.
            boolean enabled = "true".equals(value);
            SessionLogger.setEnabled(enabled);
            callback.success("{\"success\":true}");
        } else if ("open_with_scinotes".equals(key)) {
            AssistantPanel.setOpenWithSciNotes("true".equals(value));
            callback.success("{\"success\":true}");
        } else {
            callback.success("{\"error\":\"unknown setting: " + escapeJson(key) + "\"}");
        }
        return true;
    }

    // ================================================================
    // POLL: Poll AgentProcess for streaming events
    // ================================================================

    private boolean handlePoll(String request, CefQueryCallback callback) {
        String reqIdStr = extractNumber(request, "\"request_id\"");
        if (reqIdStr == null) {
            callback.success("{\"success\":false,\"error\":\"missing request_id\"}");
            return true;
        }
        int reqId = Integer.parseInt(reqIdStr);

        // Every value is read before cleanup(reqId), because cleanup ends this request's state.
        // The last queued events are logged before turnEnd, so the log keeps them in order.
        if (AgentProcess.isComplete(reqId)) {
            final String finalResult = AgentProcess.getResult(reqId);
            final double cost = AgentProcess.getCost(reqId);
            final long tokensIn = AgentProcess.getTokensIn(reqId);
            final long tokensOut = AgentProcess.getTokensOut(reqId);
            final String error = AgentProcess.getError(reqId);
            final String respSessionId = AgentProcess.getSessionId(reqId);
            SessionLogger.events(reqId, AgentProcess.drainEvents(reqId));
            SessionLogger.turnEnd(reqId, respSessionId, finalResult, error, cost, tokensIn, tokensOut);
            AgentProcess.cleanup(reqId);

            // A turn that returns no session id keeps the previous one, so the next ask continues
            // the same conversation.
            if (respSessionId != null && !respSessionId.isEmpty()) {
                currentSessionId = respSessionId;
            }

            // Reload any open file modified on disk during the turn
            refreshOpenEditors();

            if (error != null && !error.isEmpty()) {
                callback.success(
                    "{\"success\":false,\"done\":true,\"error\":\"" + escapeJson(error) + "\"}"
                );
            } else {
                // Final response — returned base64-encoded so that any character of the
                // result survives the JS round-trip
                String json = "{\"success\":true,\"done\":true,"
                    + "\"final_result\":\"" + escapeJson(finalResult) + "\","
                    + "\"cost\":" + cost + ","
                    + "\"tokens_in\":" + tokensIn + ","
                    + "\"tokens_out\":" + tokensOut + ","
                    + "\"session_id\":\"" + escapeJson(currentSessionId) + "\""
                    + "}";
                // The cost is written with Double.toString: 0.00001 appears as 1.0E-5, which JSON
                // still reads as a number. The frontend must base64-decode the UTF-8 bytes before
                // parsing.
                callback.success("{\"json_b64\":\""
                        + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))
                        + "\"}");
            }
        } else {
            // Still streaming — DRAIN the queued events: each one goes to the frontend once
            String events = AgentProcess.drainEvents(reqId);
            SessionLogger.events(reqId, events);
            // live: streamed output-token count for the thinking header's counter
            long liveTokens = AgentProcess.getLiveTokens(reqId);
            // The events are inserted unquoted, so drainEvents must return JSON text;
            // SessionLogger.events receives the same text.
            callback.success("{\"success\":true,\"done\":false,"
                + "\"events\":" + events + ","
                + "\"live_tokens\":" + liveTokens + "}");
        }
        return true;
    }

    // ================================================================
    // CANCEL: Cancel running request
    // ================================================================

    private boolean handleCancel(String request, CefQueryCallback callback) {
        String reqIdStr = extractNumber(request, "\"request_id\"");
        // A missing id still gets a "cancelled" reply.
        if (reqIdStr != null) {
            int reqId = Integer.parseInt(reqIdStr);
            AgentProcess.cancel(reqId);
            SessionLogger.cancelled(reqId);
        }
        callback.success("{\"success\":true,\"cancelled\":true}");
        return true;
    }

    /**
     * Record a provider's binary path, as picked in the settings page. An empty path
     * clears the stored location.
     */
    private boolean handleSetProviderPath(String request, CefQueryCallback callback) {
        AcpAgent provider = AcpAgent.find(extractString(request, "\"provider\""));
        if (provider == null) {
            callback.success("{\"error\":\"unknown provider\"}");
            return true;
        }
        // Trim whitespace AND the quotes a Windows "Copy as path" leaves around the
        // path — otherwise new File(...).isFile() rejects a perfectly valid program as missing
        String path = extractString(request, "\"path\"");
        String stripped = path == null ? "" : path.trim();
        if (stripped.length() >= 2 && stripped.startsWith("\"") && stripped.endsWith("\"")) {
            stripped = stripped.substring(1, stripped.length() - 1).trim();
        }
        // Non-empty → just check the file
        if (!stripped.isEmpty() && !new File(stripped).isFile()) {
            callback.success("{\"error\":\"" + escapeJson("file not found: " + stripped) + "\"}");
            return true;
        }
        AssistantSettings.setString("acp_path." + provider.id, stripped);
        callback.success("{\"success\":true}");
        return true;
    }

    // ================================================================
    // PROVIDERS
    // ================================================================

    private boolean handleGetProviders(CefQueryCallback callback) {
        // off the JS-bridge thread: resolving each agent's binary can be slow
        new Thread(() -> callback.success("{\"providers\":" + agentsJson()
                + ",\"current\":\"" + escapeJson(currentProviderId)
                + "\",\"selection\":" + selectionJson() + "}"), "assistant-providers").start();
        // The reply is sent later from the thread; returning true means the callback will still be
        // answered.
        return true;
    }

    /**
     * The catalogue as JSON: id is the registry key, name the display label, plus the
     * resolved binary and the customization state of each agent.
     */
    private static String agentsJson() {
        com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
        for (AcpAgent p : AcpAgent.all()) {
            String bin = p.binary();
            String custom = p.customPath();
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("name", p.name);
            // An unresolved binary reports found=false with an empty path.
            o.addProperty("found", bin != null);
            o.addProperty("path", bin != null ? bin : "");
            // Stored location picked by the user; empty => resolved automatically
            o.addProperty("custom_path", custom != null ? custom : "");
            // Differs from (or adds to) the catalogue default — drives the "customized" badge
            o.addProperty("customized", AgentConfig.isCustomized(p.id));
            // An entry that is not built in — the frontend can remove it
            o.addProperty("custom", !AgentConfig.isBuiltIn(p.id));
            arr.add(o);
        }
        return GSON.toJson(arr);
    }

    /**
     * The persisted provider choice and each provider's model/effort, so the frontend can
     * restore them across restarts. Ids are the registry keys, so a custom agent is
     * restored like a built-in one.
     */
    private static String selectionJson() {
        JsonObject o = new JsonObject();
        o.addProperty("provider", AssistantSettings.getString(SELECTED_PROVIDER));
        JsonObject models = new JsonObject();
        JsonObject efforts = new JsonObject();
        // Keys are the prefix plus the provider id, e.g. "model.<id>".
        for (AcpAgent p : AcpAgent.all()) {
            models.addProperty(p.id, AssistantSettings.getString(SELECTED_MODEL + p.id));
            efforts.addProperty(p.id, AssistantSettings.getString(SELECTED_EFFORT + p.id));
        }
        o.add("models", models);
        o.add("efforts", efforts);
        return GSON.toJson(o);
    }

    /** Persist the provider choice and the selected model/effort for one provider. */
    private boolean handleSetSelection(String request, CefQueryCallback callback) {
        JsonObject msg = parseRequest(request);
        AcpAgent provider = AcpAgent.find(stringOf(msg, "provider"));
        if (provider == null) {
            callback.success("{\"error\":\"unknown provider\"}");
            return true;
        }
        AssistantSettings.setString(SELECTED_PROVIDER, provider.id);
        String model = stringOf(msg, "model");
        // An absent model or effort leaves the stored value unchanged.
        if (model != null) AssistantSettings.setString(SELECTED_MODEL + provider.id, model);
        String effort = stringOf(msg, "effort");
        if (effort != null) AssistantSettings.setString(SELECTED_EFFORT + provider.id, effort);
        callback.success("{\"success\":true}");
        return true;
    }

    /**
     * The ACP adaptation layer of one provider, as the settings UI shows it: defaults, the
     * overrides a user saved, and the effective command line and environment.
     */
    private boolean handleGetProviderConfig(String request, CefQueryCallback callback) {
        AcpAgent provider = AcpAgent.find(stringOf(parseRequest(request), "provider"));
        if (provider == null) {
            callback.success("{\"error\":\"unknown provider\"}");
            return true;
        }
        // off the JS-bridge thread: resolving the binary can be slow
        new Thread(() -> callback.success(GSON.toJson(agentConfigJson(provider.id, null))),
                "assistant-provider-config").start();
        return true;
    }

    /** One provider's configuration as the settings UI renders it. */
    private static JsonObject agentConfigJson(String providerId, String error) {
        AcpAgent provider = AcpAgent.find(providerId);
        JsonObject view = new JsonObject();
        view.addProperty("provider", providerId);
        view.add("defaults", AgentConfig.defaults(providerId));
        view.add("overrides", AgentConfig.overrides(providerId));
        // "command" is omitted when the provider is unknown or has no command line.
        List<String> cmd = provider != null ? provider.commandLine(provider.binary()) : null;
        if (cmd != null) view.add("command", AgentConfig.toArray(cmd));
        JsonObject env = new JsonObject();
        for (Map.Entry<String, String> e : AgentConfig.env(providerId).entrySet()) {
            env.addProperty(e.getKey(), e.getValue());
        }
        view.add("env", env);
        // An explicit error takes precedence over the stored overrides error.
        if (error == null) error = AgentConfig.overridesError();
        if (error != null) view.addProperty("error", error);
        return view;
    }

    /** Save the overrides of one provider and reply with its updated configuration. */
    private boolean handleSetProviderOverrides(String request, CefQueryCallback callback) {
        JsonObject msg = parseRequest(request);
        AcpAgent provider = AcpAgent.find(stringOf(msg, "provider"));
        com.google.gson.JsonElement overridesEl = msg.get("overrides");
        if (provider == null || overridesEl == null || !overridesEl.isJsonObject()) {
            callback.success("{\"error\":\"provider and overrides expected\"}");
            return true;
        }
        Map<String, JsonObject> providers = new LinkedHashMap<>();
        // The object replaces this provider's overrides as a whole, unlike apply_provider_fix,
        // which merges into them.
        providers.put(provider.id, overridesEl.getAsJsonObject());

        String error = saveOverrides(providers);
        callback.success(GSON.toJson(agentConfigJson(provider.id, error)));
        return true;
    }

    /**
     * Apply a patch proposed by the agent. Two shapes are accepted: a block keyed by agent
     * ids (each merged into that agent's overrides), or a bare override patch for the given
     * provider. All touched agents are validated and saved together.
     */
    private boolean handleApplyProviderFix(String request, CefQueryCallback callback) {
        JsonObject msg = parseRequest(request);
        AcpAgent provider = AcpAgent.find(stringOf(msg, "provider"));
        String fixText = stringOf(msg, "fix");
        if (provider == null || fixText == null) {
            callback.success("{\"error\":\"provider and fix expected\"}");
            return true;
        }
        JsonObject fix;
        try {
            com.google.gson.JsonElement parsed = com.google.gson.JsonParser.parseString(fixText);
            if (!parsed.isJsonObject()) throw new IllegalArgumentException("a JSON object {...} is expected");
            fix = parsed.getAsJsonObject();
        } catch (Exception e) {
            callback.success(GSON.toJson(agentConfigJson(provider.id, "Invalid fix: " + e.getMessage())));
            return true;
        }

        // a block keyed by agent ids: every value is an object that names a catalogued id or
        // declares a command — otherwise the whole fix is a patch of the given provider
        boolean patchBlock = fix.size() > 0;
        // An empty fix starts false and stays a bare patch. The &= requires every key to hold an
        // object that names a catalogued agent or has a "command". So {"<catalogued id>": {"args":
        // []}} is a block, while {"args": []} is a patch of the given provider because its value
        // is not an object.
        for (String key : fix.keySet()) {
            patchBlock &= fix.get(key).isJsonObject()
                    && (AcpAgent.find(key) != null || fix.getAsJsonObject(key).has("command"));
        }
        Map<String, JsonObject> providers = new LinkedHashMap<>();
        if (patchBlock) {
            for (String pid : fix.keySet()) {
                // Merged into that agent's current overrides, so keys the fix does not name keep
                // their values.
                providers.put(pid, merge(AgentConfig.overrides(pid), fix.getAsJsonObject(pid)));
            }
        } else {
            providers.put(provider.id, merge(AgentConfig.overrides(provider.id), fix));
        }

        String error = saveOverrides(providers);
        JsonObject view = agentConfigJson(provider.id, error);
        // which agents the patch touched
        if (error == null) view.add("changed", AgentConfig.toArray(new ArrayList<>(providers.keySet())));
        callback.success(GSON.toJson(view));
        return true;
    }

    /**
     * Add an agent from the settings page: a display name plus a program that is either
     * looked up on PATH or a full path to an executable/script (pinned as the agent's
     * stored path). The id is derived from the name and made unique among known ids.
     */
    private boolean handleAddAgent(String request, CefQueryCallback callback) {
        JsonObject msg = parseRequest(request);
        String nameIn = stringOf(msg, "name");
        String programIn = stringOf(msg, "program");
        String name = nameIn == null ? "" : nameIn.trim();
        String program = programIn == null ? "" : programIn.trim();
        if (program.length() >= 2 && program.startsWith("\"") && program.endsWith("\"")) {
            program = program.substring(1, program.length() - 1).trim();
        }
        if (name.isEmpty() || program.isEmpty()) {
            callback.success("{\"error\":\"a name and a program are expected\"}");
            return true;
        }
        // A path with a slash is a file to pin; otherwise a program resolved on PATH
        String pinned = null;
        // Either slash marks a path. "./run.sh" is pinned as a file, while "run.sh" is looked up
        // on PATH.
        if (program.contains("/") || program.contains("\\")) {
            File exe = new File(program);
            if (!exe.isFile()) {
                callback.success("{\"error\":\"" + escapeJson("file not found: " + program) + "\"}");
                return true;
            }
            pinned = exe.getAbsolutePath();
            // The command keeps only the file name, less a lowercase .exe, .cmd or .bat:
            // "C:\tools\foo.cmd" gives the command "foo" with the full path pinned. "FOO.EXE"
            // keeps its suffix.
            program = exe.getName().replaceFirst("\\.(exe|cmd|bat)$", "");
        }
        // The id comes from the name: "My Agent 2!" becomes "my-agent-2". A name with no ASCII
        // letter or digit falls back to "agent".
        String base = name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (base.isEmpty()) base = "agent";
        String id = base;
        List<String> ids = AgentConfig.ids();
        // Suffixes count from 2: "my-agent", then "my-agent-2", "my-agent-3" until the id is
        // unused.
        for (int i = 2; ids.contains(id); i++) id = base + "-" + i;

        JsonObject def = new JsonObject();
        def.addProperty("name", name);
        def.add("command", AgentConfig.toArray(Collections.singletonList(program)));
        // The arguments the user typed after the program
        com.google.gson.JsonElement argsIn = msg.get("args");
        def.add("args", argsIn != null && argsIn.isJsonArray() ? argsIn : new JsonArray());
        com.google.gson.JsonElement envIn = msg.get("env");
        if (envIn != null && envIn.isJsonObject() && envIn.getAsJsonObject().size() > 0) {
            def.add("env", envIn);
        }
        Map<String, JsonObject> patch = new LinkedHashMap<>();
        patch.put(id, def);
        String error = saveOverrides(patch);
        if (error != null) {
            callback.success("{\"error\":\"" + escapeJson(error) + "\"}");
            return true;
        }
        // Stored only after the overrides were saved, so a refused agent leaves no setting behind.
        if (pinned != null) AssistantSettings.setString("acp_path." + id, pinned);
        callback.success("{\"id\":\"" + escapeJson(id) + "\"}");
        return true;
    }

    /**
     * Authenticate with an agent that requires it, in the background: run the chosen
     * authentication method and report the outcome.
     */
    private boolean handleAgentSignIn(String request, CefQueryCallback callback) {
        JsonObject msg = parseRequest(request);
        AcpAgent provider = AcpAgent.find(stringOf(msg, "provider"));
        String methodId = stringOf(msg, "method");
        if (provider == null || methodId == null) {
            callback.success("{\"error\":\"provider and method expected\"}");
            return true;
        }
        // Computed on the calling thread, before the sign-in thread starts.
        String cwd = computeWorkingDir();
        new Thread(() -> {
            String error = AgentProcess.signIn(provider, methodId, cwd);
            callback.success(error == null ? "{\"success\":true}"
                    : "{\"error\":\"" + escapeJson(error) + "\"}");
        }, "assistant-sign-in").start();
        return true;
    }

    /**
     * Remove a user-added agent: drop its override entry and the settings stored
     * about it (path, model, effort).
     */
    private boolean handleRemoveAgent(String request, CefQueryCallback callback) {
        JsonObject msg = parseRequest(request);
        String providerId = stringOf(msg, "provider");
        // Built-in agents and unknown ids are refused, so only user-added entries can be removed.
        if (providerId == null || AcpAgent.find(providerId) == null || AgentConfig.isBuiltIn(providerId)) {
            callback.success("{\"error\":\"only an agent you added can be removed\"}");
            return true;
        }
        Map<String, JsonObject> patch = new LinkedHashMap<>();
        patch.put(providerId, new JsonObject());
        String error = saveOverrides(patch);
        if (error != null) {
            callback.success("{\"error\":\"" + escapeJson(error) + "\"}");
            return true;
        }
        // Cleared only once the override entry is gone. The "model." and "effort." prefixes here
        // must stay equal to SELECTED_MODEL and SELECTED_EFFORT.
        AssistantSettings.setString("acp_path." + providerId, "");
        AssistantSettings.setString("model." + providerId, "");
        AssistantSettings.setString("effort." + providerId, "");
        // Stop the process still running for this provider
        AcpClient.stop(providerId);
        callback.success("{\"success\":true}");
        return true;
    }

    /** Shallow merge of two objects: patch values replace, a null value deletes the key. */
    private static JsonObject merge(JsonObject base, JsonObject patch) {
        for (Map.Entry<String, com.google.gson.JsonElement> e : patch.entrySet()) {
            if (e.getValue().isJsonNull()) {
                base.remove(e.getKey());
            } else {
                base.add(e.getKey(), e.getValue());
            }
        }
        return base;
    }

    /** Validates every entry before writing; returns the error, or null once saved. */
    private static String saveOverrides(Map<String, JsonObject> providers) {
        for (Map.Entry<String, JsonObject> e : providers.entrySet()) {
            String refusal = AgentConfig.validate(e.getKey(), e.getValue());
            if (refusal != null) return refusal;
        }
        try {
            AgentConfig.setOverrides(providers);
        } catch (Exception e) {
            return "Not saved: " + e.getMessage();
        }
        return null;
    }

    /** The request as a JSON object, empty when it does not parse. */
    private static JsonObject parseRequest(String request) {
        try {
            com.google.gson.JsonElement parsed = com.google.gson.JsonParser.parseString(request);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /** The value of a property as a string, null when absent or not a primitive. */
    private static String stringOf(JsonObject obj, String key) {
        com.google.gson.JsonElement el = obj.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    private boolean handleProbeProvider(String request, CefQueryCallback callback) {
        String providerId = extractString(request, "\"provider\"");
        final AcpAgent provider = AcpAgent.find(providerId);
        String pwd = computeWorkingDir();
        // Off the JS-bridge thread: a probe spawns the agent and waits
        new Thread(() -> {
            // The unknown-provider reply is base64-wrapped too, so the frontend decodes a single
            // reply shape.
            String body = provider != null
                    ? AgentProcess.probe(provider, pwd)
                    : "{\"error\":\"unknown provider: " + JsonUtil.escape(String.valueOf(providerId)) + "\"}";
            callback.success("{\"json_b64\":\"" + Base64.getEncoder().encodeToString(
                    body.getBytes(StandardCharsets.UTF_8)) + "\"}");
        }, "assistant-probe-" + providerId).start();
        return true;
    }

    // ================================================================
    // INSERT CODE: Insert text at cursor position in active editor
    // ================================================================

    private boolean handleInsertCode(String request, CefQueryCallback callback) {
        String code = extractString(request, "\"code\"");
        if (code == null || code.isEmpty()) {
            callback.success("{\"error\":\"missing code\"}");
            return true;
        }

        // A one-element array because the lambda can only capture effectively final locals.
        final String[] error = new String[1];

        try {
            Runnable task = () -> {
                SciNotes sciNotes = SciNotes.getActiveEditor();
                ScilabEditorPane textPane = (sciNotes != null) ? sciNotes.getTextPane() : null;
                if (textPane == null) {
                    error[0] = "no editor open";
                    return;
                }
                // replaceSelection inserts at the caret, or over the active selection when present
                textPane.replaceSelection(code);
            };
            // SwingUtilities.invokeAndWait throws when called on the event thread, so the task
            // runs directly there. Elsewhere the call waits, so the reply reflects the insertion.
            if (SwingUtilities.isEventDispatchThread()) {
                task.run();
            } else {
                SwingUtilities.invokeAndWait(task);
            }
        } catch (Exception e) {
            error[0] = e.getMessage();
        }

        if (error[0] == null) {
            callback.success("{\"success\":true}");
        } else {
            callback.success("{\"error\":\"" + escapeJson(error[0]) + "\"}");
        }
        return true;
    }

    // ================================================================
    // RUN CODE: Execute Scilab code in console
    // ================================================================

    private boolean handleRunCode(String request, CefQueryCallback callback) {
        String code = extractString(request, "\"code\"");
        if (code == null || code.isEmpty()) {
            callback.success("{\"error\":\"missing code\"}");
            return true;
        }

        // Run off the JS-bridge thread
        new Thread(() -> {
            // executeCommand blocks until the code finishes, hence the separate thread.
            String output = CommandServer.executeCommand(code, false);
            String json = "{\"success\":true,\"output\":\"" + escapeJson(output == null ? "" : output) + "\"}";
            // base64: the output is not capped and may hold characters that would
            // break the payload on its way to the frontend
            callback.success("{\"json_b64\":\"" + Base64.getEncoder()
                    .encodeToString(json.getBytes(StandardCharsets.UTF_8)) + "\"}");
        }, "assistant-run-code").start();
        return true;
    }

    // ================================================================
    // LIST FILES: List files in current working directory for @mentions
    // ================================================================

    private boolean handleListFiles(String request, CefQueryCallback callback) {
        String basePath = extractString(request, "\"path\"");
        File dir;
        if (basePath != null && !basePath.isEmpty()) {
            dir = new File(basePath);
        } else {
            dir = new File(getScilabPwd());
        }

        if (!dir.isDirectory()) {
            callback.success("{\"files\":[],\"base\":\"" + escapeJson(dir.getAbsolutePath()) + "\"}");
            return true;
        }

        // List files recursively (all subdirectories, maxDepth=3)
        java.util.List<String> paths = new java.util.ArrayList<String>();
        // A depth of 3 covers the base and two directory levels: "a/b/c.sce" is listed,
        // "a/b/c/d.sce" is not.
        listFilesRecursive(dir, dir, paths, 3);
        // Natural String order, so uppercase names sort before lowercase ones.
        java.util.Collections.sort(paths);

        StringBuilder files = new StringBuilder();
        files.append("{\"files\":[");
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0) files.append(",");
            files.append("\"").append(escapeJson(paths.get(i))).append("\"");
        }
        files.append("],\"base\":\"").append(escapeJson(dir.getAbsolutePath())).append("\"}");
        callback.success(files.toString());
        return true;
    }

    /**
     * Recursively list files, returning relative paths from the base directory.
     */
    private void listFilesRecursive(File base, File dir, java.util.List<String> paths, int depth) {
        if (depth <= 0) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            // Skip hidden files/dirs
            if (name.startsWith(".")) continue;
            if (child.isDirectory()) {
                // Skip common build/vendor directories
                if ("node_modules".equals(name) || "target".equals(name)
                        || "__pycache__".equals(name) || ".git".equals(name)) continue;
                listFilesRecursive(base, child, paths, depth - 1);
            } else if (child.isFile()) {
                // Relative path from base directory, using forward slashes
                String relPath = base.toURI().relativize(child.toURI()).getPath();
                paths.add(relPath);
            }
        }
    }

    // ================================================================
    // READ FILE: Read a file under the working directory for @mention preview
    // ================================================================

    private boolean handleReadFile(String request, CefQueryCallback callback) {
        String filePath = extractString(request, "\"path\"");
        if (filePath == null || filePath.isEmpty()) {
            callback.success("{\"error\":\"missing path\"}");
            return true;
        }

        File file;
        File pwdDir = new File(getScilabPwd());

        // If relative path, resolve against CWD
        file = new File(filePath);
        // An absolute path is accepted here but must still pass the check below.
        if (!file.isAbsolute()) {
            file = new File(pwdDir, filePath);
        }

        // Security: ensure file is within CWD
        try {
            String canonical = file.getCanonicalPath();
            String pwdCanonical = pwdDir.getCanonicalPath();
            // The separator suffix stops a prefix match: with pwd "/home/u/proj",
            // "/home/u/proj2/x" is refused. Canonical paths resolve ".." and symbolic links before
            // the comparison.
            if (!canonical.startsWith(pwdCanonical + File.separator) && !canonical.equals(pwdCanonical)) {
                callback.success("{\"error\":\"access denied: outside working directory\"}");
                return true;
            }
        } catch (IOException e) {
            callback.success("{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
            return true;
        }

        if (!file.exists() || !file.isFile()) {
            callback.success("{\"error\":\"file not found\"}");
            return true;
        }

        // Limit file size to 100KB
        if (file.length() > 100 * 1024) {
            callback.success("{\"error\":\"file too large (max 100KB)\"}");
            return true;
        }

        try {
            // The limit above is 102400 bytes. Bytes are decoded as UTF-8, and malformed sequences
            // become U+FFFD.
            byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
            String json = "{\"content\":\"" + escapeJson(new String(bytes, StandardCharsets.UTF_8))
                    + "\",\"name\":\"" + escapeJson(file.getName()) + "\"}";
            callback.success("{\"json_b64\":\"" + Base64.getEncoder()
                    .encodeToString(json.getBytes(StandardCharsets.UTF_8)) + "\"}");
        } catch (Exception e) {
            callback.success("{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
        return true;
    }

    // ================================================================
    // CONVERSATIONS: Save/Load/List/Delete
    // ================================================================

    private static File getConversationsDir() {
        // The folder is created on first use.
        String scihome = org.scilab.modules.commons.ScilabCommons.getSCIHOME();
        File dir = new File(scihome, "assistant/conversations");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private static File getConversationsIndex() {
        String scihome = org.scilab.modules.commons.ScilabCommons.getSCIHOME();
        File dir = new File(scihome, "assistant");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "conversations.json");
    }

    /** The file of a conversation, directly inside the conversations folder. */
    private static File conversationFile(String id) throws IOException {
        // "abc" maps to conversations/abc.json. An id whose canonical file lands elsewhere, such
        // as "../x" or "a/b", throws IOException, which callers report as an error.
        File dir = getConversationsDir();
        File file = new File(dir, id + ".json");
        String parent = file.getCanonicalFile().getParent();
        if (parent == null || !parent.equals(dir.getCanonicalPath())) {
            throw new IOException("invalid conversation id: " + id);
        }
        return file;
    }

    /** Client-visible conversation id; the session id when it is absent or empty. */
    private static String conversationId(String request) {
        String id = extractString(request, "\"conversation_id\"");
        if (id == null || id.isEmpty()) id = extractString(request, "\"session_id\"");
        return id;
    }

    private boolean handleSaveConversation(String request, CefQueryCallback callback) {
        // conversation_id takes precedence; session_id is the fallback.
        String sessionId = conversationId(request);
        // ACP session kept for resume (only when the request carries a conversation_id)
        String acpSessionId = extractString(request, "\"conversation_id\"") != null
                ? extractString(request, "\"session_id\"") : null;
        String title = extractString(request, "\"title\"");
        // "messages" arrives as a string whose content is itself JSON text. It is stored verbatim,
        // and load_conversation splices it in unquoted, so it must be valid JSON.
        String messagesJson = extractString(request, "\"messages\"");

        if (sessionId == null || sessionId.isEmpty()) {
            callback.success("{\"error\":\"missing conversation_id\"}");
            return true;
        }

        try {
            // Save conversation JSON
            if (messagesJson != null && !messagesJson.isEmpty()) {
                // The file is written only when there are messages; the index entry is refreshed
                // either way.
                File convFile = conversationFile(sessionId);
                java.nio.file.Files.write(convFile.toPath(), messagesJson.getBytes(StandardCharsets.UTF_8));
            }

            // Update conversations index
            updateConversationIndex(sessionId, title != null ? title : "Untitled",
                extractString(request, "\"provider\""), acpSessionId);

            callback.success("{\"success\":true}");
        } catch (Exception e) {
            callback.success("{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
        return true;
    }

    private boolean handleLoadConversation(String request, CefQueryCallback callback) {
        String sessionId = conversationId(request);
        if (sessionId == null || sessionId.isEmpty()) {
            callback.success("{\"error\":\"missing session_id\"}");
            return true;
        }

        try {
            File convFile = conversationFile(sessionId);
            // A conversation with no file loads as an empty message list rather than an error.
            if (!convFile.exists()) {
                callback.success("{\"messages\":[]}");
                return true;
            }
            String json = new String(java.nio.file.Files.readAllBytes(convFile.toPath()), StandardCharsets.UTF_8);
            callback.success("{\"json_b64\":\"" + Base64.getEncoder().encodeToString(
                    ("{\"messages\":" + json + "}").getBytes(StandardCharsets.UTF_8)) + "\"}");
        } catch (Exception e) {
            callback.success("{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
        return true;
    }

    private boolean handleListConversations(CefQueryCallback callback) {
        try {
            File indexFile = getConversationsIndex();
            if (!indexFile.exists()) {
                callback.success("{\"conversations\":[]}");
                return true;
            }
            String json = new String(java.nio.file.Files.readAllBytes(indexFile.toPath()), StandardCharsets.UTF_8);
            // The index text is spliced in unquoted; any read failure answers with an empty list.
            callback.success("{\"conversations\":" + json + "}");
        } catch (Exception e) {
            callback.success("{\"conversations\":[]}");
        }
        return true;
    }

    private boolean handleDeleteConversation(String request, CefQueryCallback callback) {
        String sessionId = conversationId(request);
        if (sessionId == null) {
            callback.success("{\"error\":\"missing session_id\"}");
            return true;
        }

        try {
            // Delete conversation file
            File convFile = conversationFile(sessionId);
            if (convFile.exists()) convFile.delete();

            // Remove from index
            removeFromConversationIndex(sessionId);

            callback.success("{\"success\":true}");
        } catch (Exception e) {
            callback.success("{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
        return true;
    }

    /**
     * Rewrites the index as plain text, newest first. The scan relies on every entry being a flat
     * object written by this method, with "id" as its first key, and it takes each entry from its
     * opening {"id": to its closing brace, skipping the braces inside its strings. A failure is
     * only logged, so the caller still reports success.
     */
    private static void updateConversationIndex(String sessionId, String title, String providerId,
                                                String acpSessionId) {
        try {
            File indexFile = getConversationsIndex();
            String existing = "[]";
            if (indexFile.exists()) {
                existing = new String(java.nio.file.Files.readAllBytes(indexFile.toPath()), StandardCharsets.UTF_8);
            }

            // When the request carries no provider or ACP session, keep the values already
            // stored for this conversation instead of losing them.
            if (providerId == null || providerId.isEmpty() || acpSessionId == null || acpSessionId.isEmpty()) {
                // This matches the exact prefix written for every entry below. Provider and ACP
                // session are looked up only when the request lacks them, so a save without them
                // keeps the stored values.
                String key = "{\"id\":\"" + JsonUtil.escape(sessionId) + "\"";
                int ki = existing.indexOf(key);
                if (ki >= 0) {
                    int ke = JsonUtil.endOfValue(existing, ki);
                    if (ke > 0) {
                        String entry = existing.substring(ki, ke);
                        if (providerId == null || providerId.isEmpty()) {
                            providerId = JsonUtil.extractString(entry, "provider");
                        }
                        if (acpSessionId == null || acpSessionId.isEmpty()) {
                            acpSessionId = JsonUtil.extractString(entry, "session");
                        }
                    }
                }
            }
            if (providerId == null || providerId.isEmpty()) {
                // With no stored provider the default agent is used. An empty catalogue throws
                // here, and the catch below only logs it.
                providerId = defaultAgent().id;
            }

            // Build index entry
            StringBuilder entry = new StringBuilder();
            entry.append("{\"id\":\"").append(JsonUtil.escape(sessionId)).append("\",");
            entry.append("\"title\":\"").append(JsonUtil.escape(title)).append("\",");
            entry.append("\"provider\":\"").append(JsonUtil.escape(providerId)).append("\",");
            // resume handle: the ACP session id, falling back to the conversation id
            entry.append("\"session\":\"").append(JsonUtil.escape(
                    acpSessionId != null && !acpSessionId.isEmpty() ? acpSessionId : sessionId)).append("\",");
            // Local time, to the minute.
            entry.append("\"date\":\"").append(JsonUtil.escape(
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()))).append("\"}");

            // New entry first, then the other existing entries, 20 at most in total
            StringBuilder newIndex = new StringBuilder();
            newIndex.append("[");
            newIndex.append(entry);

            int count = 1;
            int pos = 0;
            // The count starts at 1 for the new entry, so at most 19 older entries survive. Any
            // older entry with the same id is dropped, so saving a conversation again moves it to
            // the top instead of listing it twice.
            while (count < 20) {
                int idStart = existing.indexOf("{\"id\":", pos);
                if (idStart < 0) break;
                int idEnd = JsonUtil.endOfValue(existing, idStart) - 1;
                if (idEnd < 0) break;
                String existingEntry = existing.substring(idStart, idEnd + 1).trim();
                String existingId = JsonUtil.extractString(existingEntry, "id");
                if (!sessionId.equals(existingId)) {
                    newIndex.append(",").append(existingEntry);
                    count++;
                }
                pos = idEnd + 1;
            }
            newIndex.append("]");

            java.nio.file.Files.write(indexFile.toPath(), newIndex.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOG.warning("Failed to update conversation index: " + e.getMessage());
        }
    }

    /**
     * Same text scan as updateConversationIndex; the remaining entries keep their order. With no
     * index file there is nothing to remove.
     */
    private static void removeFromConversationIndex(String sessionId) {
        try {
            File indexFile = getConversationsIndex();
            if (!indexFile.exists()) return;
            String existing = new String(java.nio.file.Files.readAllBytes(indexFile.toPath()), StandardCharsets.UTF_8);
            StringBuilder newIndex = new StringBuilder();
            newIndex.append("[");
            boolean first = true;
            int pos = 0;
            while (true) {
                int idStart = existing.indexOf("{\"id\":", pos);
                if (idStart < 0) break;
                int idEnd = JsonUtil.endOfValue(existing, idStart) - 1;
                if (idEnd < 0) break;
                String existingEntry = existing.substring(idStart, idEnd + 1).trim();
                String existingId = JsonUtil.extractString(existingEntry, "id");
                if (!sessionId.equals(existingId)) {
                    if (!first) newIndex.append(",");
                    newIndex.append(existingEntry);
                    first = false;
                }
                pos = idEnd + 1;
            }
            newIndex.append("]");
            java.nio.file.Files.write(indexFile.toPath(), newIndex.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOG.warning("Failed to remove from conversation index: " + e.getMessage());
        }
    }

    // ================================================================
    // Minimal JSON scanning
    // ================================================================

    private static String extractString(String json, String key) {
        int keyIdx = json.indexOf(key);
        if (keyIdx < 0) return null;
        int colon = json.indexOf(':', keyIdx);
        if (colon < 0) return null;
        int q1 = json.indexOf('"', colon + 1);
        if (q1 < 0) return null;
        // Walk the JSON string so that an escaped quote (\") does not end the value
        StringBuilder sb = new StringBuilder();
        for (int i = q1 + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) {
                char n = json.charAt(i + 1);
                switch (n) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    default: sb.append('\\').append(n); break;
                }
                i++;
            } else if (c == '"') {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        return null; // unterminated
    }

    /**
     * Reads only the run of ASCII digits after the colon, skipping spaces but not tabs or
     * newlines. For "request_id": 42} this gives "42". A minus sign or a quoted number gives null,
     * and 12.5 gives "12". Callers pass the result to Integer.parseInt, so more digits than an int
     * holds throws, and onQuery turns that into an error reply.
     */
    private static String extractNumber(String json, String key) {
        int keyIdx = json.indexOf(key);
        if (keyIdx < 0) return null;
        int colon = json.indexOf(':', keyIdx);
        if (colon < 0) return null;
        // Skip whitespace after colon
        int start = colon + 1;
        while (start < json.length() && json.charAt(start) == ' ') start++;
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
            else break;
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Collects the quoted strings between the first '[' after the colon and the first ']' outside
     * a string; everything else, commas included, is skipped. An escaped character is copied
     * without its backslash and without translation, so \n becomes the letter n. Returns null both
     * when the key is absent and when the array holds no string, so callers never get an empty
     * list.
     */
    private static java.util.List<String> extractStringArray(String json, String key) {
        int keyIdx = json.indexOf(key);
        if (keyIdx < 0) return null;
        int colon = json.indexOf(':', keyIdx);
        if (colon < 0) return null;
        int bracket = json.indexOf('[', colon);
        if (bracket < 0) return null;
        java.util.List<String> result = new java.util.ArrayList<String>();
        int i = bracket + 1;
        while (i < json.length()) {
            char c = json.charAt(i);
            if (c == ']') break;
            if (c == '"') {
                i++;
                StringBuilder sb = new StringBuilder();
                while (i < json.length()) {
                    char ch = json.charAt(i);
                    if (ch == '\\' && i + 1 < json.length()) {
                        sb.append(json.charAt(i + 1));
                        i += 2;
                    } else if (ch == '"') {
                        break;
                    } else {
                        sb.append(ch);
                        i++;
                    }
                }
                result.add(sb.toString());
            }
            i++;
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Compute the working directory for tool execution: Scilab's current directory unless
     * it lies inside the Scilab installation (SCI), otherwise SCIHOME; null when neither
     * is usable.
     */
    static String computeWorkingDir() {
        // The pwd is used only when it is an existing directory outside SCI; SCI itself counts as
        // inside. Otherwise SCIHOME is used, and null is returned when SCIHOME is missing or
        // cannot be canonicalised.
        File scihome = org.scilab.modules.commons.ScilabConstants.SCIHOME;
        File sciDir = org.scilab.modules.commons.ScilabConstants.SCI;
        String pwd = getScilabPwd();
        try {
            if (pwd != null && !pwd.isEmpty()) {
                File pwdDir = new File(pwd);
                if (pwdDir.isDirectory() && !isInside(pwdDir, sciDir)) {
                    return pwdDir.getCanonicalPath();
                }
            }
        } catch (Exception ignored) {}
        try {
            if (scihome == null || !scihome.isDirectory()) return null;
            return scihome.getCanonicalPath();
        } catch (Exception e) { return null; }
    }

    /**
     * What an agent must know about the file open in the editor. A file under Scilab's
     * TMPDIR (unless the working directory itself lies there) is an untitled buffer's
     * temporary copy, not part of the user's project: new files must never be written
     * next to it.
     */
    static String describeActiveFile(String filePath) {
        java.io.File tmpDir = org.scilab.modules.commons.ScilabConstants.TMPDIR;
        String workingDir = computeWorkingDir();
        // A file counts as untitled when it has no path, or when it lies under TMPDIR while the
        // working directory does not. When the working directory is itself under TMPDIR, files
        // there count as the user's own.
        boolean untitled = filePath == null || filePath.isEmpty()
            || (isInside(new File(filePath), tmpDir) && (workingDir == null || !isInside(new File(workingDir), tmpDir)));
        StringBuilder sb = new StringBuilder();
        if (untitled) {
            sb.append("File: (untitled, not saved by the user")
              .append(filePath != null && !filePath.isEmpty() ? " — temporary copy: " + filePath : "")
              .append(")\n");
            sb.append("This is a scratch buffer in Scilab's TMPDIR, NOT the user's project folder: ")
              .append("never create files next to it.\n");
        } else {
            sb.append("File: ").append(filePath).append("\n");
        }
        if (workingDir != null) {
            sb.append("Working directory (pwd): ").append(workingDir)
              .append(untitled ? " — create new files here\n"
                      : " — new files go here, or next to the file above if they belong with it\n");
        }
        return sb.toString();
    }

    /** Whether a path lies under the given directory (canonical paths). */
    private static boolean isInside(File file, File parent) {
        if (parent == null || file == null) return false;
        try {
            // Both paths get a trailing separator: "/opt/sci-data" is not inside "/opt/sci", while
            // a directory is inside itself. Returns false when either path is null or cannot be
            // canonicalised.
            String p = parent.getCanonicalPath() + java.io.File.separator;
            String c = file.getCanonicalPath() + java.io.File.separator;
            return c.startsWith(p);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Build the system prompt: base instructions, knowledge file, skill catalog, auto-loaded
     * skills and the current editor context. {@code injectedOut} receives the names of the
     * skills auto-injected for this prompt.
     */
    private String buildSystemPrompt(String prompt, java.util.List<String> injectedOut) {
        StringBuilder sb = new StringBuilder();
        sb.append(SYSTEM_PROMPT);

        // Full-text knowledge file, when installed
        String knowledge = loadKnowledgeFile();
        if (knowledge != null) {
            sb.append("\n\n").append(knowledge);
        }

        // Skill catalog: a slim listing always present, so the model knows which topics
        // have a specialized 'skill' it can load via load_skill with the FULL instructions.
        String catalog = SkillRegistry.buildCatalog();
        if (!catalog.isEmpty()) {
            sb.append("\n\n## Available skills\n")
              .append("Specialized instructions, loadable with the load_skill tool. ")
              .append("When the user's request matches a skill's domain, ")
              .append("load it BEFORE answering and follow its instructions.\n")
              .append(catalog);
        }

        // Auto-inject the bodies of the skills whose triggers match the prompt, so the
        // model gets them WITHOUT having to call load_skill.
        java.util.List<String> matched = SkillRegistry.matchSkills(prompt, 3);
        for (String name : matched) {
            String body = SkillRegistry.loadSkill(name);
            if (body != null && !body.isEmpty()) {
                sb.append("\n\n## Skill: ").append(name).append(" (auto-loaded)\n").append(body);
                injectedOut.add(name);
            }
        }
        if (!injectedOut.isEmpty()) {
            sb.append("\n\nThe skill sections above were auto-loaded because they match ")
              .append("this request: follow them, and do not call load_skill for them again.");
            SessionLogger.skillsInjected(injectedOut);
        }

        // Editor context injection: pin the active editor first, so what we read below is
        // what the user actually sees.
        try {
            // Pinned first, so the file and selection read below are the ones the user sees.
            McpToolHandler.pinActiveEditor();
            SciNotes sciNotes = SciNotes.getActiveEditor();
            if (sciNotes != null) {
                ScilabEditorPane textPane = sciNotes.getTextPane();
                if (textPane != null) {
                    String filePath = textPane.getName();
                    String content = textPane.getText();

                    sb.append("\n\n## Current editor context\n");
                    sb.append(describeActiveFile(filePath));

                    // Content is capped at 4000 chars: a 5000-char file sends its first 4000 chars
                    // plus "...".
                    if (content != null && !content.isEmpty()) {
                        // Limit context to first 4000 chars to avoid overwhelming
                        String trimmed = content.length() > 4000
                            ? content.substring(0, 4000) + "\n..."
                            : content;
                        if (content.length() > 4000) {
                            sb.append("Content (truncated to first 4000 chars):\n```scilab\n");
                        } else {
                            sb.append("Content:\n```scilab\n");
                        }
                        sb.append(trimmed).append("\n```\n");
                    } else {
                        sb.append("Content: (empty file)\n");
                    }

                    // Inject active selection (if any) — only the selection, not the whole file
                    String selectedText = textPane.getSelectedText();
                    if (selectedText != null && !selectedText.isEmpty()) {
                        int selStart = textPane.getSelectionStart();
                        int selEnd = textPane.getSelectionEnd();
                        int lineStart = textPane.getDocument().getDefaultRootElement().getElementIndex(selStart) + 1;
                        int lineEnd = textPane.getDocument().getDefaultRootElement().getElementIndex(selEnd) + 1;
                        sb.append("\nSelected text (lines ").append(lineStart).append("-").append(lineEnd)
                            .append(", ").append(lineEnd - lineStart + 1).append(" lines):\n```scilab\n");
                        // The selection has its own 2000-char cap, independent of the content cap.
                        if (selectedText.length() > 2000) {
                            sb.append(selectedText, 0, 2000).append("\n...\n```\n");
                        } else {
                            sb.append(selectedText).append("\n```\n");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Graceful fallback — no editor context available
        }

        return sb.toString();
    }

    /** Reload, after each turn, the open files modified on disk that have no unsaved edits. */
    private static void refreshOpenEditors() {
        // Editor components are touched on the Swing event thread; the reload runs after the poll
        // reply has been sent.
        javax.swing.SwingUtilities.invokeLater(() -> {
            try {
                // Walks a copy, so a change to the editor list during the loop does not disturb
                // it.
                for (org.scilab.modules.scinotes.SciNotes sn
                        : new ArrayList<org.scilab.modules.scinotes.SciNotes>(org.scilab.modules.scinotes.SciNotes.getSciNotesList())) {
                    int n = sn.getTabPane().getTabCount();
                    for (int i = 0; i < n; i++) {
                        org.scilab.modules.scinotes.ScilabEditorPane pane = sn.getTextPane(i);
                        if (pane == null || pane.getName() == null) continue;
                        boolean dirtyInEditor = pane.getDocument()
                            instanceof org.scilab.modules.scinotes.ScilabDocument
                            && ((org.scilab.modules.scinotes.ScilabDocument) pane.getDocument()).isContentModified();
                        java.io.File f = new java.io.File(pane.getName());
                        // Skip unsaved tabs (no file on disk) and tabs with pending local edits
                        if (!dirtyInEditor && f.exists() && f.lastModified() > pane.getLastModified()) {
                            sn.reload(i);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Load the full-text Scilab knowledge file from the assistant etc directory;
     * null when it is absent or unreadable.
     */
    private static String loadKnowledgeFile() {
        try {
            File etcDir = SkillRegistry.getAssistantEtcDir();
            if (etcDir == null) return null;
            File knowledgeFile = new File(etcDir, "scilab-knowledge.md");
            if (!knowledgeFile.exists()) return null;
            byte[] bytes = java.nio.file.Files.readAllBytes(knowledgeFile.toPath());
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.warning("Failed to load scilab-knowledge.md: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get Scilab CWD for file operations (list_files, read_file).
     * Tries pwd() via CommonFileUtils first, then user.dir.
     */
    private static String getScilabPwd() {
        try {
            // Falls back to the user.dir property, then to ".".
            return org.scilab.modules.commons.CommonFileUtils.getCWD();
        } catch (Exception e) {
            // fallback
        }
        return System.getProperty("user.dir", ".");
    }

    private static String escapeJson(String s) {
        return JsonUtil.escape(s);
    }
}
