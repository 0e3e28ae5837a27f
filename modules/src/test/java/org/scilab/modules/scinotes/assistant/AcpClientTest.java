/*
 * Tests that drive AgentProcess the way the assistant's handler does, against the agent with id
 * "standin" that configure writes into SCIHOME/assistant/agents.json once before any test. Each
 * test starts a task with ask and gets an int id. It then reads the task's events through poll,
 * which drains them until the task completes or an event of a chosen type arrives. The tests then
 * check the result, the error, the session id or the order of events. All tests share the static
 * temp directory as the agent's working directory.
 */
package org.scilab.modules.scinotes.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Turns run through AgentProcess, as the assistant's handler runs them, with the stand-in agent. */
class AcpClientTest {

    /**
     * Being static, it is created once for the class, so every task in every test runs in the same
     * directory.
     */
    @TempDir
    static Path work;

    /** The stand-in agent configured as a user would: in SCIHOME/assistant/agents.json. */
    @BeforeAll
    static void configure() throws Exception {
        // Relies on the SCIHOME and SCI system properties being set; mkdirs ignores an existing
        // directory and writeString replaces the file, so calling configure again, as
        // AssistantMessageHandlerTest does, just rewrites the same catalogue.
        File dir = new File(System.getProperty("SCIHOME"), "assistant");
        dir.mkdirs();
        JsonObject standin = new JsonObject();
        standin.addProperty("name", "Stand-in agent");
        // AcpAgent.binary tries each name in this array (with .exe, .cmd and .bat added on
        // Windows) in every listed dir before searching the system.
        standin.add("command", JsonParser.parseString("[\"standin-agent\"]"));
        JsonArray dirs = new JsonArray();
        dirs.add(new File(System.getProperty("SCI"), "stubs/bin").getAbsolutePath());
        standin.add("dirs", dirs);
        JsonObject agents = new JsonObject();
        agents.add("standin", standin);
        Files.writeString(new File(dir, "agents.json").toPath(), agents.toString());
    }

    private static AcpAgent agent() {
        return AcpAgent.find("standin");
    }

    /**
     * Each call starts a new task; the returned id is what isComplete, drainEvents, answer, cancel
     * and the getters take.
     */
    private static int ask(String prompt) {
        return AgentProcess.start(agent(), prompt, "", "", "Answer briefly.", 60, "", null, work.toString(), null);
    }

    /** Poll like the page until the task completes or an event of {@code type} arrives; the events seen. */
    private static JsonArray poll(int id, String type) throws InterruptedException {
        JsonArray seen = new JsonArray();
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            // Completion is read before draining, so events that arrive just before the task ends
            // are still drained in this pass rather than lost.
            boolean done = AgentProcess.isComplete(id);
            for (JsonElement e : JsonParser.parseString(AgentProcess.drainEvents(id)).getAsJsonArray()) {
                seen.add(e);
                // With a null type only completion ends the poll; with a type it returns at the
                // first match and leaves the task running.
                if (type != null && type.equals(e.getAsJsonObject().get("type").getAsString())) {
                    return seen;
                }
            }
            if (done) {
                return seen;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no end of task " + id + ": " + seen);
    }

    private static String questionId(int id) throws InterruptedException {
        JsonArray events = poll(id, "question");
        // poll returns right after the question event, so it is the last one seen, and its id is
        // what answer expects.
        return events.get(events.size() - 1).getAsJsonObject().get("id").getAsString();
    }

    @Test
    void turnStreamsTextAndEndsWithResult() throws Exception {
        int id = ask("hello\nworld");
        JsonArray events = poll(id, null);
        assertEquals("", AgentProcess.getError(id));
        // Each of the prompt's two lines comes back followed by a newline.
        assertEquals("hello\nworld\n", AgentProcess.getResult(id));
        assertEquals("thinking", events.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("text", events.get(1).getAsJsonObject().get("type").getAsString());
        assertTrue(AgentProcess.getSessionId(id).startsWith("stand-in-"));
    }

    @Test
    void toolLineReachesTheMcpServerAndComesBackAsEvents() throws Exception {
        // Started first so the tool line in the prompt has a server to reach.
        McpSseServer.start();
        int id = ask("/tool execute_scilab_code {\"code\":\"disp('via mcp')\"}");
        JsonArray events = poll(id, "tool_result");
        // The tool_use event comes just before the tool_result that ended the poll.
        JsonObject use = events.get(events.size() - 2).getAsJsonObject();
        assertEquals("tool_use", use.get("type").getAsString());
        assertEquals("Executing Scilab code: disp('via mcp')", use.get("message").getAsString());
        assertEquals("--> disp('via mcp')\nvia mcp\n", events.get(events.size() - 1).getAsJsonObject().get("message").getAsString());
        poll(id, null);
    }

    @Test
    void permissionIsAnsweredThroughAgentProcess() throws Exception {
        int id = ask("/permission");
        AgentProcess.answer(id, questionId(id), "allow");
        poll(id, null);
        assertEquals("Permission: allow\n", AgentProcess.getResult(id));
    }

    @Test
    void cancelEndsARunningTurn() throws Exception {
        // The second line only shows that the turn stops at the question: the result holds the
        // cancelled permission and nothing after it.
        int id = ask("/permission\nnot reached");
        questionId(id);
        AgentProcess.cancel(id);
        poll(id, null);
        assertEquals("", AgentProcess.getError(id));
        assertEquals("Permission: cancelled\n", AgentProcess.getResult(id));
    }

    @Test
    void filesAreWrittenAndReadForTheAgent() throws Exception {
        Path file = work.resolve("sub/note.txt");
        int id = ask("/write " + file + " two words\n/read " + file);
        poll(id, null);
        assertEquals("two words", Files.readString(file));
        // Unlike the echo in the first test, this result has no trailing newline.
        assertEquals("Wrote " + file + "\ntwo words", AgentProcess.getResult(id));
    }

    @Test
    void probeListsTheSignInMethod() {
        JsonObject probe = JsonParser.parseString(AgentProcess.probe(agent(), work.toString())).getAsJsonObject();
        assertTrue(probe.get("ok").getAsBoolean());
        String method = probe.getAsJsonArray("auth_methods").get(0).getAsJsonObject().get("id").getAsString();
        // A null from signIn means it succeeded with the first method the probe listed.
        assertNull(AgentProcess.signIn(agent(), method, work.toString()));
    }

    @Test
    void agentStoppingMidTurnGivesItsError() throws Exception {
        int id = ask("/permission");
        questionId(id);
        // Kills the agent's process from outside, while the turn waits on its question; the task
        // must then end with an error that starts with a fixed prefix and the agent's ready line.
        ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("StandInAgent"))
                .forEach(ProcessHandle::destroyForcibly);
        poll(id, null);
        assertTrue(AgentProcess.getError(id).startsWith("the agent stopped:\nstand-in agent: ready"));
    }
}
