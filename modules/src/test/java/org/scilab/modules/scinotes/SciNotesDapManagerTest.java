/*
 * Drives the debug adapter over its WebSocket endpoint through one stop at a breakpoint, one step
 * and a run to the end of a small script. The client sends Debug Adapter Protocol requests with
 * increasing sequence numbers, and each incoming message is parsed and queued. await drops queued
 * messages until it finds the one it looks for, so each check must come after the replies it
 * skips.
 */
package org.scilab.modules.scinotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SciNotesDapManagerTest {
    /**
     * Holds messages from the endpoint; the client's thread fills it and await reads it.
     */
    private final BlockingQueue<JsonObject> in = new LinkedBlockingQueue<>();
    private int seq;

    @Test
    void breakpointStopsThenNextThenContinueEnds(@TempDir Path dir) throws Exception {
        // No endpoint exists before getOrStartEndpoint starts one.
        assertNull(SciNotesDapManager.getEndpoint());
        Path file = dir.resolve("f.sce");
        Files.writeString(file, "a = 1\n\nb = 2 // two\nc = 3\n");
        WebSocketClient client = new WebSocketClient(new URI(SciNotesDapManager.getOrStartEndpoint().getUrl())) {
            public void onOpen(ServerHandshake h) { }
            public void onMessage(String m) {
                in.add(JsonParser.parseString(m).getAsJsonObject());
            }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception e) { }
        };
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        send(client, "initialize", "{}");
        send(client, "setBreakpoints", "{\"source\":{\"path\":\"" + file + "\"},\"breakpoints\":[{\"line\":3}]}");
        assertTrue(await("setBreakpoints").getAsJsonObject("body").getAsJsonArray("breakpoints")
                .get(0).getAsJsonObject().get("verified").getAsBoolean());
        // The launch request carries the code to run, here an exec of the file.
        send(client, "launch", "{\"code\":\"exec('" + file + "', -1)\"}");
        send(client, "configurationDone", "{}");
        JsonObject stop = await("stopped");
        assertEquals("breakpoint", stop.get("reason").getAsString());
        assertEquals(3, stop.get("line").getAsInt());
        send(client, "next", "{}");
        assertEquals(4, await("stopped").get("line").getAsInt());
        send(client, "continue", "{}");
        await("terminated");
        client.closeBlocking();
    }

    private void send(WebSocketClient c, String command, String arguments) {
        // The pre-increment makes the first request's seq 1.
        c.send("{\"seq\":" + ++seq + ",\"type\":\"request\",\"command\":\"" + command + "\",\"arguments\":" + arguments + "}");
    }

    /** The body of the next event {@code name}, or the next response to it. */
    private JsonObject await(String name) throws InterruptedException {
        while (true) {
            JsonObject m = in.poll(10, TimeUnit.SECONDS);
            // Fails when nothing arrives within 10 seconds.
            assertTrue(m != null, "no " + name);
            // Events are matched by their event name and responses by the command they answer. An
            // event yields only its body, while a response yields the whole message.
            if (name.equals(m.has("event") ? m.get("event").getAsString() : m.get("command").getAsString())) {
                return m.has("event") ? m.getAsJsonObject("body") : m;
            }
        }
    }
}
