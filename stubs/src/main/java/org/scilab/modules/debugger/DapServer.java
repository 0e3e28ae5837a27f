// Stand-in for the interpreter's debug adapter: a DAP server on a loopback WebSocket (one JSON
// message per text frame; clients connect at path /<sessionId>). It runs code through the console
// stand-in (InterpreterManagement) one line holding code at a time; "exec" of a readable file runs
// that file's lines in a new frame. Block structure is not modelled: every code line runs once, in order.
// Requests: initialize (then event "initialized"), setBreakpoints, configurationDone, launch, threads,
// stackTrace, scopes, variables (the assignments run so far, right-hand side as written), continue,
// next, stepIn, stepOut, pause, disconnect (ends the run; the connection stays usable).
// launch arguments: code (text to run; when absent, the file at path is run), path (the file the code
// comes from, whose breakpoints apply), stopOnEntry, noDebug (run without stopping), clearVars.
// A run starts once both launch and configurationDone have come; after "terminated" a new launch may come.
// A condition is taken literally: "a == b" / "a <> b" compare the sides as written (a name assigned
// in the run stands for its right-hand side); else it holds when it is %t, %T or a non-zero number.
// hitCondition: [op]N with op % (every N), ==, >, >=, <, <= (default >=).
// Events stopped, continued and terminated carry "source" {name, path} and "line" besides the DAP fields.
package org.scilab.modules.debugger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.scilab.modules.action_binding.InterpreterManagement;

/** Debug adapter on a loopback WebSocket. */
public final class DapServer extends WebSocketServer {
    private static final Pattern EXEC = Pattern.compile("exec\\s*\\(\\s*([\"'])(.+?)\\1\\s*(,[^)]*)?\\)\\s*;?");
    private static final Pattern ASSIGN = Pattern.compile("([%\\w]+)\\s*=\\s*([^=].*?)\\s*;?");
    private static final Pattern COMPARE = Pattern.compile("(.+?)(==|<>|~=)(.+)");
    private static final Pattern HIT = Pattern.compile("(%|==?|>=?|<=?)?\\s*(\\d+)");
    private final String sessionId;
    private final CountDownLatch started = new CountDownLatch(1);

    private DapServer(String sessionId) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.sessionId = sessionId;
    }

    /** Start an adapter on a free loopback port taking clients at /{@code sessionId}. @return the port */
    public static int start(String sessionId) throws InterruptedException {
        DapServer server = new DapServer(sessionId);
        server.setDaemon(true);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("debug adapter did not start");
        }
        return server.getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (("/" + sessionId).equals(handshake.getResourceDescriptor())) {
            conn.setAttachment(new Session(conn));
        } else {
            conn.close(1008, "unknown session");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session s = conn.getAttachment();
        if (s != null) {
            s.handle(JsonParser.parseString(message).getAsJsonObject());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = conn.getAttachment();
        if (s != null) {
            s.abort();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.err.println("debug adapter: " + e);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String canon(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return path;
        }
    }

    /** A line holding code (with its "..." continuations) and its number. */
    private record Line(int line, String text) { }

    /** Code being run: its file (null for code sent without one) and the next line to run. */
    private static final class Frame {
        final String path;
        final List<Line> lines;
        int at;

        Frame(String path, String code) {
            this.path = path;
            this.lines = lines(code);
        }
    }

    private static final class Breakpoint {
        final int line;
        final String condition;
        final String hitCondition;
        int hits;

        Breakpoint(int line, String condition, String hitCondition) {
            this.line = line;
            this.condition = condition;
            this.hitCondition = hitCondition;
        }
    }

    /** The lines of {@code code} that hold code; a line ending with "..." takes the next one in. */
    private static List<Line> lines(String code) {
        List<Line> out = new ArrayList<>();
        String[] ls = code.split("\r?\n", -1);
        for (int i = 0; i < ls.length; i++) {
            int first = i;
            String t = ls[i].trim();
            // Only a trailing "..." joins the next line in here; Scilab itself also continues a
            // line that ends with just two dots, so such a line is sent to the interpreter and
            // located on its own in this stub.
            while (t.matches(".*\\.\\.\\.\\s*(//.*)?") && i + 1 < ls.length) {
                t += "\n" + ls[++i].trim();
            }
            if (!t.isEmpty() && !t.startsWith("//")) {
                out.add(new Line(first + 1, t));
            }
        }
        return out;
    }

    /** One client: its breakpoints and the run it drives. */
    private static final class Session {
        private final WebSocket conn;
        private final Map<String, List<Breakpoint>> breakpoints = new HashMap<>();
        private final Map<String, String> sources = new HashMap<>();
        private final Map<String, String> vars = new LinkedHashMap<>();
        private final Deque<Frame> stack = new ArrayDeque<>();
        private int seq;
        private JsonObject launch;
        private boolean configured;
        private Thread runner;
        private String mode = "continue";
        private int target;
        private boolean entry;
        private boolean pause;
        private boolean stopped;
        private boolean resumed;
        private boolean aborted;
        private JsonObject last = new JsonObject();

        Session(WebSocket conn) {
            this.conn = conn;
        }

        synchronized void handle(JsonObject m) {
            String cmd = str(m, "command");
            JsonObject a = m.has("arguments") ? m.getAsJsonObject("arguments") : new JsonObject();
            JsonObject body = new JsonObject();
            JsonObject r = new JsonObject();
            r.addProperty("type", "response");
            r.addProperty("request_seq", m.get("seq").getAsInt());
            r.addProperty("command", cmd);
            r.addProperty("success", true);
            r.add("body", body);
            try {
                request(cmd == null ? "" : cmd, a, body);
            } catch (RuntimeException | IOException e) {
                r.addProperty("success", false);
                r.addProperty("message", e.getMessage());
            }
            send(r);
            if ("initialize".equals(cmd)) {
                send(event("initialized", null));
            }
            if (launch != null && configured && runner == null) {
                start();
            }
        }

        private void request(String cmd, JsonObject a, JsonObject body) throws IOException {
            switch (cmd) {
                case "initialize":
                    for (String c : new String[] {"supportsConfigurationDoneRequest", "supportsConditionalBreakpoints",
                        "supportsHitConditionalBreakpoints"}) {
                        body.addProperty(c, true);
                    }
                    break;
                case "setBreakpoints":
                    body.add("breakpoints", setBreakpoints(a));
                    break;
                case "configurationDone":
                    configured = true;
                    break;
                case "launch":
                    if (runner != null) {
                        throw new IllegalStateException("a run is in progress");
                    }
                    String path = str(a, "path") == null ? null : canon(str(a, "path"));
                    String code = str(a, "code");
                    if (code == null) {
                        code = Files.readString(new File(String.valueOf(path)).toPath());
                    } else if (path != null) {
                        sources.put(path, code);
                    }
                    stack.clear();
                    stack.push(new Frame(path, code));
                    launch = a;
                    break;
                case "threads":
                    JsonObject t = new JsonObject();
                    t.addProperty("id", 1);
                    t.addProperty("name", "main");
                    JsonArray ts = new JsonArray();
                    ts.add(t);
                    body.add("threads", ts);
                    break;
                case "stackTrace":
                    JsonArray frames = new JsonArray();
                    int id = stack.size();
                    for (Frame f : stack) {
                        JsonObject o = location(f, f == stack.peek() ? f.at : f.at - 1);
                        o.addProperty("id", id--);
                        o.addProperty("name", f.path == null ? "code" : new File(f.path).getName());
                        o.addProperty("column", 1);
                        frames.add(o);
                    }
                    body.add("stackFrames", frames);
                    body.addProperty("totalFrames", frames.size());
                    break;
                case "scopes":
                    JsonObject s = new JsonObject();
                    s.addProperty("name", "Locals");
                    s.addProperty("variablesReference", 1);
                    s.addProperty("expensive", false);
                    JsonArray ss = new JsonArray();
                    ss.add(s);
                    body.add("scopes", ss);
                    break;
                case "variables":
                    JsonArray vs = new JsonArray();
                    vars.forEach((k, v) -> {
                        JsonObject o = new JsonObject();
                        o.addProperty("name", k);
                        o.addProperty("value", v);
                        o.addProperty("variablesReference", 0);
                        vs.add(o);
                    });
                    body.add("variables", vs);
                    break;
                case "continue":
                case "next":
                case "stepIn":
                case "stepOut":
                    if (!stopped) {
                        throw new IllegalStateException("not stopped");
                    }
                    mode = cmd;
                    target = stack.size();
                    stopped = false;
                    body.addProperty("allThreadsContinued", true);
                    send(event("continued", location(stack.peek())));
                    notifyAll();
                    break;
                case "pause":
                    pause = runner != null && !stopped;
                    break;
                case "disconnect":
                    abort();
                    break;
                default:
                    throw new IllegalArgumentException("unknown request " + cmd);
            }
        }

        /** Keep the breakpoints of a source that fall on lines holding code. @return their DAP state */
        private JsonArray setBreakpoints(JsonObject a) {
            String path = canon(String.valueOf(str(a.getAsJsonObject("source"), "path")));
            Set<Integer> code = null;
            try {
                String text = sources.containsKey(path) ? sources.get(path) : Files.readString(new File(path).toPath());
                code = lines(text).stream().map(Line::line).collect(Collectors.toSet());
            } catch (IOException e) {
                // no such file: nothing is verified
            }
            List<Breakpoint> kept = new ArrayList<>();
            JsonArray out = new JsonArray();
            for (JsonElement e : a.has("breakpoints") ? a.getAsJsonArray("breakpoints") : new JsonArray()) {
                JsonObject b = e.getAsJsonObject();
                int line = b.get("line").getAsInt();
                boolean ok = code != null && code.contains(line);
                if (ok) {
                    kept.add(new Breakpoint(line, str(b, "condition"), str(b, "hitCondition")));
                }
                JsonObject o = new JsonObject();
                o.addProperty("verified", ok);
                o.addProperty("line", line);
                if (!ok) {
                    o.addProperty("message", code == null ? "no such file" : "no code on this line");
                }
                out.add(o);
            }
            breakpoints.put(path, kept);
            return out;
        }

        private void start() {
            boolean debug = !launch.has("noDebug") || !launch.get("noDebug").getAsBoolean();
            entry = launch.has("stopOnEntry") && launch.get("stopOnEntry").getAsBoolean();
            boolean clear = launch.has("clearVars") && launch.get("clearVars").getAsBoolean();
            launch = null;
            last = location(stack.peek());
            aborted = pause = stopped = resumed = false;
            mode = "continue";
            breakpoints.values().forEach(l -> l.forEach(b -> b.hits = 0));
            if (clear) {
                vars.clear();
            }
            runner = new Thread(() -> run(debug, clear), "debug run");
            runner.setDaemon(true);
            runner.start();
        }

        /** Run the stack line by line, stopping where asked; then report "terminated". */
        private void run(boolean debug, boolean clear) {
            String error = clear ? exec("clear") : null;
            while (error == null) {
                Frame f;
                Line l;
                synchronized (this) {
                    while (!stack.isEmpty() && stack.peek().at >= stack.peek().lines.size()) {
                        stack.pop();
                    }
                    if (aborted || stack.isEmpty()) {
                        break;
                    }
                    f = stack.peek();
                    l = f.lines.get(f.at);
                    if (debug && !resumed && f.path != null) {
                        String reason = entry ? "entry" : pause ? "pause" : hit(f.path, l.line) ? "breakpoint"
                                : "stepIn".equals(mode) || "next".equals(mode) && stack.size() <= target
                                || "stepOut".equals(mode) && stack.size() < target ? "step" : null;
                        if (reason != null) {
                            stop(reason, null);
                            continue;
                        }
                    }
                    resumed = false;
                    last = location(f);
                    f.at++;
                }
                Matcher m = EXEC.matcher(l.text);
                // When a file is pushed as a new frame, any further arguments of exec, such as its
                // mode, are dropped, so nothing Scilab's exec would do with them happens here.
                String file = m.matches() ? canon(m.group(2)) : null;
                if (file != null && new File(file).isFile()) {
                    try {
                        String code = Files.readString(new File(file).toPath());
                        synchronized (this) {
                            stack.push(new Frame(file, code));
                        }
                    } catch (IOException e) {
                        error = "exec: cannot read " + file;
                    }
                } else {
                    error = exec(l.text);
                    m = ASSIGN.matcher(l.text.replaceFirst("\\s*//[^\"']*$", ""));
                    if (error == null && m.matches()) {
                        synchronized (this) {
                            vars.put(m.group(1), m.group(2));
                        }
                    }
                }
                if (error != null && debug) {
                    synchronized (this) {
                        f.at--;
                        stop("exception", error);
                    }
                }
            }
            synchronized (this) {
                stack.clear();
                runner = null;
                send(event("terminated", last));
            }
        }

        private static String exec(String code) {
            try {
                return InterpreterManagement.runAndWait(code);
            } catch (Exception e) {
                return e.toString();
            }
        }

        /** Report a stop and wait (holding the lock) until a request resumes the run or ends it. */
        private void stop(String reason, String text) {
            entry = pause = false;
            stopped = true;
            JsonObject b = location(stack.peek());
            b.addProperty("reason", reason);
            b.addProperty("threadId", 1);
            b.addProperty("allThreadsStopped", true);
            if (text != null) {
                b.addProperty("text", text);
            }
            send(event("stopped", b));
            try {
                while (stopped && !aborted) {
                    wait();
                }
            } catch (InterruptedException e) {
                aborted = true;
            }
            resumed = true;
        }

        synchronized void abort() {
            aborted = true;
            stopped = false;
            notifyAll();
        }

        /** Whether a breakpoint of this line holds now (counting its hit). */
        private boolean hit(String path, int line) {
            for (Breakpoint b : breakpoints.getOrDefault(path, List.of())) {
                if (b.line == line && (b.condition == null || b.condition.isBlank() || holds(b.condition))) {
                    b.hits++;
                    Matcher m = HIT.matcher(b.hitCondition == null ? "" : b.hitCondition.trim());
                    if (!m.matches()) {
                        return true;
                    }
                    int n = Integer.parseInt(m.group(2));
                    String op = m.group(1) == null ? ">=" : m.group(1);
                    return "%".equals(op) ? n > 0 && b.hits % n == 0 : op.startsWith("=") ? b.hits == n
                            : ">".equals(op) ? b.hits > n : ">=".equals(op) ? b.hits >= n
                            : "<".equals(op) ? b.hits < n : b.hits <= n;
                }
            }
            return false;
        }

        private boolean holds(String c) {
            Matcher m = COMPARE.matcher(c);
            if (m.matches()) {
                return value(m.group(1)).equals(value(m.group(3))) == "==".equals(m.group(2));
            }
            String v = value(c);
            return "%t".equals(v) || "%T".equals(v) || v.matches("-?\\d+(\\.\\d*)?") && Double.parseDouble(v) != 0;
        }

        private String value(String e) {
            return vars.getOrDefault(e.trim(), e.trim());
        }

        /** {source, line} of the next line of {@code f}. */
        private static JsonObject location(Frame f) {
            return location(f, f.at);
        }

        /** {source, line} of line {@code at} of {@code f}. */
        private static JsonObject location(Frame f, int at) {
            JsonObject o = new JsonObject();
            JsonObject src = new JsonObject();
            src.addProperty("name", f.path == null ? "code" : new File(f.path).getName());
            if (f.path != null) {
                src.addProperty("path", f.path);
            }
            o.add("source", src);
            o.addProperty("line", f.lines.isEmpty() ? 1 : f.lines.get(Math.max(0, Math.min(at, f.lines.size() - 1))).line);
            return o;
        }

        private JsonObject event(String name, JsonObject body) {
            JsonObject e = new JsonObject();
            e.addProperty("type", "event");
            e.addProperty("event", name);
            if (body != null) {
                e.add("body", body.deepCopy());
            }
            return e;
        }

        private synchronized void send(JsonObject m) {
            m.addProperty("seq", ++seq);
            if (conn.isOpen()) {
                conn.send(m.toString());
            }
        }
    }
}
