package org.scilab.modules.scinotes.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.SciNotesTest;

/** The MCP server on loopback, reached as an agent reaches it: POST /mcp, GET /sse, the stdio bridge. */
class McpSseServerTest {

    @TempDir
    Path dir;

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static String url(String path) {
        return "http://127.0.0.1:" + McpSseServer.start() + path;
    }

    private static JsonObject post(String json) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url("/mcp")))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /** The first content block of a tools/call result. */
    private static JsonObject call(String tool, String arguments) throws Exception {
        return post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"" + tool
                + "\",\"arguments\":" + arguments + "}}").getAsJsonObject("result").getAsJsonArray("content")
                .get(0).getAsJsonObject();
    }

    private static String text(String tool, String arguments) throws Exception {
        return call(tool, arguments).get("text").getAsString();
    }

    @Test
    void initializeEchoesTheVersionAndToolsListNamesAllTools() throws Exception {
        JsonObject init = post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-06-18\"}}");
        assertEquals("2025-06-18", init.getAsJsonObject("result").get("protocolVersion").getAsString());
        List<String> names = new ArrayList<>();
        for (JsonElement t : post("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}")
                .getAsJsonObject("result").getAsJsonArray("tools")) {
            names.add(t.getAsJsonObject().get("name").getAsString());
        }
        assertEquals(List.of("execute_scilab_code", "get_variable", "list_variables", "last_error", "get_figure",
                "scilab_help", "scilab_help_search", "load_skill", "get_editor_content", "edit_editor_text",
                "set_editor_content", "replace_editor_selection", "open_file_in_editor"), names);
    }

    @Test
    void codeRunsOverSseAndItsErrorIsReportedLater() throws Exception {
        HttpResponse<java.io.InputStream> sse = HTTP.send(HttpRequest.newBuilder(URI.create(url("/sse"))).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (BufferedReader events = new BufferedReader(new InputStreamReader(sse.body(), StandardCharsets.UTF_8))) {
            assertEquals("event: endpoint", events.readLine());
            String endpoint = events.readLine().substring("data: ".length());
            HTTP.send(HttpRequest.newBuilder(URI.create(endpoint)).POST(HttpRequest.BodyPublishers.ofString(
                    "{\"jsonrpc\":\"2.0\",\"id\":\"x\",\"method\":\"tools/call\",\"params\":{\"name\":\"execute_scilab_code\","
                    + "\"arguments\":{\"code\":\"disp('hi')\"}}}")).build(), HttpResponse.BodyHandlers.discarding());
            events.readLine();
            assertEquals("event: message", events.readLine());
            assertEquals("data: {\"jsonrpc\":\"2.0\",\"id\":\"x\",\"result\":{\"content\":[{\"type\":\"text\","
                    + "\"text\":\"--> disp('hi')\\nhi\\n\"}]}}", events.readLine());
        }
        assertEquals("ERROR: bad\nat line 2 of the executed code\n", text("execute_scilab_code", "{\"code\":\"a = 1\\nerror('bad')\"}"));
        assertEquals("bad\nat line 2 of the executed code\n", text("last_error", "{}"));
    }

    @Test
    void figureIsReturnedAsPngAfterPlot() throws Exception {
        text("execute_scilab_code", "{\"code\":\"scf(5); plot(1:3)\"}");
        JsonObject image = call("get_figure", "{\"figure_id\":5}");
        assertEquals("image/png", image.get("mimeType").getAsString());
        byte[] png = Base64.getDecoder().decode(image.get("data").getAsString());
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    void helpSearchFindsAPageByItsPurpose() throws Exception {
        Path page = dir.resolve("modules/elementary/help/en_US/linspace.xml");
        Files.createDirectories(page.getParent());
        Files.writeString(page, "<refentry xmlns=\"http://docbook.org/ns/docbook\"><refnamediv><refname>linspace</refname>"
                + "<refpurpose>linearly spaced vector</refpurpose></refnamediv></refentry>");
        Field instance = ScilabHelpIndex.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ScilabHelpIndex.getInstance().buildIndex(dir.toString());
        assertTrue(text("scilab_help_search", "{\"query\":\"spaced vector\"}").startsWith("**linspace** — linearly spaced vector"));
        assertTrue(text("scilab_help", "{\"function\":\"linspace\"}").startsWith("# linspace"));
    }

    @Test
    void editorToolEditsTheOpenFileAndSavesIt() throws Exception {
        SciNotesTest.assumeEditor();
        File f = Files.writeString(dir.resolve("e.sce"), "a = 1;\n").toFile();
        SciNotes editor = SciNotesTest.edt(SciNotes::new);
        try {
            SciNotesTest.edt(() -> {
                editor.openFile(f.getPath(), 0, null);
                return null;
            });
            assertEquals("OK: replaced 1 occurrence in e.sce and saved", text("edit_editor_text",
                    "{\"path\":\"" + f.getPath() + "\",\"old_string\":\"1\",\"new_string\":\"2\"}"));
            assertEquals("a = 2;\n", SciNotesTest.edt(() -> editor.getTextPane().getText()));
            assertEquals("a = 2;\n", Files.readString(f.toPath()));
        } finally {
            SciNotesTest.edt(editor::closeSciNotes);
        }
    }

    /** The bridge's answer to one line, sent as its whole input. */
    private static String bridge(String mcpUrl, String line) throws Exception {
        Process bridge = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), McpStdioBridge.class.getName(), mcpUrl).start();
        try {
            try (OutputStream in = bridge.getOutputStream()) {
                in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            return new BufferedReader(new InputStreamReader(bridge.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } finally {
            bridge.destroy();
        }
    }

    @Test
    void bridgeAnswersEachLineBeforeItsInputEnds() throws Exception {
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":4,\"result\":{}}", bridge(url("/mcp"), "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"ping\"}"));
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        assertTrue(bridge("http://127.0.0.1:" + closed + "/mcp", "{\"jsonrpc\":\"2.0\",\"id\":5,\"method\":\"ping\"}")
                .startsWith("{\"jsonrpc\":\"2.0\",\"id\":5,\"error\":{\"code\":-32603,"));
    }

    @Test
    void malformedRequestsGetTheirJsonRpcErrors() throws Exception {
        assertEquals(-32600, post("{\"jsonrpc\":\"2.0\",\"id\":1}").getAsJsonObject("error").get("code").getAsInt());
        assertEquals(-32601, post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"nope\"}").getAsJsonObject("error").get("code").getAsInt());
        assertEquals(-32602, post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\"}").getAsJsonObject("error").get("code").getAsInt());
    }
}
