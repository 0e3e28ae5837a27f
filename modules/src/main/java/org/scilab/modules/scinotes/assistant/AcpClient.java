/*
 * Speaks the Agent Client Protocol over AcpConnection, with one client per agent id kept in a
 * shared static map. In runTurn, connect starts and initializes the process when no live
 * connection exists, a session is loaded or created, an optional model is set, and prompt blocks
 * until the agent answers. During the turn the state field links connection callbacks to the
 * TaskState: notifications become streamed text and events, and requests are answered through the
 * page or editor tabs. runTurn's finally clears state and cancels pending questions.
 */
package org.scilab.modules.scinotes.assistant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabDocument;
import org.scilab.modules.scinotes.ScilabEditorPane;

/**
 * The Agent Client Protocol client of one agent: it starts the agent's process, opens or loads
 * its session, runs each turn and turns what the agent streams into {@link TaskState} events.
 * The agent's own requests (permission questions, file reads and writes) are answered here.
 */
final class AcpClient implements AcpConnection.Handler {

    /**
     * One client per agent id: forAgent fills this map, and stop and shutdownAll empty it.
     */
    private static final Map<String, AcpClient> CLIENTS = new ConcurrentHashMap<>();
    /** The name the program's MCP server goes by. */
    private static final String MCP_NAME = "scilab-assistant";
    /**
     * Milliseconds allowed for initialize and session set-up calls, which is two minutes.
     */
    private static final long SETUP_TIMEOUT = 120_000L;
    /** A sign-in may wait for the user in a browser. */
    private static final long SIGN_IN_TIMEOUT = 600_000L;
    /**
     * Error code in an agent's answer that callSignedIn treats as a request to sign in first.
     */
    private static final int AUTH_REQUIRED = -32000;

    /**
     * Volatile because forAgent replaces it with the current catalogue entry on every call, while
     * connect reads it.
     */
    private volatile AcpAgent agent;
    /**
     * Set and cleared only inside the synchronized connect and close, and replaced on every
     * restart of the process.
     */
    private AcpConnection connection;
    /** The agent's answer to initialize on the current connection. */
    private JsonObject init;
    /** The session open on the current connection, or null. */
    private String sessionId;
    /** The sign-in method last chosen, used when the agent asks for authentication. */
    private volatile String authMethod;
    /** The turn being run; updates that arrive outside a turn (a load's replay) are dropped. */
    private volatile TaskState state;
    /** Questions waiting for the user, by question id; completed with null on cancel. */
    private final Map<String, CompletableFuture<String>> questions = new ConcurrentHashMap<>();
    /**
     * Source of the question ids q1, q2, …, which stay unique for the client's life.
     */
    private final AtomicInteger questionIds = new AtomicInteger();
    /** The tool calls of the turn, by call id: their label. */
    private final Map<String, String> tools = new ConcurrentHashMap<>();
    /**
     * True while agent_message_chunk updates extend the same message; a new tool call resets it,
     * so text after the tool starts a new message.
     */
    private volatile boolean inMessage;

    private AcpClient(AcpAgent agent) {
        this.agent = agent;
    }

    /** The client of that agent, one per agent id. */
    static AcpClient forAgent(AcpAgent agent) {
        // computeIfAbsent keeps the existing client, and its live process, for a known id; the
        // agent field is refreshed so later launches use the current catalogue entry.
        AcpClient client = CLIENTS.computeIfAbsent(agent.id, k -> new AcpClient(agent));
        client.agent = agent;
        return client;
    }

    /** Stop the process of that agent, if it runs. */
    static void stop(String agentId) {
        // Removing the client first means a later forAgent builds a new one instead of reusing the
        // closed client.
        AcpClient client = CLIENTS.remove(agentId);
        if (client != null) {
            client.close();
        }
    }

    /** Stop every agent process. */
    static void shutdownAll() {
        // Iterating a ConcurrentHashMap's key set while stop removes entries is allowed, because
        // its iterator is weakly consistent.
        for (String id : CLIENTS.keySet()) {
            stop(id);
        }
    }

    private synchronized void close() {
        // Null after close, which tells connect to start a new process.
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /** The live connection, started and initialized when there is none. */
    private synchronized AcpConnection connect(int requestId, AskContext ctx) throws Exception {
        // A live connection is reused, together with its session and initialize answer, across
        // turns.
        if (connection != null && connection.isAlive()) {
            return connection;
        }
        // A dead connection is closed and dropped before a new process starts.
        close();
        String binary = agent.binary();
        if (binary == null) {
            throw new IOException(agent.name + ": program not found");
        }
        List<String> command = agent.commandLine(binary);
        Map<String, String> env = AgentConfig.env(agent.id);
        // Probes and sign-ins pass 0, so only real turns log the launch command.
        if (requestId > 0) {
            SessionLogger.command(requestId, command, env);
        }
        connection = AcpConnection.start(command, ctx.workingDir != null ? new File(ctx.workingDir) : null,
                env, this, AgentProcess.logFile());
        // A new process has no session yet, so runTurn must load or create one.
        sessionId = null;
        // The advertised capabilities declare file reads and writes, which onRequest serves, and
        // declare terminal as false.
        JsonObject fs = new JsonObject();
        fs.addProperty("readTextFile", true);
        fs.addProperty("writeTextFile", true);
        JsonObject caps = new JsonObject();
        caps.add("fs", fs);
        caps.addProperty("terminal", false);
        JsonObject info = new JsonObject();
        info.addProperty("name", "scinotes-assistant");
        info.addProperty("version", "1");
        JsonObject params = new JsonObject();
        params.addProperty("protocolVersion", 1);
        params.add("clientCapabilities", caps);
        params.add("clientInfo", info);
        try {
            JsonElement answer = connection.call("initialize", params, SETUP_TIMEOUT);
            // A non-object answer is kept as an empty object, so capability and probe see no flags
            // instead of failing.
            init = answer.isJsonObject() ? answer.getAsJsonObject() : new JsonObject();
        } catch (AcpConnection.AcpException e) {
            // A failed initialize closes the process, so the next call starts a new one.
            close();
            throw e;
        }
        return connection;
    }

    /** A flag of the agent's capabilities, such as loadSession or mcpCapabilities.http. */
    private boolean capability(String group, String name) {
        // object returns an empty object for an absent group, so a missing flag reads as false;
        // capability(null, "loadSession") reads agentCapabilities.loadSession.
        JsonObject caps = object(init, "agentCapabilities");
        JsonObject g = group == null ? caps : object(caps, group);
        // A primitive that is not a boolean counts as true only when its text is "true".
        return g.has(name) && g.get(name).isJsonPrimitive() && g.get(name).getAsBoolean();
    }

    /** Run a session request, signing in and retrying once when the agent asks for it. */
    private JsonElement callSignedIn(AcpConnection conn, String method, JsonObject params) throws Exception {
        try {
            return conn.call(method, params, SETUP_TIMEOUT);
        } catch (AcpConnection.AcpException e) {
            // authMethods comes from the initialize answer; when it is absent or not an array,
            // there is no method to try.
            JsonArray methods = init.has("authMethods") && init.get("authMethods").isJsonArray()
                    ? init.getAsJsonArray("authMethods") : new JsonArray();
            // Other errors, or an auth error with no method to try, reach the caller unchanged.
            if (e.code != AUTH_REQUIRED || methods.isEmpty()) {
                throw e;
            }
            JsonObject auth = new JsonObject();
            // The method chosen in settings wins; otherwise the id of the first listed method is
            // used.
            auth.addProperty("methodId", authMethod != null ? authMethod
                    : methods.get(0).getAsJsonObject().get("id").getAsString());
            // Sign-in gets the longer timeout, and the request is then retried once; a second
            // failure propagates to the caller.
            conn.call("authenticate", auth, SIGN_IN_TIMEOUT);
            return conn.call(method, params, SETUP_TIMEOUT);
        }
    }

    /** The program's MCP server as the agent can reach it: http, sse, else a stdio bridge. */
    private JsonArray mcpServers(AskContext ctx) {
        JsonArray servers = new JsonArray();
        // Without an HTTP url no MCP server is offered at all, not even the stdio bridge.
        if (ctx.mcpHttpUrl == null || ctx.mcpHttpUrl.isEmpty()) {
            return servers;
        }
        JsonObject server = new JsonObject();
        server.addProperty("name", MCP_NAME);
        // http is preferred whenever the agent supports it, and sse is used only when http is not
        // supported; http=false with sse=true gives an sse entry pointing at mcpSseUrl.
        boolean sse = !capability("mcpCapabilities", "http") && capability("mcpCapabilities", "sse");
        if (capability("mcpCapabilities", "http") || sse) {
            server.addProperty("type", sse ? "sse" : "http");
            server.addProperty("url", sse ? ctx.mcpSseUrl : ctx.mcpHttpUrl);
            server.add("headers", new JsonArray());
        } else {
            // For agents with neither transport, the agent launches this JVM's java running
            // McpStdioBridge on the current class path, with the HTTP url as its argument.
            server.addProperty("command", new File(System.getProperty("java.home"), "bin/java").getPath());
            JsonArray args = new JsonArray();
            args.add("-cp");
            args.add(System.getProperty("java.class.path"));
            args.add(McpStdioBridge.class.getName());
            args.add(ctx.mcpHttpUrl);
            server.add("args", args);
            server.add("env", new JsonArray());
        }
        servers.add(server);
        return servers;
    }

    /** Run one turn to its end, filling {@code state}. */
    void runTurn(int id, TaskState state, AskContext ctx) throws Exception {
        try {
            AcpConnection conn = connect(id, ctx);
            String resume = ctx.resumeSessionId;
            boolean fresh = false;
            JsonObject session = new JsonObject();
            // The session's cwd falls back to the JVM's user.dir when the context gives no working
            // directory.
            session.addProperty("cwd", new File(ctx.workingDir != null ? ctx.workingDir
                    : System.getProperty("user.dir")).getAbsolutePath());
            session.add("mcpServers", mcpServers(ctx));
            // The open session is reused only when it is exactly the one asked for. For example,
            // resuming "s1" while sessionId is "s1" skips both the load and the creation.
            if (resume == null || resume.isEmpty() || !resume.equals(sessionId)) {
                sessionId = null;
                // session/load is tried only when the agent declares loadSession.
                if (resume != null && !resume.isEmpty() && capability(null, "loadSession")) {
                    session.addProperty("sessionId", resume);
                    try {
                        callSignedIn(conn, "session/load", session);
                        sessionId = resume;
                    } catch (AcpConnection.AcpException e) {
                        // Code 0 is rethrown, and the outer catch closes the connection; any other
                        // error removes the sessionId key so that the same params can serve
                        // session/new.
                        if (e.code == 0) {
                            throw e;
                        }
                        session.remove("sessionId");
                    }
                }
                if (sessionId == null) {
                    JsonElement created = callSignedIn(conn, "session/new", session);
                    sessionId = object(created, null).get("sessionId").getAsString();
                    // fresh marks a resume that had to start a new session, so prompt sends the
                    // earlier history as text.
                    fresh = resume != null && !resume.isEmpty();
                }
            }
            // The session id is reported on the state so that a later turn can ask to resume it.
            state.sessionId = sessionId;
            if (ctx.model != null && !ctx.model.isEmpty()) {
                JsonObject model = new JsonObject();
                model.addProperty("sessionId", sessionId);
                model.addProperty("modelId", ctx.model);
                try {
                    conn.call("session/set_model", model, SETUP_TIMEOUT);
                } catch (AcpConnection.AcpException e) {
                    // the agent cannot choose a model: it keeps its own
                }
            }
            prompt(conn, state, ctx, fresh);
        } catch (AcpConnection.AcpException e) {
            // Code 0 closes the connection so the next turn starts a new process; every ACP error
            // reaches the caller as a plain Exception carrying describe()'s text.
            if (e.code == 0) {
                close();
            }
            throw new Exception(e.describe(), e);
        } finally {
            // Clearing state whether the turn succeeded or failed makes late notifications be
            // dropped and later permission requests be answered as cancelled.
            this.state = null;
            dropQuestions();
        }
    }

    /** Answer every waiting question as cancelled. */
    private void dropQuestions() {
        for (String q : questions.keySet()) {
            // Whoever removes a question completes it, so a question already taken by the answer
            // hook is skipped here.
            CompletableFuture<String> question = questions.remove(q);
            if (question != null) {
                question.complete(null);
            }
        }
    }

    private void prompt(AcpConnection conn, TaskState state, AskContext ctx, boolean fresh) throws Exception {
        // The blocks go in this order: system prompt, carried-over history, the user's prompt
        // (empty when null), then any images.
        JsonArray blocks = new JsonArray();
        if (ctx.systemPrompt != null && !ctx.systemPrompt.isEmpty()) {
            blocks.add(text(ctx.systemPrompt));
        }
        // A conversation that could not be resumed is carried over as its transcript.
        if (fresh && ctx.history != null && !ctx.history.isEmpty()) {
            blocks.add(text("The conversation so far:\n" + ctx.history));
        }
        blocks.add(text(ctx.prompt != null ? ctx.prompt : ""));
        // Images are sent only when the agent declares promptCapabilities.image; otherwise they
        // are left out without notice.
        if (ctx.images != null && capability("promptCapabilities", "image")) {
            for (String data : ctx.images) {
                JsonObject image = new JsonObject();
                image.addProperty("type", "image");
                image.addProperty("data", data);
                // The MIME type is picked from the leading characters of the base64 data, and
                // image/png covers anything unmatched.
                image.addProperty("mimeType", data.startsWith("/9j/") ? "image/jpeg"
                        : data.startsWith("R0lG") ? "image/gif" : data.startsWith("UklG") ? "image/webp" : "image/png");
                blocks.add(image);
            }
        }
        JsonObject params = new JsonObject();
        params.addProperty("sessionId", sessionId);
        params.add("prompt", blocks);
        // Per-turn tracking is reset before the request, so tool ids and message grouping do not
        // carry over from the previous turn.
        tools.clear();
        inMessage = false;
        // Set before the request is sent, so updates streamed during the turn find it.
        this.state = state;
        // Captured so that the cancel hook targets this turn's session even if sessionId changes
        // later.
        String session = sessionId;
        // The page's answer completes the waiting future, which releases the thread blocked in
        // permission.
        state.answerHook = (questionId, value) -> {
            CompletableFuture<String> question = questions.remove(questionId);
            if (question != null) {
                question.complete(value);
            }
        };
        // request sends without waiting for the answer, so the cancel hook can be installed while
        // the turn runs.
        CompletableFuture<JsonElement> answer = conn.request("session/prompt", params);
        state.cancelHook = () -> {
            JsonObject cancel = new JsonObject();
            cancel.addProperty("sessionId", session);
            // Cancelling is a notification only; the await below still waits for the agent's
            // answer to the prompt, while dropQuestions releases any blocked permission request.
            conn.notify("session/cancel", cancel);
            dropQuestions();
        };
        // With Long.MAX_VALUE as the timeout, the wait lasts as long as the agent takes.
        JsonObject end = object(conn.await(answer, Long.MAX_VALUE, "session/prompt"), null);
        // A missing stopReason counts as end_turn; only reasons other than end_turn and cancelled
        // are shown as a status event.
        String stop = end.has("stopReason") ? end.get("stopReason").getAsString() : "end_turn";
        if (!"end_turn".equals(stop) && !"cancelled".equals(stop)) {
            state.emitEvent(TaskState.EVT_STATUS, "The agent stopped: " + stop);
        }
        JsonObject usage = object(end, "usage");
        if (usage.has("inputTokens")) {
            state.tokensIn = usage.get("inputTokens").getAsLong();
        }
        if (usage.has("outputTokens")) {
            state.tokensOut = usage.get("outputTokens").getAsLong();
        }
        // The turn's result is all the streamed text gathered in state.texts.
        state.result = state.texts.toString();
        // The page sees only the events it polls before the turn completes: give it a second to take them.
        for (int i = 0; i < 20; i++) {
            synchronized (state.pendingEvents) {
                if (state.pendingEvents.isEmpty()) {
                    break;
                }
            }
            Thread.sleep(50);
        }
    }

    /** One probe: start the agent if needed and report its initialize answer. */
    JsonObject probe(AskContext ctx) {
        // The report is a JSON object with ok plus either name, version and auth_methods, or
        // error.
        JsonObject report = new JsonObject();
        try {
            connect(0, ctx);
            JsonObject info = object(init, "agentInfo");
            report.addProperty("ok", true);
            // When agentInfo lacks a field, get gives null and JsonObject.add stores it as JSON
            // null.
            report.add("name", info.get("name"));
            report.add("version", info.get("version"));
            report.add("auth_methods", init.has("authMethods") ? init.get("authMethods") : new JsonArray());
        } catch (Exception e) {
            report.addProperty("ok", false);
            // ACP errors report describe(); other exceptions report their message, which is "null"
            // when absent.
            report.addProperty("error", e instanceof AcpConnection.AcpException
                    ? ((AcpConnection.AcpException) e).describe() : String.valueOf(e.getMessage()));
        }
        return report;
    }

    /** Sign in with the method the user chose; null when done, else the error. */
    String signInFromSettings(String methodId, AskContext ctx) {
        try {
            JsonObject params = new JsonObject();
            params.addProperty("methodId", methodId);
            // Starts the agent first when needed, then signs in with the longer sign-in timeout.
            connect(0, ctx).call("authenticate", params, SIGN_IN_TIMEOUT);
            // Remembered only on success, so callSignedIn uses it when the agent later asks for
            // authentication.
            authMethod = methodId;
            return null;
        } catch (AcpConnection.AcpException e) {
            return e.describe();
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    @Override
    public JsonElement onRequest(String method, JsonObject params) throws AcpConnection.AcpException {
        switch (method) {
            case "session/request_permission":
                // The only three methods served; any other request is refused with
                // METHOD_NOT_FOUND.
                return permission(params);
            case "fs/read_text_file":
                return readTextFile(params);
            case "fs/write_text_file":
                return writeTextFile(params);
            default:
                throw new AcpConnection.AcpException(AcpConnection.METHOD_NOT_FOUND,
                        "method not found: " + method, null);
        }
    }

    /** Ask the user through the page and wait for the option chosen. */
    private JsonElement permission(JsonObject params) {
        // Read once, so a turn ending meanwhile does not change the state used here; outside a
        // turn nothing is asked and the answer is cancelled.
        TaskState st = state;
        String choice = null;
        if (st != null) {
            String questionId = "q" + questionIds.incrementAndGet();
            CompletableFuture<String> question = new CompletableFuture<>();
            questions.put(questionId, question);
            JsonObject call = object(params, "toolCall");
            JsonObject event = new JsonObject();
            event.addProperty("type", "question");
            event.addProperty("id", questionId);
            event.addProperty("title", call.has("title") ? call.get("title").getAsString() : toolLabel(call));
            JsonArray options = new JsonArray();
            for (JsonElement o : params.has("options") ? params.getAsJsonArray("options") : new JsonArray()) {
                JsonObject option = new JsonObject();
                // Options are copied with optionId renamed to id for the page.
                option.add("id", o.getAsJsonObject().get("optionId"));
                option.add("name", o.getAsJsonObject().get("name"));
                option.add("kind", o.getAsJsonObject().get("kind"));
                options.add(option);
            }
            event.add("options", options);
            st.emitJson(event.toString());
            // Blocks until answerHook, the cancel hook or the end of the turn completes the
            // future; the null from a cancel becomes the cancelled outcome.
            choice = question.join();
        }
        JsonObject outcome = new JsonObject();
        outcome.addProperty("outcome", choice == null ? "cancelled" : "selected");
        if (choice != null) {
            outcome.addProperty("optionId", choice);
        }
        JsonObject result = new JsonObject();
        result.add("outcome", outcome);
        return result;
    }

    /** The text of an open editor tab showing that file, or null. */
    static String openEditorText(String path) {
        // The tab's text is read on the Swing thread through onEditorTab.
        return onEditorTab(path, (editor, index) -> editor.getTextPane(index).getText());
    }

    /** Puts the text in an open editor tab showing that file and saves it; false when none does. */
    static boolean setOpenEditorText(String path, String text) {
        // onEditorTab returns null when no tab shows the file, and the comparison with
        // Boolean.TRUE turns that into false.
        return onEditorTab(path, (editor, index) -> {
            ScilabDocument document = (ScilabDocument) editor.getTextPane(index).getDocument();
            try {
                // The whole document is replaced, then the tab is saved; a BadLocationException or
                // a failed save gives false, and writeTextFile then writes the file directly.
                document.replace(0, document.getLength(), text, null);
            } catch (BadLocationException e) {
                return false;
            }
            return editor.save(index, true);
        }) == Boolean.TRUE;
    }

    /** Runs work on the Swing thread with the editor window and index of the tab showing path; null when none does. */
    private static <T> T onEditorTab(String path, BiFunction<SciNotes, Integer, T> work) {
        // AtomicReference carries the result out of the Runnable, which may run on the event
        // thread rather than the caller's.
        AtomicReference<T> result = new AtomicReference<>();
        Runnable find = () -> {
            File file = new File(path);
            for (SciNotes editor : SciNotes.getSciNotesList()) {
                for (int i = 0; i < editor.getTabPane().getTabCount(); i++) {
                    ScilabEditorPane pane = editor.getTextPane(i);
                    // Untitled tabs are skipped, and the first tab showing the file wins, searched
                    // across every editor window in list order.
                    if (pane != null && pane.getName() != null && !pane.getName().isEmpty() && sameFile(file, new File(pane.getName()))) {
                        result.set(work.apply(editor, i));
                        return;
                    }
                }
            }
        };
        try {
            // On the event thread the work runs directly, because invokeAndWait cannot be called
            // from that thread.
            if (SwingUtilities.isEventDispatchThread()) {
                find.run();
            } else {
                SwingUtilities.invokeAndWait(find);
            }
        } catch (InterruptedException | InvocationTargetException e) {
            // An interruption, or an exception thrown by the work, gives null, as if no tab showed
            // the file.
            return null;
        }
        return result.get();
    }

    private static boolean sameFile(File a, File b) {
        try {
            // Canonical files resolve "..", so two spellings of one path compare equal; if that
            // fails, absolute paths are compared instead.
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }

    private JsonElement readTextFile(JsonObject params) throws AcpConnection.AcpException {
        String path = params.get("path").getAsString();
        // An open tab's text wins over the disk, so the agent sees edits that are not yet saved.
        String content = openEditorText(path);
        try {
            if (content == null) {
                content = Files.readString(Paths.get(path), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AcpConnection.AcpException(-32603, "cannot read " + path + ": " + e, null);
        }
        // line is 1-based and defaults to 1; limit defaults to -1, meaning no limit.
        int line = params.has("line") && !params.get("line").isJsonNull() ? params.get("line").getAsInt() : 1;
        int limit = params.has("limit") && !params.get("limit").isJsonNull() ? params.get("limit").getAsInt() : -1;
        if (line > 1 || limit >= 0) {
            // The -1 limit keeps trailing empty strings, so joining the full range rebuilds the
            // same text.
            String[] lines = content.split("\n", -1);
            int from = Math.min(Math.max(line, 1) - 1, lines.length);
            int to = limit >= 0 ? Math.min(lines.length, from + limit) : lines.length;
            content = String.join("\n", java.util.Arrays.copyOfRange(lines, from, to));
        }
        JsonObject result = new JsonObject();
        result.addProperty("content", content);
        return result;
    }

    private JsonElement writeTextFile(JsonObject params) throws AcpConnection.AcpException {
        String path = params.get("path").getAsString();
        String content = params.get("content").getAsString();
        // An open tab takes the text and is saved by the editor; only when that gives false is the
        // file written directly, with missing folders created first.
        if (!setOpenEditorText(path, content)) {
            try {
                Path file = Paths.get(path);
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                Files.writeString(file, content, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new AcpConnection.AcpException(-32603, "cannot write " + path + ": " + e, null);
            }
        }
        return null;
    }

    @Override
    public void onNotification(String method, JsonObject params) {
        TaskState st = state;
        // Other notification methods, and updates arriving outside a turn, are ignored.
        if (!"session/update".equals(method) || st == null) {
            return;
        }
        JsonObject update = object(params, "update");
        String kind = update.has("sessionUpdate") ? update.get("sessionUpdate").getAsString() : "";
        switch (kind) {
            case "agent_message_chunk":
                // The first chunk after the start of the turn or after a tool call opens a new
                // message; the chunks after it append to that message.
                if (!inMessage) {
                    st.startNewMessage();
                    inMessage = true;
                }
                st.appendStreamedText(contentText(update.get("content")));
                break;
            case "agent_thought_chunk":
                // Thought chunks become events only and are never part of the message text.
                st.emitEvent(TaskState.EVT_THINKING, contentText(update.get("content")));
                break;
            case "tool_call":
            case "tool_call_update":
                toolUpdate(st, update);
                break;
            case "usage_update":
                JsonObject cost = object(update, "cost");
                if (cost.has("amount")) {
                    // Each usage update replaces the previous cost instead of adding to it.
                    st.cost = cost.get("amount").getAsDouble();
                }
                break;
            default:
                // plans, modes, commands: nothing the page shows
        }
    }

    /** A tool call becomes a tool_use event when first seen, and a tool_result when it ends. */
    private void toolUpdate(TaskState st, JsonObject update) {
        // Updates without an id share the key "", so only the first of them emits a tool_use
        // event.
        String callId = update.has("toolCallId") ? update.get("toolCallId").getAsString() : "";
        if (!tools.containsKey(callId)) {
            String label = toolLabel(update);
            tools.put(callId, label);
            st.emitEvent(TaskState.EVT_TOOL_USE, label);
            // Text that arrives after a tool call starts a new message.
            inMessage = false;
        }
        String status = update.has("status") ? update.get("status").getAsString() : "";
        // Only the completed and failed statuses produce a result event; other updates only
        // register the call.
        if ("completed".equals(status) || "failed".equals(status)) {
            StringBuilder out = new StringBuilder();
            if (update.has("content") && update.get("content").isJsonArray()) {
                for (JsonElement c : update.getAsJsonArray("content")) {
                    // Each content item is read as a wrapper around a content block; items without
                    // text add nothing.
                    out.append(contentText(object(c, null).get("content")));
                }
            }
            // rawOutput is used only when no content text was found: a string as it is, any other
            // JSON in serialized form.
            if (out.length() == 0 && update.has("rawOutput")) {
                JsonElement raw = update.get("rawOutput");
                out.append(raw.isJsonPrimitive() ? raw.getAsString() : raw.toString());
            }
            // A failed call gets the prefix "Failed: ", for example "Failed: not found".
            st.emitEvent(TaskState.EVT_TOOL_RESULT, ("failed".equals(status) ? "Failed: " : "") + out);
        }
    }

    /** "Executing Scilab code: 1+1" for a known tool, else the agent's title. */
    private static String toolLabel(JsonObject call) {
        String title = call.has("title") ? call.get("title").getAsString() : "tool";
        String tool = ToolLabels.findIn(title);
        // When ToolLabels.findIn returns null, the agent's title is shown unchanged.
        if (tool == null) {
            return title;
        }
        String key = ToolLabels.contextKey(tool);
        JsonObject input = object(call, "rawInput");
        // The argument shown is the rawInput field that contextKey names; a missing or
        // non-primitive argument adds nothing.
        JsonElement arg = key != null ? input.get(key) : null;
        return ToolLabels.label(tool) + (arg != null && arg.isJsonPrimitive() ? ": " + arg.getAsString() : "");
    }

    private static JsonObject text(String text) {
        JsonObject block = new JsonObject();
        block.addProperty("type", "text");
        block.addProperty("text", text);
        return block;
    }

    /** The text of a content block, "" for other kinds. */
    private static String contentText(JsonElement content) {
        JsonObject block = object(content, null);
        // Non-object content and blocks without text give "".
        return block.has("text") ? block.get("text").getAsString() : "";
    }

    /** The object at {@code key} of {@code e} (or {@code e} itself for a null key), else an empty one. */
    private static JsonObject object(JsonElement e, String key) {
        // With a key it first descends one level; any null or non-object on the way gives a new
        // empty object, so callers can use has and get without null checks.
        if (e != null && key != null && e.isJsonObject()) {
            e = e.getAsJsonObject().get(key);
        }
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }
}
