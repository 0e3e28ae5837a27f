package org.scilab.modules.scinotes.assistant;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.scilab.modules.action_binding.InterpreterManagement;
import org.scilab.modules.action_binding.utils.Signal;
import org.scilab.modules.commons.ScilabConstants;

/**
 * Loopback TCP server that accepts JSON command requests and executes them
 * in the Scilab interpreter.
 *
 * Protocol: line-delimited JSON over a TCP connection.
 * Request:  {"id":"1","token":"<getToken()>","command":"disp('hello')","silent":"true"}
 * Response: {"id":"1","status":"ok","output":"hello\n"}
 *
 * Commands are queued with requestScilabExec and completion is awaited
 * through a named Signal notified at the end of the executed code.
 * Execution is serialized, one command at a time. A request without the
 * server's token is refused.
 */
public final class CommandServer {
    private static final Logger LOG = Logger.getLogger(CommandServer.class.getName());

    private static ServerSocket serverSocket;
    private static Thread serverThread;
    private static volatile boolean running = false;
    private static volatile String token;
    private static final AtomicLong requestCounter = new AtomicLong(0);
    // Serializes command execution so that concurrent callers never interleave
    // their request/wait/capture steps (one would otherwise get the other's output).
    private static final Object execLock = new Object();

    /** Default wait for a command to complete (10 min). */
    static final long DEFAULT_TIMEOUT_MS = 10 * 60 * 1000L;

    /**
     * Scilab code that fetches the last error into %_m and appends a line
     * telling where it occurred.
     */
    static final String LASTERROR_WITH_LOCATION = "[%_m, %_n, %_l, %_f] = lasterror(%f);\nif %_l > 0 then\n    if %_f == \"execstr\" then\n        %_m($+1) = msprintf(\"at line %d of the executed code\", %_l);\n    elseif %_f == \"exec\" then\n        %_m($+1) = msprintf(\"at line %d of the executed script\", %_l);\n    elseif %_f == \"\" then\n        %_m($+1) = msprintf(\"at line %d\", %_l);\n    else\n        %_m($+1) = msprintf(\"at line %d of function %s\", %_l, %_f);\n    end\nelseif %_f <> \"\" & %_f <> \"execstr\" & %_f <> \"exec\" then\n    %_m($+1) = msprintf(\"raised by %s (line unknown: look for its calls)\", %_f);\nend\n";

    private CommandServer() {
    }

    /**
     * Start the server on a random free port.
     * @return the port number, or -1 on failure
     */
    public static synchronized int start() {
        if (running) {
            return serverSocket.getLocalPort();
        }
        try {
            serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            token = UUID.randomUUID().toString();
            running = true;
            int port = serverSocket.getLocalPort();
            serverThread = new Thread(CommandServer::acceptLoop, "AssistantCommandServer");
            serverThread.setDaemon(true);
            serverThread.start();
            LOG.info("AssistantCommandServer started on port " + port);
            return port;
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Failed to start AssistantCommandServer", e);
            running = false;
            return -1;
        }
    }

    /** Stop the server. */
    public static synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        LOG.info("AssistantCommandServer stopped");
    }

    /** Return the currently-listening port, or -1 if not running. */
    public static int getPort() {
        if (serverSocket != null && !serverSocket.isClosed()) {
            return serverSocket.getLocalPort();
        }
        return -1;
    }

    /** The token every request must carry, or null before the first start. */
    public static String getToken() {
        return token;
    }

    /** Is the server currently accepting connections? */
    public static boolean isRunning() {
        return running;
    }

    private static void acceptLoop() {
        while (running) {
            try {
                Socket client = serverSocket.accept();
                Thread handler = new Thread(() -> handleClient(client),
                        "Assistant-client-" + requestCounter.incrementAndGet());
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                if (running) {
                    LOG.log(Level.WARNING, "Accept failed", e);
                }
            }
        }
    }

    private static void handleClient(Socket sock) {
        try {
            // The protocol uses small JSON lines: disable Nagle so responses are not delayed.
            sock.setTcpNoDelay(true);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = sock.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                String id = JsonUtil.extractString(line, "id");
                String command = JsonUtil.extractString(line, "command");
                String silentStr = JsonUtil.extractString(line, "silent");
                boolean silent = "true".equals(silentStr);

                if (id == null) {
                    id = String.valueOf(requestCounter.incrementAndGet());
                }
                String given = JsonUtil.extractString(line, "token");
                if (given == null || !MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
                        token.getBytes(StandardCharsets.UTF_8))) {
                    writeResponse(out, id, "error", "", "invalid token");
                    continue;
                }
                if (command == null || command.isEmpty()) {
                    writeResponse(out, id, "error", "", "missing 'command' field");
                    continue;
                }

                synchronized (execLock) {
                    executeAndRespond(out, id, command, silent);
                }
            }
        } catch (IOException e) {
            // Client disconnected
        } finally {
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Execute {@code command} in Scilab and return its textual output.
     * Blocks the caller until the command finishes (or {@code timeoutMs}
     * elapses). Executions are serialized.
     *
     * <p>The command is sent to Scilab as one batch, wrapped in
     * {@code execstr(..., "errcatch")}.</p>
     *
     * <p>When the command fails, the error text is captured from
     * {@code lasterror()} and returned as {@code "ERROR: ..."}.</p>
     *
     * @param silent when true, output capture is started in silent mode
     * @return captured output, an {@code "ERROR: ..."} string, or {@code null}
     *         when the request could not be queued at all
     */
    static String executeCommand(String command, boolean silent) {
        return executeCommand(command, silent, DEFAULT_TIMEOUT_MS);
    }

    static String executeCommand(String command, boolean silent, long timeoutMs) {
        String id = String.valueOf(requestCounter.incrementAndGet());
        // The run's own temporary folder, so no other user or session shares the file name.
        String errFile = new File(ScilabConstants.TMPDIR, "__assistant_" + id + ".err").getPath();
        String waitVar = "assistant_" + id;
        String errFileUnix = errFile.replace("\\", "/");
        // On error, the message lines are written to the error file with mputl
        // (one element per line) and the temporary variables are cleared.
        String errBlock = "if execstr(" + toScilabStringMatrix(command) + ", \"errcatch\") <> 0 then\n"
                + LASTERROR_WITH_LOCATION
                + "mputl(%_m, '" + errFileUnix + "')\n"
                + "clear %_m %_n %_l %_f\n"
                + "end\n"
                + "notify('" + waitVar + "')";
        synchronized (execLock) {
            LOG.info("executeCommand: queuing [" + waitVar + "] silent=" + silent
                    + " cmd=" + (command.length() > 100 ? command.substring(0, 100) + "..." : command));
            InterpreterManagement.startScilabOutputCapture(silent ? 1 : 0);
            int ret = InterpreterManagement.requestScilabExec(errBlock);
            LOG.info("requestScilabExec returned " + ret + " for [" + waitVar + "]");
            if (ret != 0) {
                InterpreterManagement.stopScilabOutputCapture();
                LOG.warning("requestScilabExec FAILED (ret=" + ret + ") for command: "
                        + (errBlock.length() > 200 ? errBlock.substring(0, 200) + "..." : errBlock));
                return null;
            }

            // Wait for completion (bounded, so a hung command cannot block the caller forever)
            boolean finished = waitWithTimeout(waitVar, timeoutMs);
            String captured = InterpreterManagement.stopScilabOutputCapture();
            if (!finished) {
                LOG.warning("executeCommand: timeout after " + timeoutMs + "ms for [" + waitVar + "]");
                return "ERROR: Scilab did not finish within " + (timeoutMs / 1000)
                        + "s (interpreter busy or command blocked). The command may still be running.";
            }

            String errCapture = readAndDelete(errFile);
            if (errCapture != null) {
                return "ERROR: " + errCapture;
            }
            return captured != null ? captured : "";
        }
    }

    /**
     * Wait for the {@code Signal} named {@code waitVar}, with a timeout.
     * The wait runs in a daemon thread, which is left behind when the timeout expires.
     * @return true when notified, false on timeout
     */
    private static boolean waitWithTimeout(String waitVar, long timeoutMs) {
        Thread waiter = new Thread(() -> Signal.wait(waitVar), "assistant-wait-" + waitVar);
        waiter.setDaemon(true);
        waiter.start();
        try {
            waiter.join(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !waiter.isAlive();
    }

    /**
     * Encode {@code s} as a Scilab string column ["line1";"line2"] for execstr:
     * every line becomes a double-quoted string element, with double and
     * single quotes doubled.
     */
    private static String toScilabStringMatrix(String s) {
        String[] lines = s.replace("\r", "").split("\n", -1);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append("\"")
              .append(lines[i].replace("\"", "\"\"").replace("'", "''"))
              .append("\"");
        }
        return sb.append("]").toString();
    }

    private static void executeAndRespond(OutputStream out, String id, String command, boolean silent) {
        String result = executeCommand(command, silent);
        if (result == null) {
            writeResponse(out, id, "error", "", "failed to queue command");
        } else if (result.startsWith("ERROR: ")) {
            writeResponse(out, id, "error", "", result.substring("ERROR: ".length()));
        } else {
            writeResponse(out, id, "ok", result, null);
        }
    }

    /**
     * Read the error file written by the capturing statement and delete it.
     * @return the whole file content, or null when the file does not exist or cannot be read
     */
    private static String readAndDelete(String errFile) {
        try {
            Path p = Paths.get(errFile);
            if (!Files.exists(p)) {
                return null;
            }
            String all = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
            Files.delete(p);
            return all;
        } catch (IOException e) {
            LOG.log(Level.FINE, "Could not read " + errFile, e);
            return null;
        }
    }

    private static void writeResponse(OutputStream out, String id, String status, String output, String error) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"id\":\"").append(JsonUtil.escape(id)).append("\"");
        sb.append(",\"status\":\"").append(status).append("\"");
        sb.append(",\"output\":\"").append(JsonUtil.escape(output)).append("\"");
        if (error != null) {
            sb.append(",\"error\":\"").append(JsonUtil.escape(error)).append("\"");
        }
        sb.append("}\n");
        try {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ignored) {
        }
    }
}
