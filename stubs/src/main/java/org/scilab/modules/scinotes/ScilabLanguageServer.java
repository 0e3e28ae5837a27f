// Stand-in for the program's native language server, which this project does not rebuild: it
// speaks LSP (JSON-RPC, one message per WebSocket text frame) on loopback and answers completion,
// signature help, definition and semantic tokens from the Scilab documents indexed through
// SciNotesLspJNI.
package org.scilab.modules.scinotes;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** Language server over the indexed documents. */
public final class ScilabLanguageServer extends WebSocketServer {
    private static final String[] KEYWORDS = {"if", "then", "else", "elseif", "end", "for", "while", "do",
        "select", "case", "try", "catch", "function", "endfunction", "return", "break", "continue"};
    private static final String NAME = "[%A-Za-z_#!$?][\\w#!$?]*";
    private static final Pattern WORD = Pattern.compile(NAME);
    private static final Pattern FUNCTION = Pattern.compile("^\\s*function\\s+(?:(\\[[^\\]]*\\]|" + NAME
            + ")\\s*=\\s*)?(" + NAME + ")\\s*(\\([^)]*\\))?");
    private static final Pattern ASSIGNMENT = Pattern.compile("(?:^|[;,])\\s*(\\[[^\\]]*\\]|" + NAME + ")\\s*=(?!=)");
    private static final Pattern PARAMETER = Pattern.compile("[^,()\\s][^,()]*?(?=\\s*[,)])");
    /** Comments and strings, skipped when looking for calls, or a name (group 1). */
    private static final Pattern TOKEN = Pattern.compile("//.*|\"[^\"\\n]*\"|(?<![\\w)\\]}.'])'[^'\\n]*'|(" + NAME + ")");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Object UNKNOWN = new Object();
    private static final Map<String, Object> CAPABILITIES = Map.of("capabilities", Map.of(
            "textDocumentSync", 1,
            "completionProvider", Map.of(),
            "signatureHelpProvider", Map.of("triggerCharacters", List.of("(", ",")),
            "definitionProvider", true,
            "semanticTokensProvider", Map.of("legend", Map.of("tokenTypes", List.of("function"),
                    "tokenModifiers", List.of()), "full", true)));

    private final CompletableFuture<Void> started = new CompletableFuture<>();

    /** A function definition: its line and the column of its name, and its label `[out] = name(args)`. */
    private record Function(String name, String uri, int line, int column, String label) {
    }

    private ScilabLanguageServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setDaemon(true);
        setReuseAddr(true);
    }

    /** Starts a server on a free loopback port and returns once it listens. */
    public static ScilabLanguageServer startOnLoopback() throws Exception {
        ScilabLanguageServer server = new ScilabLanguageServer();
        server.start();
        server.started.get();
        return server;
    }

    /** WebSocket URL of the server. */
    public String getUrl() {
        return "ws://127.0.0.1:" + getPort();
    }

    @Override
    public void onStart() {
        started.complete(null);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // Texts the client sent with didOpen/didChange, newer than the index while an edit travels.
        conn.setAttachment(new ConcurrentHashMap<String, String>());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            started.completeExceptionally(ex);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject request = JsonParser.parseString(message).getAsJsonObject();
        if (!request.has("method")) {
            return;
        }
        JsonObject params = request.has("params") && request.get("params").isJsonObject()
                ? request.getAsJsonObject("params") : new JsonObject();
        Object result = answer(conn, request.get("method").getAsString(), params);
        if (request.has("id")) {
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("jsonrpc", "2.0");
            response.put("id", request.get("id"));
            if (result == UNKNOWN) {
                response.put("error", Map.of("code", -32601, "message", "Method not found"));
            } else {
                response.put("result", result);
            }
            conn.send(GSON.toJson(response));
        }
    }

    private Object answer(WebSocket conn, String method, JsonObject params) {
        Map<String, String> opened = conn.getAttachment();
        String uri = params.has("textDocument") ? params.getAsJsonObject("textDocument").get("uri").getAsString() : null;
        String text = uri == null ? "" : opened.getOrDefault(uri, SciNotesLspJNI.DOCUMENTS.getOrDefault(uri, ""));
        String line = "";
        int character = 0;
        if (params.has("position")) {
            JsonObject position = params.getAsJsonObject("position");
            String[] lines = text.split("\r?\n", -1);
            int index = position.get("line").getAsInt();
            line = index < lines.length ? lines[index] : "";
            character = Math.min(position.get("character").getAsInt(), line.length());
        }
        switch (method) {
            case "initialize":
                return CAPABILITIES;
            case "shutdown":
                return null;
            case "exit":
                conn.close();
                return null;
            case "textDocument/didOpen":
                opened.put(uri, params.getAsJsonObject("textDocument").get("text").getAsString());
                return null;
            case "textDocument/didChange":
                JsonObject change = params.getAsJsonArray("contentChanges").get(0).getAsJsonObject();
                if (!change.has("range")) {
                    opened.put(uri, change.get("text").getAsString());
                }
                return null;
            case "textDocument/didClose":
                opened.remove(uri);
                return null;
            case "textDocument/completion":
                return completion();
            case "textDocument/signatureHelp":
                return signatureHelp(line, character);
            case "textDocument/definition":
                return definition(line, character);
            case "textDocument/semanticTokens/full":
                return Map.of("data", semanticTokens(text));
            default:
                return method.startsWith("$/") || method.equals("initialized") ? null : UNKNOWN;
        }
    }

    private static List<Function> functions() {
        List<Function> functions = new ArrayList<>();
        SciNotesLspJNI.DOCUMENTS.forEach((uri, text) -> {
            String[] lines = text.split("\r?\n", -1);
            for (int i = 0; i < lines.length; i++) {
                Matcher m = FUNCTION.matcher(lines[i]);
                if (m.find()) {
                    int start = m.start(1) >= 0 ? m.start(1) : m.start(2);
                    functions.add(new Function(m.group(2), uri, i, m.start(2), lines[i].substring(start, m.end())));
                }
            }
        });
        return functions;
    }

    private static Function function(String name) {
        return functions().stream().filter(f -> f.name.equals(name)).findFirst().orElse(null);
    }

    private static List<Object> completion() {
        Map<String, Object> items = new LinkedHashMap<>();
        for (String keyword : KEYWORDS) {
            items.put(keyword, Map.of("label", keyword, "kind", 14));
        }
        for (Function f : functions()) {
            items.putIfAbsent(f.name, Map.of("label", f.name, "kind", 3, "detail", f.label));
        }
        for (String text : SciNotesLspJNI.DOCUMENTS.values()) {
            for (String line : text.split("\r?\n")) {
                Matcher m = ASSIGNMENT.matcher(line.replaceFirst("//.*", ""));
                while (m.find()) {
                    Matcher names = WORD.matcher(m.group(1));
                    while (names.find()) {
                        items.putIfAbsent(names.group(), Map.of("label", names.group(), "kind", 6));
                    }
                }
            }
        }
        return new ArrayList<>(items.values());
    }

    /** Signature of the function whose call's parentheses hold the position, if it is defined. */
    private static Object signatureHelp(String line, int character) {
        int depth = 0;
        int commas = 0;
        int i = character;
        while (--i >= 0) {
            char c = line.charAt(i);
            if (")]}".indexOf(c) >= 0) {
                depth++;
            } else if ("([{".indexOf(c) >= 0 && depth-- == 0) {
                break;
            } else if (c == ',' && depth == 0) {
                commas++;
            }
        }
        Matcher name = Pattern.compile("(" + NAME + ")\\s*$").matcher(line.substring(0, Math.max(i, 0)));
        Function f = i < 0 || line.charAt(i) != '(' || !name.find() ? null : function(name.group(1));
        if (f == null) {
            return null;
        }
        List<Object> parameters = new ArrayList<>();
        Matcher p = PARAMETER.matcher(f.label).region(f.label.indexOf('(') + 1, f.label.length());
        while (f.label.contains("(") && p.find()) {
            parameters.add(Map.of("label", List.of(p.start(), p.end())));
        }
        return Map.of("signatures", List.of(Map.of("label", f.label, "parameters", parameters)),
                "activeSignature", 0, "activeParameter", commas);
    }

    private static Object definition(String line, int character) {
        Matcher m = WORD.matcher(line);
        while (m.find()) {
            if (m.start() <= character && character <= m.end()) {
                Function f = function(m.group());
                if (f == null) {
                    return null;
                }
                Map<String, Object> start = Map.of("line", f.line, "character", f.column);
                Map<String, Object> end = Map.of("line", f.line, "character", f.column + f.name.length());
                return List.of(Map.of("uri", f.uri, "range", Map.of("start", start, "end", end)));
            }
        }
        return null;
    }

    /** Calls of indexed functions, as relative (line, start, length, type 0, no modifiers) groups. */
    private static List<Integer> semanticTokens(String text) {
        Set<String> defined = functions().stream().map(Function::name).collect(Collectors.toSet());
        List<Integer> data = new ArrayList<>();
        String[] lines = text.split("\r?\n", -1);
        int lastLine = 0;
        int lastStart = 0;
        for (int i = 0; i < lines.length; i++) {
            Matcher definition = FUNCTION.matcher(lines[i]);
            int defining = definition.find() ? definition.start(2) : -1;
            Matcher m = TOKEN.matcher(lines[i]);
            while (m.find()) {
                if (m.group(1) != null && m.start() != defining && defined.contains(m.group(1))) {
                    data.addAll(List.of(i - lastLine, i == lastLine ? m.start() - lastStart : m.start(),
                            m.group(1).length(), 0, 0));
                    lastLine = i;
                    lastStart = m.start();
                }
            }
        }
        return data;
    }
}
