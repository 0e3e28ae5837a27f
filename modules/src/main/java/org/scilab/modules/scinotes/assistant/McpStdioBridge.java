package org.scilab.modules.scinotes.assistant;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Standalone stdio-to-HTTP bridge for the SciNotes MCP server.
 *
 * <p>Reads JSON-RPC messages line by line from stdin and forwards each one
 * as a Streamable HTTP POST to the running SciNotes MCP server. The HTTP
 * response (JSON body) is echoed back on stdout as a single line.</p>
 *
 * <p>Usage: {@code McpStdioBridge <mcp url>}</p>
 */
public final class McpStdioBridge {

    private McpStdioBridge() { }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: McpStdioBridge <mcp url>");
            System.exit(2);
        }
        URL url = URI.create(args[0]).toURL();

        PrintStream out = new PrintStream(System.out, false, "UTF-8");
        BufferedReader in = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));

        String line;
        while ((line = in.readLine()) != null) {
            String body = line.trim();
            if (body.isEmpty()) {
                continue;
            }
            Thread t = new Thread(() -> forward(url, body, out), "mcp-bridge");
            // Not a daemon, so a reply still in flight when the input ends is written before the
            // bridge exits.
            t.setDaemon(false);
            t.start();
        }
    }

    private static void forward(URL url, String body, PrintStream out) {
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json, text/event-stream");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            InputStream resp = conn.getResponseCode() < 400
                    ? conn.getInputStream() : conn.getErrorStream();
            String response = resp != null
                    ? new String(resp.readAllBytes(), StandardCharsets.UTF_8).trim()
                    : "";
            // Notifications return 202 with no payload - stay silent.
            if (!response.isEmpty()) {
                synchronized (out) {
                    out.println(response.replace('\n', ' ').replace('\r', ' '));
                    out.flush();
                }
            }
        } catch (Exception e) {
            System.err.println("mcp bridge: " + e);
            // A request (it has an id) is answered with an error, so the client does not wait for it.
            String id = JsonUtil.extractString(body, "id");
            if (id != null) {
                synchronized (out) {
                    out.println(McpSseServer.buildError(id, -32603, "mcp bridge: " + e));
                    out.flush();
                }
            }
        }
    }
}
