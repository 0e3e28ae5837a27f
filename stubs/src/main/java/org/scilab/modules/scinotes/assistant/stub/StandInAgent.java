/*
 * Stand-in for the outside coding agent that the assistant talks to over the Agent Client
 * Protocol (ACP). A real agent needs an AI service; this one speaks ACP v1 on its standard streams
 * (one JSON-RPC message per line) and works on the prompt itself: it streams a thinking chunk,
 * then the prompt's text back as its message, and acts on lines that begin with a command:
 *   /tool NAME {json}   calls that tool on the MCP server given in session/new (http)
 *   /permission         asks session/request_permission and reports the option chosen
 *   /read PATH          reads the file through fs/read_text_file
 *   /write PATH TEXT    writes the file through fs/write_text_file
 * session/cancel ends the turn as cancelled. Diagnostics go to stderr.
 */
package org.scilab.modules.scinotes.assistant.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** A plain ACP agent without an AI service: see the top of the file. */
public final class StandInAgent {

    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private static final AtomicInteger IDS = new AtomicInteger();
    /** Our requests to the client waiting for an answer, by id. */
    private static final Map<String, CompletableFuture<JsonElement>> PENDING = new ConcurrentHashMap<>();
    /** The MCP URL of each session (null when none was given). */
    private static final Map<String, String> MCP = new ConcurrentHashMap<>();
    /** The sessions asked to cancel their turn. */
    private static final Map<String, Boolean> CANCELLED = new ConcurrentHashMap<>();

    private StandInAgent() {
    }

    public static void main(String[] args) throws Exception {
        System.err.println("stand-in agent: ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            JsonObject msg = JsonParser.parseString(line).getAsJsonObject();
            JsonElement id = msg.get("id");
            JsonObject params = msg.has("params") && msg.get("params").isJsonObject()
                    ? msg.getAsJsonObject("params") : new JsonObject();
            if (!msg.has("method")) {
                CompletableFuture<JsonElement> waiting = PENDING.remove(id.getAsString());
                if (waiting != null) {
                    JsonObject error = new JsonObject();
                    error.add("error", msg.get("error"));
                    waiting.complete(msg.has("error") ? error : msg.has("result") ? msg.get("result") : JsonNull.INSTANCE);
                }
            } else if (id == null) {
                if ("session/cancel".equals(msg.get("method").getAsString())) {
                    CANCELLED.put(params.get("sessionId").getAsString(), true);
                    System.err.println("stand-in agent: cancel");
                }
            } else {
                // Each request runs on its own thread, so a turn can wait for the client's answers.
                String method = msg.get("method").getAsString();
                new Thread(() -> handle(id, method, params), method).start();
            }
        }
        System.exit(0);
    }

    private static void handle(JsonElement id, String method, JsonObject params) {
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        reply.add("id", id);
        try {
            answer(reply, method, params);
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", -32603);
            error.addProperty("message", String.valueOf(e));
            reply.add("error", error);
        }
        send(reply);
    }

    private static void answer(JsonObject reply, String method, JsonObject params) {
        switch (method) {
            case "initialize":
                reply.add("result", parse("{\"protocolVersion\":1,\"agentCapabilities\":{\"loadSession\":true,"
                        + "\"promptCapabilities\":{\"image\":false,\"embeddedContext\":false},"
                        + "\"mcpCapabilities\":{\"http\":true,\"sse\":true}},"
                        + "\"agentInfo\":{\"name\":\"stand-in agent\",\"version\":\"1.0\"},"
                        + "\"authMethods\":[{\"id\":\"stand-in-login\",\"name\":\"Stand-in sign-in\","
                        + "\"description\":\"Accepts anyone\"}]}"));
                break;
            case "authenticate":
                // Any sign-in is accepted without checking the method id or any credentials, so
                // the client always passes authentication here, unlike a real agent, which carries
                // out the sign-in it offers.
                reply.add("result", new JsonObject());
                break;
            case "session/new":
            // A loaded session is only given back its id, and its earlier conversation is not
            // replayed as session/update notifications, which ACP asks of an agent that loads a
            // session.
            case "session/load":
                String session = params.has("sessionId") ? params.get("sessionId").getAsString()
                        : "stand-in-" + ProcessHandle.current().pid() + "-" + IDS.incrementAndGet();
                for (JsonElement s : params.has("mcpServers") ? params.getAsJsonArray("mcpServers") : new JsonArray()) {
                    JsonObject server = s.getAsJsonObject();
                    if (server.has("type") && "http".equals(server.get("type").getAsString())) {
                        MCP.put(session, server.get("url").getAsString());
                    }
                }
                JsonObject result = new JsonObject();
                result.addProperty("sessionId", session);
                reply.add("result", result);
                break;
            case "session/prompt":
                reply.add("result", prompt(params));
                break;
            default:
                reply.add("error", parse("{\"code\":-32601,\"message\":\"Method not found\"}"));
        }
    }

    /** Work through the prompt's last text block (earlier blocks carry the client's instructions). */
    private static JsonObject prompt(JsonObject params) {
        String session = params.get("sessionId").getAsString();
        CANCELLED.remove(session);
        String text = "";
        for (JsonElement block : params.getAsJsonArray("prompt")) {
            JsonObject b = block.getAsJsonObject();
            if ("text".equals(b.get("type").getAsString())) {
                text = b.get("text").getAsString();
            }
        }
        String[] lines = text.split("\n", -1);
        update(session, "agent_thought_chunk", "The prompt has " + lines.length + " line(s).");
        for (String line : lines) {
            if (CANCELLED.containsKey(session)) {
                break;
            }
            String[] words = line.split(" ", 3);
            switch (words[0]) {
                case "/tool":
                    tool(session, words[1], words.length > 2 ? words[2] : "{}");
                    break;
                case "/permission":
                    JsonObject ask = parse("{\"toolCall\":{\"toolCallId\":\"permission-" + IDS.incrementAndGet()
                            + "\",\"title\":\"May the stand-in agent go on?\"},\"options\":["
                            + "{\"optionId\":\"allow\",\"name\":\"Allow\",\"kind\":\"allow_once\"},"
                            + "{\"optionId\":\"reject\",\"name\":\"Reject\",\"kind\":\"reject_once\"}]}");
                    JsonObject outcome = ask(session, "session/request_permission", ask).getAsJsonObject()
                            .getAsJsonObject("outcome");
                    message(session, "Permission: " + (outcome.has("optionId")
                            ? outcome.get("optionId").getAsString() : outcome.get("outcome").getAsString()) + "\n");
                    break;
                case "/read":
                    JsonObject read = new JsonObject();
                    read.addProperty("path", line.substring(5).trim());
                    JsonElement file = ask(session, "fs/read_text_file", read);
                    message(session, file.isJsonObject() && file.getAsJsonObject().has("content")
                            ? file.getAsJsonObject().get("content").getAsString() : "Read failed: " + file.getAsJsonObject().get("error") + "\n");
                    break;
                case "/write":
                    JsonObject write = new JsonObject();
                    write.addProperty("path", words[1]);
                    write.addProperty("content", words.length > 2 ? words[2] : "");
                    JsonElement done = ask(session, "fs/write_text_file", write);
                    message(session, done.isJsonObject() && done.getAsJsonObject().has("error")
                            ? "Write failed: " + done.getAsJsonObject().get("error") + "\n" : "Wrote " + words[1] + "\n");
                    break;
                default:
                    message(session, line + "\n");
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("stopReason", CANCELLED.remove(session) != null ? "cancelled" : "end_turn");
        return result;
    }

    /** Call an MCP tool over Streamable HTTP, reporting it as tool_call then tool_call_update. */
    private static void tool(String session, String name, String arguments) {
        String callId = "tool-" + IDS.incrementAndGet();
        JsonObject call = new JsonObject();
        call.addProperty("toolCallId", callId);
        call.addProperty("title", name);
        call.addProperty("kind", "execute");
        call.addProperty("status", "in_progress");
        call.add("rawInput", parse(arguments));
        sendUpdate(session, "tool_call", call);
        JsonObject done = new JsonObject();
        done.addProperty("toolCallId", callId);
        String out;
        boolean failed;
        try {
            String url = MCP.get(session);
            if (url == null) {
                throw new IllegalStateException("no http MCP server was given in session/new");
            }
            // The tool is called straight away with tools/call, with a fresh HTTP client for each
            // call and no MCP initialize handshake or session header beforehand, unlike a regular
            // MCP client, which initializes the connection before calling any tool.
            JsonObject rpc = parse("{\"jsonrpc\":\"2.0\",\"method\":\"tools/call\"}");
            rpc.addProperty("id", IDS.incrementAndGet());
            JsonObject p = new JsonObject();
            p.addProperty("name", name);
            p.add("arguments", parse(arguments));
            rpc.add("params", p);
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json, text/event-stream")
                    .POST(HttpRequest.BodyPublishers.ofString(rpc.toString())).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            String body = response.body().trim();
            // A server may answer as an event stream: the JSON is then on the data line.
            for (String l : body.split("\n")) {
                if (l.startsWith("data:")) {
                    body = l.substring(5).trim();
                }
            }
            JsonObject answer = parse(body);
            JsonObject result = answer.has("result") ? answer.getAsJsonObject("result") : new JsonObject();
            StringBuilder text = new StringBuilder();
            for (JsonElement c : result.has("content") ? result.getAsJsonArray("content") : new JsonArray()) {
                if (c.getAsJsonObject().has("text")) {
                    text.append(c.getAsJsonObject().get("text").getAsString());
                }
            }
            failed = answer.has("error") || result.has("isError") && result.get("isError").getAsBoolean();
            out = answer.has("error") ? answer.get("error").toString() : text.toString();
            done.add("rawOutput", answer);
        } catch (Exception e) {
            failed = true;
            out = String.valueOf(e);
        }
        done.addProperty("status", failed ? "failed" : "completed");
        JsonArray content = new JsonArray();
        JsonObject item = new JsonObject();
        item.addProperty("type", "content");
        item.add("content", text(out));
        content.add(item);
        done.add("content", content);
        sendUpdate(session, "tool_call_update", done);
    }

    /** Send a request to the client and wait for its answer (the error object when it refuses). */
    private static JsonElement ask(String session, String method, JsonObject params) {
        String id = "agent-" + IDS.incrementAndGet();
        CompletableFuture<JsonElement> answer = new CompletableFuture<>();
        PENDING.put(id, answer);
        params.addProperty("sessionId", session);
        JsonObject msg = new JsonObject();
        msg.addProperty("jsonrpc", "2.0");
        msg.addProperty("id", id);
        msg.addProperty("method", method);
        msg.add("params", params);
        send(msg);
        return answer.join();
    }

    private static void message(String session, String text) {
        update(session, "agent_message_chunk", text);
    }

    private static void update(String session, String kind, String text) {
        JsonObject u = new JsonObject();
        u.add("content", text(text));
        sendUpdate(session, kind, u);
    }

    private static void sendUpdate(String session, String kind, JsonObject update) {
        update.addProperty("sessionUpdate", kind);
        JsonObject params = new JsonObject();
        params.addProperty("sessionId", session);
        params.add("update", update);
        JsonObject msg = new JsonObject();
        msg.addProperty("jsonrpc", "2.0");
        msg.addProperty("method", "session/update");
        msg.add("params", params);
        send(msg);
    }

    private static JsonObject text(String text) {
        JsonObject block = new JsonObject();
        block.addProperty("type", "text");
        block.addProperty("text", text);
        return block;
    }

    private static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static synchronized void send(JsonObject msg) {
        OUT.println(msg);
    }
}
