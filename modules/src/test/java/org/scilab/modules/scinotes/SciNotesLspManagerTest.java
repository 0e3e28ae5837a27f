/*
 * Tests the language server reached over a WebSocket endpoint, which answers from documents
 * indexed through SciNotesLspJNI. Two documents, a library defining addone and a main script
 * calling it, are indexed before a client connects. JSON-RPC requests for completion, signature
 * help, definition and semantic tokens are then checked, and the same requests are repeated after
 * the library is removed. call sends one request and returns the result of the next reply, and
 * position builds the params for a place in the main script.
 */
package org.scilab.modules.scinotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;

class SciNotesLspManagerTest {
    private static final String LIB = "file:///tmp/lsptest/lib.sci";
    private static final String MAIN = "file:///tmp/lsptest/main.sce";

    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private int id;

    @Test
    void serverAnswersFromIndexedDocumentsUntilTheyAreRemoved() throws Exception {
        SciNotesLspManager.Endpoint endpoint = SciNotesLspManager.getOrStartEndpoint();
        // A second call returns the same endpoint.
        assertSame(endpoint, SciNotesLspManager.getOrStartEndpoint());
        assertTrue(endpoint.getUrl().startsWith("ws://127.0.0.1:"));
        SciNotesLspJNI.indexDocument(LIB, "// helpers\n\nfunction [y] = addone(x, step)\n  y = x + step\nendfunction\n", 1);
        SciNotesLspJNI.indexDocument(MAIN, "total = 0;\nr = addone(total, ", 1);
        WebSocketClient client = new WebSocketClient(new URI(endpoint.getUrl())) {
            public void onOpen(ServerHandshake handshake) { }
            public void onMessage(String message) { replies.add(message); }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception ex) { }
        };
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        assertEquals(json("{\"tokenTypes\":[\"function\"],\"tokenModifiers\":[]}"), call(client, "initialize", "{}")
                .getAsJsonObject().getAsJsonObject("capabilities").getAsJsonObject("semanticTokensProvider").get("legend"));
        // Completion lists the function from the other document with its signature as detail, the
        // variable total and the keyword endfunction, using the LSP completion kinds 3, 6 and 14
        // for function, variable and keyword.
        JsonArray completion = call(client, "textDocument/completion", position(1, 1)).getAsJsonArray();
        assertTrue(completion.contains(json("{\"label\":\"addone\",\"kind\":3,\"detail\":\"[y] = addone(x, step)\"}")));
        assertTrue(completion.contains(json("{\"label\":\"total\",\"kind\":6}")));
        assertTrue(completion.contains(json("{\"label\":\"endfunction\",\"kind\":14}")));
        assertEquals(json("{\"signatures\":[{\"label\":\"[y] = addone(x, step)\",\"parameters\":[{\"label\":[13,14]},"
                + "{\"label\":[16,20]}]}],\"activeSignature\":0,\"activeParameter\":1}"),
                call(client, "textDocument/signatureHelp", position(1, 18)));
        assertEquals(json("[{\"uri\":\"" + LIB + "\",\"range\":{\"start\":{\"line\":2,\"character\":15},"
                + "\"end\":{\"line\":2,\"character\":21}}}]"), call(client, "textDocument/definition", position(1, 6)));
        assertEquals(json("[1,4,6,0,0]"), call(client, "textDocument/semanticTokens/full", position(0, 0))
                .getAsJsonObject().get("data"));

        // Once the library is removed, completion no longer offers its function, and signature
        // help and definition give null.
        SciNotesLspJNI.removeIndexedDocument(LIB);
        assertFalse(call(client, "textDocument/completion", position(1, 1)).toString().contains("addone"));
        assertTrue(call(client, "textDocument/signatureHelp", position(1, 18)).isJsonNull());
        assertTrue(call(client, "textDocument/definition", position(1, 6)).isJsonNull());
        client.closeBlocking();
        SciNotesLspJNI.removeIndexedDocument(MAIN);
    }

    private JsonElement call(WebSocketClient client, String method, String params) throws InterruptedException {
        // Replies are matched by arrival order rather than by id, so calls must go one at a time.
        client.send("{\"jsonrpc\":\"2.0\",\"id\":" + ++id + ",\"method\":\"" + method + "\",\"params\":" + params + "}");
        return JsonParser.parseString(replies.poll(5, TimeUnit.SECONDS)).getAsJsonObject().get("result");
    }

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    private static String position(int line, int character) {
        // Every request is made on the main document.
        return "{\"textDocument\":{\"uri\":\"" + MAIN + "\"},\"position\":{\"line\":" + line + ",\"character\":" + character + "}}";
    }
}
