package org.scilab.modules.scinotes.assistant;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bidirectional JSON-RPC 2.0 over newline-delimited JSON, the framing used by
 * the Agent Client Protocol (ACP). Each agent runs in its own process, so each
 * agent has its own connection, counter and writer.
 */
final class AcpConnection {

    /** JSON-RPC "method not found", the answer to an unsupported whole method. */
    static final int METHOD_NOT_FOUND = -32601;

    /**
     * A failure the peer described, or the loss of the peer.
     *
     * <p>{@link #code} follows JSON-RPC and is {@code METHOD_NOT_FOUND} when
     * the peer does not implement the method; it is {@code 0} when the agent
     * stopped, did not answer in time or the wait was interrupted.</p>
     */
    static final class AcpException extends Exception {

        private static final long serialVersionUID = 1L;

        final int code;
        /** The agent's structured detail, when it sent one. */
        final transient JsonElement data;

        AcpException(int code, String message, JsonElement data) {
            super(message);
            this.code = code;
            this.data = data;
        }

        /**
         * The sentence for the transcript: the {@code message} or {@code details}
         * of the agent's {@code data}, when present, joined to its {@code message}.
         */
        String describe() {
            String msg = getMessage();
            if (data != null && data.isJsonObject()) {
                JsonObject d = data.getAsJsonObject();
                // "message" is tried before "details", and only the first primitive one is used.
                // Example: "Internal error" with data {"details":"quota"} gives "Internal error:
                // quota".
                for (String key : new String[]{"message", "details"}) {
                    if (d.has(key) && d.get(key).isJsonPrimitive()) {
                        return msg + ": " + d.get(key).getAsString();
                    }
                }
            }
            return msg;
        }
    }

    /** Handles traffic the agent initiates. */
    interface Handler {
        /** Answer a request (has an {@code id}). Throwing an {@link AcpException} sends an error back. */
        JsonElement onRequest(String method, JsonObject params) throws AcpException;

        void onNotification(String method, JsonObject params);
    }

    private final Process process;
    private final OutputStream stdin;
    private final Handler handler;
    private final String logFile;
    /**
     * incrementAndGet starts the ids at 1.
     */
    private final AtomicInteger nextId = new AtomicInteger(0);
    /** Requests waiting for an answer, keyed by the id sent. */
    private final Map<Integer, CompletableFuture<JsonElement>> pending = new ConcurrentHashMap<>();
    /**
     * Only the last 2000 characters are kept. This buffer is also the lock, because the stderr
     * thread writes and callers read.
     */
    private final StringBuilder stderrTail = new StringBuilder();

    private AcpConnection(Process process, Handler handler, String logFile) {
        this.process = process;
        this.stdin = process.getOutputStream();
        this.handler = handler;
        this.logFile = logFile;
    }

    /** Start {@code command} in {@code cwd} and wire its pipes, or throw if it cannot start. */
    static AcpConnection start(List<String> command, File cwd, Map<String, String> extraEnv,
                               Handler handler, String logFile) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (cwd != null && cwd.isDirectory()) {
            builder.directory(cwd);
        }
        // The Unix environment is adapted first and extraEnv is applied after it, so an agent's
        // configured env, PATH included, wins over the adapted values.
        AgentPlatform.adaptUnixEnvironment(builder, command.get(0));
        builder.environment().putAll(extraEnv);
        // stderr stays a separate pipe so that its text never mixes into the JSON stream read from
        // stdout.
        builder.redirectErrorStream(false);

        AgentProcess.logAppend(logFile, "[acp] start " + String.join(" ", command));
        AcpConnection connection = new AcpConnection(builder.start(), handler, logFile);
        connection.startThreads();
        return connection;
    }

    private void startThreads() {
        // Daemon threads, so a running agent never keeps the JVM alive.
        Thread out = new Thread(this::readStdout, "acp-stdout");
        out.setDaemon(true);
        out.start();
        Thread err = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    AgentProcess.logAppend(logFile, "[acp stderr] " + line);
                    synchronized (stderrTail) {
                        stderrTail.append(line).append('\n');
                        // Example: 1990 characters plus a 30-character line make 2020, and the
                        // first 20 are deleted.
                        if (stderrTail.length() > 2000) {
                            stderrTail.delete(0, stderrTail.length() - 2000);
                        }
                    }
                }
            } catch (IOException ignored) {
                // the process went away
            }
        }, "acp-stderr");
        err.setDaemon(true);
        err.start();
    }

    private void readStdout() {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                AgentProcess.logAppend(logFile, "[acp <<] " + clip(trimmed));
                JsonObject message;
                try {
                    JsonElement parsed = JsonParser.parseString(trimmed);
                    // Arrays, such as batches, and bare values are dropped without an answer.
                    if (!parsed.isJsonObject()) {
                        continue;
                    }
                    message = parsed.getAsJsonObject();
                } catch (RuntimeException e) {
                    continue;
                }
                dispatch(message);
            }
        } catch (IOException e) {
            // the pipe closed: fall through and fail what is waiting
        } finally {
            // Runs at end of stream or on a read error: every request still waiting fails with
            // code 0 and the stderr tail, instead of waiting for its timeout.
            AcpException gone = new AcpException(0,
                    "the agent stopped" + stderrSuffix(), null);
            for (CompletableFuture<JsonElement> f : pending.values()) {
                f.completeExceptionally(gone);
            }
            pending.clear();
        }
    }

    private void dispatch(JsonObject message) {
        JsonElement id = message.get("id");
        // A message with a method is a request or a notification. Without one, it is a response.
        String method = message.has("method") ? message.get("method").getAsString() : null;
        JsonObject params = message.has("params") && message.get("params").isJsonObject()
                ? message.getAsJsonObject("params") : new JsonObject();

        if (method == null) {
            // A response to one of our requests.
            if (id == null || !id.isJsonPrimitive()) {
                return;
            }
            // Ids this side sends are ints, so the response id is matched as an int. An answer to
            // an unknown or already answered id is dropped.
            CompletableFuture<JsonElement> waiting = pending.remove(id.getAsInt());
            if (waiting == null) {
                return;
            }
            if (message.has("error") && message.get("error").isJsonObject()) {
                JsonObject error = message.getAsJsonObject("error");
                waiting.completeExceptionally(new AcpException(
                        error.has("code") ? error.get("code").getAsInt() : -1,
                        error.has("message") ? error.get("message").getAsString() : "error",
                        error.get("data")));
            } else {
                JsonElement result = message.get("result");
                // A missing result becomes JsonNull, so the future never completes with null.
                waiting.complete(result != null ? result : JsonNull.INSTANCE);
            }
        } else if (id == null) {
            try {
                handler.onNotification(method, params);
            } catch (RuntimeException e) {
                // A handler failure is only logged, so the reader thread keeps reading.
                AgentProcess.logAppend(logFile, "[acp] notification handler failed: " + e);
            }
        } else {
            // Requests are answered on their own thread, so that a slow answer
            // does not hold up the reading of the stream.
            Thread worker = new Thread(() -> answer(id, method, params),
                    "acp-request-" + method);
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void answer(JsonElement id, String method, JsonObject params) {
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        // The id is echoed as received, number or string.
        response.add("id", id);
        try {
            JsonElement result = handler.onRequest(method, params);
            // A response must carry a result or an error, so a null result is sent as {}.
            response.add("result", result != null ? result : new JsonObject());
        } catch (AcpException e) {
            response.add("error", error(e.code, e.getMessage()));
        } catch (RuntimeException e) {
            // -32603 is the JSON-RPC "internal error" code.
            response.add("error", error(-32603, String.valueOf(e)));
        }
        try {
            send(response);
        } catch (IOException e) {
            // the agent is gone; nothing to answer
        }
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    private void send(JsonObject message) throws IOException {
        String line = message.toString();
        AgentProcess.logAppend(logFile, "[acp >>] " + clip(line));
        // One lock for every writer, because callers and request worker threads send concurrently.
        // Each message is one line, and the newline ends it.
        synchronized (stdin) {
            stdin.write(line.getBytes(StandardCharsets.UTF_8));
            stdin.write('\n');
            stdin.flush();
        }
    }

    /** Send a request without waiting: the answer arrives in the returned future. */
    CompletableFuture<JsonElement> request(String method, JsonObject params) {
        int id = nextId.incrementAndGet();
        CompletableFuture<JsonElement> future = new CompletableFuture<JsonElement>();
        // Registered before sending, so an answer that arrives at once still finds its future.
        pending.put(id, future);

        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.addProperty("id", id);
        message.addProperty("method", method);
        message.add("params", params);
        try {
            send(message);
        } catch (IOException e) {
            pending.remove(id);
            // A write failure is reported through the future, never thrown.
            future.completeExceptionally(new AcpException(0,
                    "the agent stopped" + stderrSuffix(), null));
        }
        return future;
    }

    /**
     * Send a request and wait for the answer.
     *
     * @throws AcpException when the agent refuses, stops or does not answer in time
     */
    JsonElement call(String method, JsonObject params, long timeoutMillis) throws AcpException {
        return await(request(method, params), timeoutMillis, method);
    }

    /** Wait for an answer sent earlier with {@link #request}. */
    JsonElement await(CompletableFuture<JsonElement> future, long timeoutMillis, String method)
            throws AcpException {
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof AcpException) {
                throw (AcpException) cause;
            }
            throw new AcpException(0, String.valueOf(cause), null);
        } catch (TimeoutException e) {
            // Integer division: 1500 ms reads "1 s", and 999 ms reads "0 s".
            throw new AcpException(0, method + ": no answer after "
                    + (timeoutMillis / 1000) + " s", null);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
            throw new AcpException(0, method + ": interrupted", null);
        }
    }

    /** Send a notification: no answer is expected, so nothing is waited for. */
    void notify(String method, JsonObject params) {
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.addProperty("method", method);
        message.add("params", params);
        try {
            send(message);
        } catch (IOException e) {
            // the agent is gone
        }
    }

    boolean isAlive() {
        return process.isAlive();
    }

    /** The tail of the agent's stderr, for an error message. */
    String stderrTail() {
        synchronized (stderrTail) {
            return stderrTail.toString().trim();
        }
    }

    private String stderrSuffix() {
        String tail = stderrTail();
        return tail.isEmpty() ? "" : ":\n" + tail;
    }

    /**
     * Terminate the agent.
     *
     * <p>The descendants are collected first, while the agent is still alive,
     * then stdin is closed and every collected descendant is forcibly stopped,
     * along with the agent's own process tree.</p>
     */
    void close() {
        List<ProcessHandle> descendants = new ArrayList<>();
        try {
            // Collected before stdin is closed: once the agent exits on end of input, its children
            // are reparented and no longer listed as its descendants.
            process.descendants().forEach(descendants::add);
        } catch (Exception ignored) {
            // the descendants cannot be enumerated: the direct child is enough
        }
        try {
            stdin.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (ProcessHandle handle : descendants) {
            handle.destroyForcibly();
        }
        // Covers the agent itself and whatever descendants it has by now.
        AgentPlatform.killTree(process);
    }

    private static String clip(String text) {
        // Only the log is clipped. The message sent is whole.
        return text.length() > 500 ? text.substring(0, 500) + "..." : text;
    }
}
