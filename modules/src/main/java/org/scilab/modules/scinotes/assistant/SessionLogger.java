package org.scilab.modules.scinotes.assistant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Local-only diagnostic trace of conversations for post-hoc analysis.
 *
 * <p>One JSONL file per conversation, stored under the assistant directory in
 * {@code logs/YYYY-MM-DD/}. Each line is a JSON object with a {@code ts}
 * (datetime), a {@code type} and type-specific fields.
 *
 * <p>All recording methods early-out when the {@code session_logs} setting is
 * off. Large text fields are truncated so a pathological conversation cannot
 * balloon the file.
 */
final class SessionLogger {

    private static final Logger LOG = Logger.getLogger(SessionLogger.class.getName());

    /** Directory size cap (~50 MB); oldest files are pruned beyond this. */
    private static final long MAX_TOTAL_BYTES = 50L * 1024 * 1024;

    /** Per-field truncation cap to bound log size. */
    private static final int MAX_FIELD_CHARS = 200000;

    /**
     * Guards currentFile, fileCounter and lastSystemPromptHash. It also serializes appends, so
     * concurrent events never interleave in the file or open two files for one conversation.
     */
    private static final Object LOCK = new Object();

    /** The current conversation's log file, created lazily on first event. */
    private static Path currentFile;

    /** Disambiguates several conversations started within the same second. */
    private static int fileCounter = 0;

    /** Hash of the last system prompt written, to emit it once per conversation. */
    private static int lastSystemPromptHash = 0;

    /** Per-request turn start times, to compute duration_ms at turn end. */
    private static final Map<Integer, Long> TURN_START_MS =
            new ConcurrentHashMap<Integer, Long>();

    private SessionLogger() { }

    static boolean isEnabled() {
        // Logging is on unless the setting has been turned off.
        return AssistantSettings.getBool("session_logs", true);
    }

    /** Persist the setting. */
    static void setEnabled(boolean enabled) {
        AssistantSettings.setBool("session_logs", enabled);
    }

    /** Absolute path of the logs folder, or null. */
    static String logsDirPath() {
        File dir = AssistantSettings.assistantDir();
        return dir != null ? new File(dir, "logs").getAbsolutePath() : null;
    }

    /** A fresh conversation: the next event opens a new file. */
    static void newConversation() {
        // Clearing the hash makes the first turn of the next conversation log its system prompt in
        // full, since the new file would otherwise lack it.
        synchronized (LOCK) {
            currentFile = null;
            lastSystemPromptHash = 0;
        }
    }

    /** Record a resumed conversation. */
    static void resumedConversation(String sessionId, String provider) {
        // The reset happens before the enabled check, so a resume always starts a new file, even
        // while logging is off.
        newConversation();
        if (!isEnabled()) {
            return;
        }
        StringBuilder json = start("resume");
        strField(json, "session_id", sessionId);
        strField(json, "provider", provider);
        write(json);
    }

    /**
     * Record the start of a turn. The system prompt is logged in full only when
     * it changes between turns, so identical blocks are not repeated.
     */
    static void turnStart(int requestId, String provider, String model, String effort, String resumeSessionId,
                          String prompt, String systemPrompt) {
        if (!isEnabled()) {
            return;
        }
        // Recorded before the line is built so duration_ms covers the whole turn. The entry is
        // removed by turnEnd or cancelled.
        TURN_START_MS.put(requestId, System.currentTimeMillis());
        StringBuilder json = start("turn_start");
        numField(json, "request_id", requestId);
        strField(json, "provider", provider);
        strField(json, "model", model);
        if (effort != null && !effort.isEmpty()) {
            strField(json, "effort", effort);
        }
        if (resumeSessionId != null && !resumeSessionId.isEmpty()) {
            strField(json, "resume_session_id", resumeSessionId);
        }
        strField(json, "prompt", prompt);
        // Only the hash is kept, not the text, so two prompts with equal hashes are logged as
        // unchanged.
        int hash = systemPrompt != null ? systemPrompt.hashCode() : 0;
        // The compare-and-set runs under LOCK so two concurrent turns cannot both log, or both
        // skip, the same prompt.
        synchronized (LOCK) {
            if (hash != lastSystemPromptHash) {
                strField(json, "system_prompt", systemPrompt);
                lastSystemPromptHash = hash;
            } else {
                json.append(",\"system_prompt\":\"(unchanged)\"");
            }
        }
        write(json);
    }

    /** The command arguments and environment, with args longer than a small cap truncated. */
    static void command(int requestId, List<String> args, Map<String, String> env) {
        if (!isEnabled()) {
            return;
        }
        StringBuilder json = start("command");
        numField(json, "request_id", requestId);
        json.append(",\"args\":[");
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            // Example: a 1000-char argument is logged as its first 300 chars followed by "...[1000
            // chars]". Environment values below are written in full.
            if (arg.length() > MAX_ARG_CHARS) {
                arg = arg.substring(0, MAX_ARG_CHARS) + "...[" + arg.length() + " chars]";
            }
            json.append(i > 0 ? "," : "").append("\"").append(JsonUtil.escape(arg)).append("\"");
        }
        json.append("],\"env\":{");
        boolean first = true;
        for (Map.Entry<String, String> e : env.entrySet()) {
            json.append(first ? "" : ",")
                .append("\"").append(JsonUtil.escape(e.getKey())).append("\":\"")
                .append(JsonUtil.escape(e.getValue())).append("\"");
            first = false;
        }
        json.append("}");
        write(json);
    }

    /** Cap on a single logged command argument. */
    private static final int MAX_ARG_CHARS = 300;

    /** Record the event list streamed for this turn, given as a JSON array. */
    static void events(int requestId, String eventsArrayJson) {
        // The argument must already be a valid JSON array. It is embedded unescaped, so anything
        // else corrupts this JSONL line. An empty array writes nothing.
        if (eventsArrayJson == null || eventsArrayJson.isEmpty() || "[]".equals(eventsArrayJson)
                || !isEnabled()) {
            return;
        }
        StringBuilder json = start("events");
        numField(json, "request_id", requestId);
        // Already a JSON array; embed it raw.
        json.append(",\"events\":").append(eventsArrayJson);
        write(json);
    }

    static void turnEnd(int requestId, String sessionId, String result, String error,
                        double cost, long tokensIn, long tokensOut) {
        if (!isEnabled()) {
            // The start time is dropped even when logging is off, so the map does not keep
            // finished requests.
            TURN_START_MS.remove(requestId);
            return;
        }
        StringBuilder json = start("turn_end");
        numField(json, "request_id", requestId);
        strField(json, "session_id", sessionId);
        // Absent if turnStart ran while logging was off or never ran for this id; duration_ms is
        // then omitted.
        Long t0 = TURN_START_MS.remove(requestId);
        if (t0 != null) {
            numField(json, "duration_ms", System.currentTimeMillis() - t0);
        }
        // An error takes the place of the result; only one of the two is written.
        if (error != null && !error.isEmpty()) {
            strField(json, "error", error);
        } else {
            strField(json, "result", result);
        }
        // Zero or negative cost is left out. Positive values are written with Double.toString,
        // e.g. 0.0125.
        if (cost > 0.0) {
            json.append(",\"cost\":").append(cost);
        }
        // Token counts are always written, zero when unreported.
        numField(json, "tokens_in", tokensIn);
        numField(json, "tokens_out", tokensOut);
        write(json);
    }

    /** Stop of an in-flight turn. */
    static void cancelled(int requestId) {
        if (!isEnabled()) {
            TURN_START_MS.remove(requestId);
            return;
        }
        StringBuilder json = start("cancelled");
        numField(json, "request_id", requestId);
        Long t0 = TURN_START_MS.remove(requestId);
        if (t0 != null) {
            numField(json, "duration_ms", System.currentTimeMillis() - t0);
        }
        write(json);
    }

    static void fileStaged(String path, long bytes) {
        if (!isEnabled()) {
            return;
        }
        StringBuilder json = start("file_staged");
        strField(json, "path", path);
        numField(json, "bytes", bytes);
        write(json);
    }

    static void askRejected(int requestChars, String request) {
        if (!isEnabled()) {
            return;
        }
        StringBuilder json = start("ask_rejected");
        numField(json, "request_chars", requestChars);
        strField(json, "request_head", truncate(request, 300));
        write(json);
    }

    /** Skills auto-injected into a turn's prompt. */
    static void skillsInjected(List<String> skillNames) {
        if (skillNames == null || skillNames.isEmpty() || !isEnabled()) {
            return;
        }
        StringBuilder json = start("skills_injected");
        json.append(",\"skills\":[");
        for (int i = 0; i < skillNames.size(); i++) {
            if (i > 0) {
                json.append(",");
            }
            json.append("\"").append(JsonUtil.escape(skillNames.get(i))).append("\"");
        }
        json.append("]");
        write(json);
    }

    // ── Tool I/O ───────────────────────────────────────────────────────────

    /** Arguments of a tool call. */
    static void toolCall(String name, String argsJson) {
        if (!isEnabled()) {
            return;
        }
        StringBuilder json = start("tool_call");
        strField(json, "tool", name);
        strField(json, "args", truncate(argsJson, 20000));
        write(json);
    }

    /** Result of a tool call, with its duration. */
    static void toolResult(String name, String result, long durationMs) {
        if (!isEnabled()) {
            return;
        }
        StringBuilder json = start("tool_result");
        strField(json, "tool", name);
        numField(json, "duration_ms", durationMs);
        strField(json, "result", truncate(result, 8000));
        write(json);
    }

    // ── Implementation ─────────────────────────────────────────────────────

    /** Start a line with {@code ts} and {@code type}. */
    private static StringBuilder start(String type) {
        StringBuilder json = new StringBuilder(256);
        // A new formatter per call because SimpleDateFormat is not thread-safe. The timestamp is
        // local time with no zone.
        String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
        json.append("{\"ts\":\"").append(ts).append("\",\"type\":\"").append(type).append("\"");
        return json;
    }

    private static void strField(StringBuilder json, String name, String value) {
        // A null value is written as "" through truncate.
        json.append(",\"").append(name).append("\":\"")
            .append(JsonUtil.escape(truncate(value, MAX_FIELD_CHARS))).append("\"");
    }

    private static void numField(StringBuilder json, String name, long value) {
        json.append(",\"").append(name).append("\":").append(value);
    }

    /**
     * The cap applies before the marker, so the result can exceed max by the marker's length.
     * Example: max 300 on a 500-char string gives 300 chars plus "...[truncated]".
     */
    private static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        if (s.length() <= max) {
            return s;
        }
        return s.substring(0, max) + "...[truncated]";
    }

    /** Terminate and append one line. Never throws: a log failure must not break a turn. */
    private static void write(StringBuilder json) {
        // The closing brace and newline end the record; each event is appended as one line.
        json.append("}\n");
        synchronized (LOCK) {
            try {
                // The caller holds LOCK, which ensureFile relies on for currentFile and
                // fileCounter.
                Path file = ensureFile();
                if (file == null) {
                    return;
                }
                // Each call opens, appends to and closes the file, so no handle is held between
                // events.
                Files.write(file, json.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception e) {
                // Any exception is only logged; a recording failure must never propagate into the
                // turn.
                LOG.warning("Session log write failed: " + e.getMessage());
            }
        }
    }

    /** Open (creating) the current conversation's file, pruning old logs first. */
    private static Path ensureFile() {
        // Must be called under LOCK. The file itself is created by the first append, not here.
        if (currentFile != null) {
            return currentFile;
        }
        File assistantDir = AssistantSettings.assistantDir();
        if (assistantDir == null) {
            return null;
        }
        try {
            String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            File dir = new File(new File(assistantDir, "logs"), day);
            // Pruning runs only when a new conversation file is opened. The cap is checked at that
            // moment and can be exceeded while a conversation keeps writing. The day folder is made
            // after it, as pruning removes empty day folders.
            prune(new File(assistantDir, "logs"));
            dir.mkdirs();
            String stamp = new SimpleDateFormat("HHmmss").format(new Date());
            // Example: a file opened at 14:30:12 as the third in this process is named
            // 143012-3.jsonl. The counter is never reset, so names stay distinct within the
            // process.
            String name = stamp + "-" + (++fileCounter) + ".jsonl";
            currentFile = new File(dir, name).toPath();
            return currentFile;
        } catch (Exception e) {
            LOG.warning("Session log file creation failed: " + e.getMessage());
            // Returning null makes write skip this event. currentFile stays null, so the next
            // event tries again.
            return null;
        }
    }

    /** Delete oldest log files until the total size is under the cap. */
    private static void prune(File logsDir) {
        try {
            List<File> files = new ArrayList<File>();
            // Only files one level down, inside day folders, count toward the cap. Files placed
            // directly under logs are ignored.
            File[] days = logsDir.listFiles(File::isDirectory);
            if (days != null) {
                for (File day : days) {
                    File[] fs = day.listFiles(File::isFile);
                    if (fs != null) {
                        for (File f : fs) {
                            files.add(f);
                        }
                    }
                }
            }
            long total = 0;
            for (File f : files) {
                total += f.length();
            }
            // Example: 52 MB in total against the 50 MB cap deletes the oldest files until the
            // total is at most 50 MB.
            if (total <= MAX_TOTAL_BYTES) {
                return;
            }
            // Oldest first.
            files.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File f : files) {
                if (total <= MAX_TOTAL_BYTES) {
                    break;
                }
                total -= f.length();
                f.delete();
            }
            // Remove now-empty day folders.
            if (days != null) {
                for (File day : days) {
                    String[] left = day.list();
                    if (left != null && left.length == 0) {
                        day.delete();
                    }
                }
            }
        } catch (Exception e) {
            LOG.warning("Session log pruning failed: " + e.getMessage());
        }
    }
}
