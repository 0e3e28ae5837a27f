/*
 * Runs assistant requests as numbered background tasks that callers poll by id. start registers a
 * new TaskState in a shared concurrent map and builds an AskContext. It hands both to a daemon
 * thread, which runs one turn through the agent's AcpClient and marks the state complete whether
 * the turn succeeds or throws. Callers then read the result, cost, token counts, error, session id
 * and queued events by id. They must call cleanup to drop the entry, since nothing else in this
 * class removes it.
 */
package org.scilab.modules.scinotes.assistant;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.scilab.modules.commons.ScilabConstants;

/**
 * Multi-backend AI assistant process manager.
 *
 * MCP servers are started by {@link AssistantPanel} when the UI opens.
 */
public final class AgentProcess {
	private static final Logger LOG = Logger.getLogger(AgentProcess.class.getName());

	/**
	 * Ids start at 1 and only grow; incrementAndGet keeps them unique across concurrent start
	 * calls.
	 */
	private static final AtomicInteger ID_GEN = new AtomicInteger(0);
	private static final Map<Integer, TaskState> TASKS = new ConcurrentHashMap<>();
	/**
	 * Both fields are volatile so the double-checked lookup in logFile sees values written by
	 * another thread; the flag may be true while the path is null, which turns logging off.
	 */
	private static volatile String logFilePath = null;
	private static volatile boolean logFileResolved = false;

	/**
	 * The path is resolved only once. If the temp directory is missing or reading it throws, the
	 * path stays null but the flag is still set, so the lookup is not retried and logAppend skips
	 * every write.
	 */
	static String logFile() {
		if (!logFileResolved) {
			synchronized (AgentProcess.class) {
				if (!logFileResolved) {
					try {
						File tmpDir = ScilabConstants.TMPDIR;
						if (tmpDir != null && tmpDir.isDirectory()) {
							logFilePath = new File(tmpDir, "assistant.log").getAbsolutePath();
						}
					} catch (Throwable ignored) {
					}
					logFileResolved = true;
				}
			}
		}
		return logFilePath;
	}

	/** Override the log file path. */
	static synchronized void setLogFile(String path) {
		// Setting the flag as well stops a later logFile call from replacing this path with the
		// default one.
		logFilePath = path;
		logFileResolved = true;
	}

	private AgentProcess() {
	}

	static int start(AcpAgent agent, String prompt, String model, String effort,
			String systemPrompt, int maxTurns, String resumeSessionId,
			List<String> imagePaths, String workDir, String history) {
		final int id = ID_GEN.incrementAndGet();
		final TaskState state = new TaskState();
		// The state is in the map before start returns the id, so every poll with that id finds
		// it.
		TASKS.put(id, state);

		final AskContext ctx = context(workDir);
		ctx.prompt = prompt;
		// Null model and effort become empty strings, matching AskContext's defaults; the other
		// fields, including a null resumeSessionId, are stored as given.
		ctx.model = model != null ? model : "";
		ctx.effort = effort != null ? effort : "";
		ctx.systemPrompt = systemPrompt;
		ctx.maxTurns = maxTurns;
		ctx.resumeSessionId = resumeSessionId;
		ctx.images = imagePaths;
		ctx.history = history;

		Thread workerThread = new Thread(() -> run(id, state, agent, ctx));
		// As a daemon thread, a running request does not keep the JVM alive on exit.
		workerThread.setDaemon(true);
		workerThread.setName("assistant-task-" + id);
		workerThread.start();
		return id;
	}

	// ── Setup Probe / Sign-In ────────────────────────────────────────────────

	/**
	 * One-shot login-state probe for an agent, run in the given working
	 * directory.
	 */
	static String probe(AcpAgent agent, String workDir) {
		return AcpClient.forAgent(agent).probe(context(workDir)).toString();
	}

	/**
	 * Begin an agent's interactive sign-in using the current panel form
	 * values ({@code settingsJson}).
	 */
	static String signIn(AcpAgent agent, String settingsJson, String workDir) {
		AcpClient client = AcpClient.forAgent(agent);
		return client.signInFromSettings(settingsJson, context(workDir));
	}

	/** Forward a user answer to the task's answer hook, if any. */
	static void answer(int id, String kind, String value) {
		TaskState state = TASKS.get(id);
		// An unknown or cleaned-up id, or a task with no hook set, drops the answer silently.
		BiConsumer<String, String> hook =
				state != null ? state.answerHook : null;
		if (hook != null) {
			hook.accept(kind, value);
		}
	}

	/**
	 * Build the {@link AskContext} for a request. Connection info for the
	 * SciNotes MCP server (SSE and Streamable-HTTP endpoints) is filled in
	 * only when {@link McpSseServer} is running; the server is never started
	 * from here.
	 */
	private static AskContext context(String workDir) {
		AskContext ctx = new AskContext();
		ctx.workingDir = workDir;
		try {
			if (McpSseServer.isRunning()) {
				int port = McpSseServer.getPort();
				ctx.mcpSseUrl = "http://127.0.0.1:" + port + "/sse";
				ctx.mcpHttpUrl = "http://127.0.0.1:" + port + "/mcp";
			}
		} catch (Exception ignored) {
			// MCP unavailable: leave the URLs empty.
		}
		return ctx;
	}

	/**
	 * An unknown or removed id reads as not complete; the getters below fall back to an empty
	 * string or zero for such ids.
	 */
	static boolean isComplete(int id) {
		TaskState s = TASKS.get(id);
		return s != null && s.complete;
	}

	static String getResult(int id) {
		TaskState s = TASKS.get(id);
		return s == null ? "" : s.result;
	}

	static double getCost(int id) {
		TaskState s = TASKS.get(id);
		return s == null ? 0 : s.cost;
	}

	static long getTokensIn(int id) {
		TaskState s = TASKS.get(id);
		return s == null ? 0 : s.tokensIn;
	}

	static long getTokensOut(int id) {
		TaskState s = TASKS.get(id);
		return s == null ? 0 : s.tokensOut;
	}

	/** Estimated live output token count (characters / 4). */
	static long getLiveTokens(int id) {
		TaskState s = TASKS.get(id);
		// Integer division rounds down, so 10 characters read as 2 tokens.
		return s == null ? 0 : s.liveEstChars / 4;
	}

	static String getError(int id) {
		TaskState s = TASKS.get(id);
		if (s == null) {
			// Unlike the other getters, an unknown id reports an error text instead of an empty
			// default.
			return "unknown task";
		}
		return s.isError ? s.errorMessage : "";
	}

	static String getSessionId(int id) {
		TaskState s = TASKS.get(id);
		if (s == null) {
			return "";
		}
		return s.sessionId != null ? s.sessionId : "";
	}

	static void cancel(int id) {
		TaskState s = TASKS.get(id);
		// Only the hook runs here; complete is still set only by the finally block in run.
		Runnable hook = s != null ? s.cancelHook : null;
		if (hook != null) {
			hook.run();
		}
	}

	/** Shut down all agent clients. */
	static void cancelAll() {
		AcpClient.shutdownAll();
	}

	/**
	 * Drain pending events as a JSON-serialized array string.
	 */
	static String drainEvents(int id) {
		TaskState s = TASKS.get(id);
		if (s == null) {
			return "[]";
		}
		// Building the array and clearing the list under one lock returns each queued event
		// exactly once. Elements are joined as they are, so {"t":1} and {"t":2} give
		// [{"t":1},{"t":2}].
		synchronized (s.pendingEvents) {
			if (s.pendingEvents.isEmpty()) {
				return "[]";
			}
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < s.pendingEvents.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(s.pendingEvents.get(i));
			}
			sb.append("]");
			s.pendingEvents.clear();
			return sb.toString();
		}
	}

	static void cleanup(int id) {
		// After removal every getter returns its empty default for this id, and answer and cancel
		// do nothing.
		TASKS.remove(id);
	}

	/**
	 * This runs on the worker thread. The finally block sets complete even when the client throws,
	 * so pollers also see failed tasks end.
	 */
	private static void run(int id, TaskState state, AcpAgent agent, AskContext ctx) {
		try {
			logAppend(logFile(), "[start] task=" + id + " agent=" + agent.id
					+ " prompt=" + ctx.prompt);
			AcpClient client = AcpClient.forAgent(agent);
			client.runTurn(id, state, ctx);
			logAppend(logFile(), "[done] task=" + id + " cost=" + state.cost
					+ " error=" + state.errorMessage);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Assistant request error", e);
			state.isError = true;
			// String.valueOf turns a null exception message into the text "null" instead of
			// leaving the field null.
			state.errorMessage = String.valueOf(e.getMessage());
			logAppend(logFile(), "[error] task=" + id + " " + e);
		} finally {
			state.complete = true;
		}
	}

	/**
	 * The file is opened in append mode for each message and closed right after. A null or empty
	 * path, or any write failure, silently drops the message.
	 */
	static void logAppend(String path, String msg) {
		if (path == null || path.isEmpty()) {
			return;
		}
		try (PrintWriter pw = new PrintWriter(new FileWriter(path, true))) {
			pw.println(msg);
		} catch (Exception ignored) {
		}
	}

}
