/*
 * Tests that send JSON requests to AssistantMessageHandler.onQuery, built as the page builds them,
 * and read the replies as the page reads them. query wraps each call in a CefQueryCallback that
 * completes a future, and decodes a base64 json_b64 reply when one is present. The agent catalogue
 * comes from AcpClientTest.configure, so provider "standin" resolves. The tests cover streaming an
 * answer, the conversation store, pruning of session logs, adding and removing agents, and the
 * limits of read_file.
 */
package org.scilab.modules.scinotes.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.cef.callback.CefQueryCallback;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The page's requests, written as the page writes them, through the handler's onQuery. */
class AssistantMessageHandlerTest {

    private static AssistantMessageHandler handler;

    @BeforeAll
    static void configure() throws Exception {
        AcpClientTest.configure();
        // One handler serves every test, so any state it keeps carries over between them.
        handler = new AssistantMessageHandler();
    }

    /** One request; the reply, its json_b64 decoded as the page does. */
    private static JsonObject query(String request) throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        // The browser and frame are null and the query id is 0; the reply arrives only through
        // success or failure.
        handler.onQuery(null, null, 0, request, false, new CefQueryCallback() {
            @Override
            public void success(String response) {
                reply.complete(response);
            }

            @Override
            public void failure(int code, String message) {
                // A failure makes reply.get throw, which fails the test with the code and message.
                reply.completeExceptionally(new AssertionError(code + " " + message));
            }
        });
        // Waits at most 30 seconds. A reply carrying json_b64 holds a UTF-8 JSON object in base64;
        // any other reply is used as it is.
        JsonObject r = JsonParser.parseString(reply.get(30, TimeUnit.SECONDS)).getAsJsonObject();
        return r.has("json_b64") ? JsonParser.parseString(new String(Base64.getDecoder().decode(
                r.get("json_b64").getAsString()), StandardCharsets.UTF_8)).getAsJsonObject() : r;
    }

    @Test
    void askThenPollStreamsEventsAndEndsWithTheResult() throws Exception {
        // The Java escape gives the JSON escape \n, so the prompt is the two lines hi and there.
        JsonObject asked = query("{\"type\":\"ask\",\"provider\":\"standin\",\"model\":\"\",\"effort\":\"\",\"prompt\":\"hi\\nthere\"}");
        assertTrue(asked.get("streaming").getAsBoolean());
        String poll = "{\"type\":\"poll\",\"request_id\":" + asked.get("request_id").getAsInt() + "}";
        StringBuilder types = new StringBuilder();
        JsonObject r = query(poll);
        // Events are recorded only from replies that are not yet done, so any events in the final
        // done reply do not show in types.
        for (long end = System.currentTimeMillis() + 30_000; !r.get("done").getAsBoolean()
                && System.currentTimeMillis() < end; r = query(poll)) {
            for (JsonElement e : r.getAsJsonArray("events")) {
                types.append(e.getAsJsonObject().get("type").getAsString()).append(' ');
            }
            Thread.sleep(20);
        }
        assertEquals("thinking text text ", types.toString());
        assertEquals("hi\nthere\n", r.get("final_result").getAsString());
        assertTrue(r.get("session_id").getAsString().startsWith("stand-in-"));
        // An empty prompt is rejected with an error instead of starting a task.
        assertTrue(query("{\"type\":\"ask\",\"provider\":\"standin\",\"prompt\":\"\"}").get("error")
                .getAsString().startsWith("missing prompt"));
    }

    @Test
    void conversationIsSavedListedLoadedAndDeleted() throws Exception {
        // messages is a JSON string that holds an array, so its quotes are escaped twice: once for
        // Java and once for JSON.
        query("{\"type\":\"save_conversation\",\"conversation_id\":\"t1\",\"session_id\":\"s1\",\"provider\":\"standin\","
                + "\"title\":\"Hello\",\"messages\":\"[{\\\"role\\\":\\\"user\\\",\\\"text\\\":\\\"hi\\\"}]\"}");
        JsonObject listed = query("{\"type\":\"list_conversations\"}").getAsJsonArray("conversations")
                .get(0).getAsJsonObject();
        assertEquals("t1 Hello s1", listed.get("id").getAsString() + " " + listed.get("title").getAsString()
                + " " + listed.get("session").getAsString());
        JsonArray messages = query("{\"type\":\"load_conversation\",\"conversation_id\":\"t1\"}").getAsJsonArray("messages");
        assertEquals("hi", messages.get(0).getAsJsonObject().get("text").getAsString());
        assertTrue(query("{\"type\":\"delete_conversation\",\"conversation_id\":\"t1\"}").get("success").getAsBoolean());
        // After a delete, load_conversation still answers, with an empty messages array.
        assertEquals(0, query("{\"type\":\"load_conversation\",\"conversation_id\":\"t1\"}").getAsJsonArray("messages").size());
        assertTrue(query("{\"type\":\"list_conversations\"}").toString().indexOf("\"t1\"") < 0);
    }

    @Test
    void aTitleWithABraceKeepsTheListReadable() throws Exception {
        // The first title holds braces, t2 is saved before t3, and the list must report both
        // titles intact.
        for (String[] c : new String[][] {{"t2", "x = {1}"}, {"t3", "Next"}}) {
            query("{\"type\":\"save_conversation\",\"conversation_id\":\"" + c[0] + "\",\"session_id\":\"s" + c[0]
                    + "\",\"provider\":\"standin\",\"title\":\"" + c[1] + "\",\"messages\":\"[]\"}");
        }
        JsonArray listed = query("{\"type\":\"list_conversations\"}").getAsJsonArray("conversations");
        // The later save, t3, is listed first.
        assertEquals("Next x = {1}", listed.get(0).getAsJsonObject().get("title").getAsString() + " "
                + listed.get(1).getAsJsonObject().get("title").getAsString());
        query("{\"type\":\"delete_conversation\",\"conversation_id\":\"t2\"}");
        query("{\"type\":\"delete_conversation\",\"conversation_id\":\"t3\"}");
    }

    @Test
    void aNewConversationIsLoggedWhenOldLogsAreOverTheCap() throws Exception {
        Path logs = Path.of(SessionLogger.logsDirPath());
        if (Files.exists(logs)) {
            // Reverse order walks the deepest paths first, so files are deleted before their
            // directories.
            try (Stream<Path> old = Files.walk(logs)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Path big = Files.createDirectories(logs.resolve("2000-01-01")).resolve("000000-1.jsonl");
        try (RandomAccessFile f = new RandomAccessFile(big.toFile(), "rw")) {
            // Sets the file's length to 51 << 20 = 53,477,376 bytes (51 MiB) without writing data,
            // which puts the logs over the cap.
            f.setLength(51L << 20);
        }
        // Logging a resume must prune the big old file and write the request into a directory
        // named for the current date.
        query("{\"type\":\"resume\",\"session_id\":\"s9\",\"provider\":\"standin\"}");
        assertTrue(Files.notExists(big));
        try (Stream<Path> today = Files.list(logs.resolve(LocalDate.now().toString()))) {
            assertTrue(Files.readString(today.findFirst().get()).contains("\"type\":\"resume\",\"session_id\":\"s9\""));
        }
        query("{\"type\":\"clear\"}");
    }

    @Test
    void addedAgentIsListedThenRemoved() throws Exception {
        String id = query("{\"type\":\"add_agent\",\"name\":\"Second agent\",\"program\":\"standin-agent\",\"args\":[\"-x\"],\"env\":{}}")
                .get("id").getAsString();
        // add_agent returns the new id, and the agent's name shows in get_providers until it is
        // removed.
        assertTrue(query("{\"type\":\"get_providers\"}").toString().contains("\"Second agent\""));
        assertTrue(query("{\"type\":\"remove_agent\",\"provider\":\"" + id + "\"}").get("success").getAsBoolean());
        assertTrue(!query("{\"type\":\"get_providers\"}").toString().contains("\"Second agent\""));
        // Once removed, the id is no longer an added agent, so a second removal gives this error.
        assertEquals("only an agent you added can be removed",
                query("{\"type\":\"remove_agent\",\"provider\":\"" + id + "\"}").get("error").getAsString());
    }

    @Test
    void readFileRefusesAPathOutsideTheWorkingDirectory() throws Exception {
        // A path that climbs out with .. is refused, while a plain relative path is read from the
        // working directory, which must hold a pom.xml.
        assertEquals("access denied: outside working directory",
                query("{\"type\":\"read_file\",\"path\":\"../pom.xml\"}").get("error").getAsString());
        assertTrue(query("{\"type\":\"read_file\",\"path\":\"pom.xml\"}").get("content").getAsString().contains("<project"));
    }
}
