/*
 * Runs a loopback-only HTTP server that answers MCP JSON-RPC messages in two ways: through a
 * long-lived Server-Sent Events stream paired with a POST endpoint, or through a single POST whose
 * reply is the response body. start() binds the server and registers three handlers, each of which
 * first passes the request through rejectForeignOrigin. A GET on /sse records an SseConnection in
 * the shared sessions map and holds its worker thread with keepalives until the stream fails or
 * stop() runs. POSTs to /messages find that session by id, acknowledge at once and push the reply
 * as an SSE "message" event, while POSTs to /mcp get the reply in their own response. Both POST
 * paths route through dispatchJsonRpc, which builds every reply as a hand-assembled JSON string.
 */
package org.scilab.modules.scinotes.assistant;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MCP server endpoint for SciNotes on loopback.
 *
 * Announces itself as "scilab-assistant". Exposes two transports:
 *
 * <br>1. <b>HTTP+SSE transport:</b>
 *   GET {@code /sse} - client opens a Server-Sent Events stream.
 *   The server immediately emits an "endpoint" event whose data is the URL
 *   to POST JSON-RPC messages to:
 *     {@code http://127.0.0.1:<port>/messages?sessionId=<uuid>}
 *
 * <br>2. <b>Streamable HTTP transport (2025-03-26):</b>
 *   POST {@code /mcp} - single request/response channel. The client sends
 *   JSON-RPC and the server replies with a JSON body, or with 202 and no
 *   body for notifications.
 *
 * Uses the JDK built-in {@code com.sun.net.httpserver.HttpServer}.
 */
public final class McpSseServer {

    private static final Logger LOG = Logger.getLogger(McpSseServer.class.getName());

    /**
     * Fallback protocol version for initialize on the SSE path; MCP_VERSION_HTTP plays the same
     * role for /mcp.
     */
    private static final String MCP_VERSION = "2024-11-05";
    private static final String MCP_VERSION_HTTP = "2025-03-26";
    private static final String SERVER_NAME = "scilab-assistant";

    /**
     * Assigned by start() and never reset by stop(), so callers must check running rather than
     * null to know whether it is live.
     */
    private static HttpServer httpServer;
    /**
     * Volatile because worker threads read it in the SSE keepalive loop, and isRunning reads it,
     * without holding the class lock.
     */
    private static volatile boolean running = false;

    // Active SSE sessions keyed by session id.
    private static final Map<String, SseConnection> sessions = new ConcurrentHashMap<>();

    private McpSseServer() { }

    // ── Public API ────────────────────────────────────────────────────────

    /** Start the server on a random free loopback port. Returns the port, or -1 on failure. */
    public static synchronized int start() {
        // Makes repeated calls harmless: a second start() returns the existing port instead of
        // binding again.
        if (running) {
            return httpServer.getAddress().getPort();
        }
        try {
            // Bind to loopback only.
            httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
            // A cached pool is needed because every open SSE stream occupies one worker for its
            // whole life in the sleep loop, so a bounded pool could starve other requests; daemon
            // workers do not keep the JVM alive.
            httpServer.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "McpSse-worker");
                t.setDaemon(true);
                return t;
            }));
            httpServer.createContext("/sse", McpSseServer::handleSse);
            httpServer.createContext("/messages", McpSseServer::handleMessages);
            httpServer.createContext("/mcp", McpSseServer::handleStreamableHttp);
            // A thread inherits the daemon flag of the thread that creates it, so running start()
            // on a daemon thread makes any thread it creates without setting the flag a daemon as
            // well; join() waits until start() has returned.
            Thread starter = new Thread(httpServer::start, "McpSse-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            // Set only after the listener is up, so isRunning and getPort never report a port that
            // is not yet accepting.
            running = true;
            int port = httpServer.getAddress().getPort();
            LOG.info("McpSseServer started on port " + port);
            return port;
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Failed to start McpSseServer", e);
            return -1;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join() cleared, and reports failure the same way as
            // a bind error.
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Stop the server and drop all sessions. */
    public static synchronized void stop() {
        if (!running) {
            return;
        }
        // Cleared first so each SSE handler loop leaves on its next wake-up instead of sending
        // another keepalive.
        running = false;
        // Closing each stream makes its handler's loop end too; that handler's finally also
        // removes the entry, which ConcurrentHashMap tolerates during this iteration.
        for (SseConnection s : sessions.values()) {
            s.close();
        }
        sessions.clear();
        // Waits at most one second for exchanges in progress before shutting the listener down.
        httpServer.stop(1);
        LOG.info("McpSseServer stopped");
    }

    /** True while the server is listening. */
    public static boolean isRunning() {
        return running;
    }

    /** Returns the bound port, or -1 if not running. */
    public static int getPort() {
        return (httpServer != null && running) ? httpServer.getAddress().getPort() : -1;
    }

    // ── SSE handler ───────────────────────────────────────────────────────

    private static void handleSse(HttpExchange exch) throws IOException {
        if (rejectForeignOrigin(exch)) {
            return;
        }
        if (!"GET".equals(exch.getRequestMethod())) {
            exch.sendResponseHeaders(405, -1);
            return;
        }

        // A fresh random id per stream is the only link between this stream and later POSTs to
        // /messages.
        String sessionId = UUID.randomUUID().toString();
        int port = httpServer.getAddress().getPort();
        String endpointUrl = "http://127.0.0.1:" + port + "/messages?sessionId=" + sessionId;

        exch.getResponseHeaders().set("Content-Type", "text/event-stream");
        exch.getResponseHeaders().set("Cache-Control", "no-cache");
        exch.getResponseHeaders().set("Connection", "keep-alive");
        exch.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        // Length 0 selects chunked encoding with no fixed size, so the response stays open for
        // events written later.
        exch.sendResponseHeaders(200, 0); // chunked

        OutputStream out = exch.getResponseBody();
        SseConnection conn = new SseConnection(out);
        // Registered before the endpoint event is sent, so a POST made as soon as the client reads
        // the URL already finds the session.
        sessions.put(sessionId, conn);

        // Tell the client where to POST.
        conn.sendEvent("endpoint", endpointUrl);

        // Keep thread alive until connection drops.
        try {
            // Holds this worker until the stream ends: a failed keepalive write sets closed, so a
            // vanished client is noticed within about 15 seconds.
            while (running && !conn.isClosed()) {
                Thread.sleep(15_000);
                conn.sendComment("keepalive");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit path so a dead stream's id stops being accepted by /messages.
            sessions.remove(sessionId);
            conn.close();
            exch.close();
        }
    }

    // ── JSON-RPC message handler ───────────────────────────────────────────

    private static void handleMessages(HttpExchange exch) throws IOException {
        if (rejectForeignOrigin(exch)) {
            return;
        }
        if ("OPTIONS".equals(exch.getRequestMethod())) {
            exch.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            exch.getResponseHeaders().set("Access-Control-Allow-Methods", "POST, OPTIONS");
            exch.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
            exch.sendResponseHeaders(204, -1);
            return;
        }

        if (!"POST".equals(exch.getRequestMethod())) {
            exch.sendResponseHeaders(405, -1);
            return;
        }

        // The last sessionId parameter wins and its value is not URL-decoded, so it must match the
        // UUID text exactly; for example "a=1&sessionId=abc" yields "abc".
        String query = exch.getRequestURI().getQuery();
        String sessionId = null;
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("sessionId=")) {
                    sessionId = part.substring("sessionId=".length());
                }
            }
        }

        SseConnection session = sessionId != null ? sessions.get(sessionId) : null;
        // Missing, unknown or already-closed session ids all end here with 404 and a small JSON
        // body.
        if (session == null) {
            byte[] resp = "{\"error\":\"unknown session\"}".getBytes(StandardCharsets.UTF_8);
            exch.sendResponseHeaders(404, resp.length);
            exch.getResponseBody().write(resp);
            exch.close();
            return;
        }

        InputStream body = exch.getRequestBody();
        // The body is read fully before any response header is sent, since the JSON is needed
        // after the exchange is closed.
        String json = new String(body.readAllBytes(), StandardCharsets.UTF_8);

        exch.getResponseHeaders().set("Content-Type", "application/json");
        exch.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        byte[] ok = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
        // Acknowledged with 202 and closed before dispatching, so the client does not wait on tool
        // execution; processing then continues on this same worker thread.
        exch.sendResponseHeaders(202, ok.length);
        exch.getResponseBody().write(ok);
        exch.close();

        // The actual reply goes out on the session's SSE stream.
        processJsonRpc(session, json);
    }

    // ── Streamable HTTP handler (MCP 2025-03-26) ─────────────────────────

    private static void handleStreamableHttp(HttpExchange exch) throws IOException {
        if (rejectForeignOrigin(exch)) {
            return;
        }
        String method = exch.getRequestMethod();

        if ("OPTIONS".equals(method)) {
            exch.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            exch.getResponseHeaders().set("Access-Control-Allow-Methods", "POST, OPTIONS");
            exch.getResponseHeaders().set("Access-Control-Allow-Headers",
                    "Content-Type, Accept, Mcp-Session-Id, MCP-Protocol-Version");
            exch.sendResponseHeaders(204, -1);
            return;
        }

        if (!"POST".equals(method)) {
            exch.sendResponseHeaders(405, -1);
            exch.close();
            return;
        }

        InputStream reqBody = exch.getRequestBody();
        String json = new String(reqBody.readAllBytes(), StandardCharsets.UTF_8);
        // Handled synchronously on the worker; a null result means the message was a notification
        // or had no id to answer.
        String response = dispatchJsonRpc(json, MCP_VERSION_HTTP);

        exch.getResponseHeaders().set("Access-Control-Allow-Origin", "*");

        // No reply (e.g. notifications) → 202 Accepted, no body.
        if (response == null) {
            // Length -1 sends no body at all, which is how notifications are acknowledged.
            exch.sendResponseHeaders(202, -1);
        } else {
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            exch.getResponseHeaders().set("Content-Type", "application/json");
            exch.sendResponseHeaders(200, bytes.length);
            exch.getResponseBody().write(bytes);
        }
        exch.close();
    }

    /**
     * Requests from non-browser clients carry no Origin header; browser
     * requests are only accepted from pages served on loopback.
     * Answers 403 and returns true when the request must not be handled.
     */
    private static boolean rejectForeignOrigin(HttpExchange exch) throws IOException {
        // Only the first Origin header is examined; requests with none pass through.
        String origin = exch.getRequestHeaders().getFirst("Origin");
        if (origin == null) {
            return false;
        }
        String host = null;
        try {
            host = URI.create(origin.trim()).getHost();
        } catch (IllegalArgumentException e) {
            host = null;
        }
        // Both "[::1]" and "::1" are tested because getHost returns IPv6 literals with their
        // brackets.
        if (host != null && ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)
                || "[::1]".equals(host) || "::1".equals(host))) {
            return false;
        }
        exch.sendResponseHeaders(403, -1);
        exch.close();
        return true;
    }

    // ── JSON-RPC dispatcher ───────────────────────────────────────────────

    private static void processJsonRpc(SseConnection session, String json) {
        // The SSE path falls back to the older protocol version, and its reply is pushed as an
        // event rather than returned.
        String response = dispatchJsonRpc(json, MCP_VERSION);
        if (response != null) {
            session.sendEvent("message", response);
        }
    }

    /**
     * Dispatches a JSON-RPC message and returns the response string.
     * Returns null for messages that require no reply.
     *
     * @param defaultProtocolVersion fallback protocol version when the client
     *        omits {@code protocolVersion} in its initialize params.
     */
    private static String dispatchJsonRpc(String json, String defaultProtocolVersion) {
        // The id is kept as a string here; formatId later decides whether to emit it bare or
        // quoted.
        String method = JsonUtil.extractString(json, "method");
        String requestId = JsonUtil.extractString(json, "id");

        // A message with no method is a malformed request: answered with -32600 when it has an id,
        // ignored otherwise.
        if (method == null) {
            // Without an id there is nothing to answer.
            return requestId != null ? buildError(requestId, -32600, "missing method") : null;
        }

        // Unknown methods get -32601 only when an id is present; without one they are treated as
        // notifications and get no reply.
        switch (method) {
            case "initialize":
                return handleInitialize(requestId, json, defaultProtocolVersion);
            case "notifications/initialized":
            case "notifications/cancelled":
                return null; // notifications don't get a reply
            case "tools/list":
                return handleToolsList(requestId);
            case "tools/call":
                return handleToolsCall(requestId, json);
            case "ping":
                // ping needs no data, so its result is an empty object.
                return buildResult(requestId, "{}");
            default:
                return requestId != null
                        ? buildError(requestId, -32601, "method not found: " + method)
                        : null;
        }
    }

    private static String handleInitialize(String requestId, String json,
                                           String defaultProtocolVersion) {
        // The client's requested version is echoed back unchanged, for example "2025-06-18" stays
        // "2025-06-18"; only a missing or empty one falls back to the transport default.
        String version = JsonUtil.extractString(extractObject(json, "params"), "protocolVersion");
        if (version == null || version.isEmpty()) {
            version = defaultProtocolVersion;
        }
        String result = "{"
                + "\"protocolVersion\":\"" + JsonUtil.escape(version) + "\","
                + "\"capabilities\":{\"tools\":{}},"
                + "\"serverInfo\":{\"name\":\"" + SERVER_NAME + "\",\"version\":\"1.0.0\"}"
                + "}";
        return buildResult(requestId, result);
    }

    private static String handleToolsList(String requestId) {
        String toolsJson = McpToolHandler.getToolsListJson();
        return buildResult(requestId, "{\"tools\":" + toolsJson + "}");
    }

    private static String handleToolsCall(String requestId, String json) {
        // params is required here, unlike arguments, which defaults to an empty object below.
        String paramsJson = extractObject(json, "params");
        if (paramsJson == null) {
            return buildError(requestId, -32602, "missing params");
        }
        String toolName = JsonUtil.extractString(paramsJson, "name");
        if (toolName == null) {
            return buildError(requestId, -32602, "missing tool name");
        }
        String argsJson = extractObject(paramsJson, "arguments");
        if (argsJson == null) {
            argsJson = "{}";
        }
        String content = McpToolHandler.callTool(toolName, argsJson);

        // Render figures as image content
        if (content.startsWith("![figure](data:image/png;base64,")) {
            final String prefix = "![figure](data:image/png;base64,";
            String b64 = content.substring(prefix.length(), content.length() - 1);
            String result = "{\"content\":[{\"type\":\"image\","
                          + "\"data\":\"" + b64 + "\","
                          + "\"mimeType\":\"image/png\"}]}";
            return buildResult(requestId, result);
        }

        // Any other tool output is sent as one escaped text item.
        String result = "{\"content\":["
                + "{\"type\":\"text\",\"text\":\"" + JsonUtil.escape(content) + "\"}"
                + "]}";
        return buildResult(requestId, result);
    }

    // ── Response builders ────────────────────────────────────────────────

    private static String buildResult(String requestId, String resultJson) {
        // resultJson is spliced in raw, so every caller must pass text that is already valid JSON.
        return "{\"jsonrpc\":\"2.0\",\"id\":" + formatId(requestId)
                + ",\"result\":" + resultJson + "}";
    }

    /**
     * Package-private so McpStdioBridge can build matching error replies when forwarding fails.
     */
    static String buildError(String requestId, int code, String message) {
        return "{\"jsonrpc\":\"2.0\",\"id\":" + formatId(requestId)
                + ",\"error\":{\"code\":" + code
                + ",\"message\":\"" + JsonUtil.escape(message) + "\"}}";
    }

    /**
     * Keeps the id's JSON type for integers: "7" becomes 7, while "abc", "1.5" or digits beyond
     * long range become quoted strings; a null id becomes JSON null.
     */
    private static String formatId(String id) {
        if (id == null) {
            return "null";
        }
        // If id looks like a number, output bare; otherwise quote it.
        try {
            Long.parseLong(id);
            return id;
        } catch (NumberFormatException e) {
            return "\"" + JsonUtil.escape(id) + "\"";
        }
    }

    // ── JSON extraction helper ────────────────────────────────────────────
    /** Extract a nested JSON object value (between { and }) for a given key. */
    static String extractObject(String json, String key) {
        // Finds the first occurrence of the quoted key anywhere in the text, including nested
        // objects or inside string values, and gives null unless the value there starts with '{'.
        String search = "\"" + key + "\"";
        int kpos = json.indexOf(search);
        if (kpos < 0) {
            return null;
        }
        int colon = json.indexOf(':', kpos + search.length());
        if (colon < 0) {
            return null;
        }
        int start = colon + 1;
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) {
            start++;
        }
        if (start >= json.length() || json.charAt(start) != '{') {
            return null;
        }
        // Counts braces to find the matching close, skipping string contents so braces inside
        // strings do not count; a backslash also skips the character after it, so escaped quotes
        // do not end a string. For key params in {"params":{"a":"}"}}, this returns {"a":"}"}.
        int depth = 0;
        int i = start;
        while (i < json.length()) {
            char c = json.charAt(i);
            if (c == '"') {
                i++;
                while (i < json.length() && json.charAt(i) != '"') {
                    if (json.charAt(i) == '\\') {
                        i++;
                    }
                    i++;
                }
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return json.substring(start, i + 1);
                }
            }
            i++;
        }
        // Unbalanced input with no matching close brace gives null.
        return null;
    }

    // ── SSE connection wrapper ────────────────────────────────────────────

    private static class SseConnection {
        private final OutputStream out;
        /**
         * Volatile because the handler loop polls it through isClosed without taking this object's
         * lock.
         */
        private volatile boolean closed = false;

        SseConnection(OutputStream out) {
            this.out = out;
        }

        /**
         * Synchronized so a reply sent from a /messages worker and a keepalive from the stream's
         * own thread cannot interleave on the socket.
         */
        synchronized void sendEvent(String eventType, String data) {
            if (closed) {
                return;
            }
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("event: ").append(eventType).append("\n");
                // Each line of data gets its own "data:" prefix as the event-stream format
                // requires, so "a\nb" is sent as two data lines; the blank line appended after
                // them ends the event.
                for (String line : data.split("\n")) {
                    sb.append("data: ").append(line).append("\n");
                }
                sb.append("\n");
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // A failed write marks the stream closed, which stops the keepalive loop and
                // silences later sends.
                closed = true;
            }
        }

        synchronized void sendComment(String comment) {
            if (closed) {
                return;
            }
            try {
                // A line starting with ':' is a comment that event-stream clients ignore; it only
                // keeps the connection active.
                out.write((":" + comment + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                closed = true;
            }
        }

        boolean isClosed() {
            return closed;
        }

        void close() {
            // The flag is set before closing so later sends return early; close() may run twice,
            // from stop() and from the handler's finally, and the second IOException is ignored.
            closed = true;
            try {
                out.close();
            } catch (IOException ignored) { }
        }
    }
}
