package org.scilab.modules.scinotes.assistant;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Where an agent's configuration is found.
 *
 * <p>Two {@code agents.json} are read:</p>
 * <ul>
 *   <li><em>defaults</em>, in the assistant's etc directory: the definition of
 *   each agent as shipped, read-only.</li>
 *   <li><em>overrides</em>, in the user's assistant directory: only what the
 *   user changed, one section per agent.  No file at all when nothing is
 *   modified.</li>
 * </ul>
 *
 * <p>Each section is keyed by the agent's id.  For every key, a non-null value
 * in the overrides replaces the default of the same name.</p>
 *
 * <p>Invalid JSON disables exactly its file: what cannot be read is ignored.</p>
 */
final class AgentConfig {

    private static final Logger LOG = Logger.getLogger(AgentConfig.class.getName());

    private static final String FILE_NAME = "agents.json";
    /** The keys whose value is a LIST of strings. */
    private static final List<String> STRING_LISTS =
            Arrays.asList("command", "args", "dirs");
    /** The keys whose value is a STRING. */
    private static final List<String> STRINGS = Arrays.asList("name");
    /** The key whose value is an OBJECT of strings. */
    private static final String ENV = "env";

    private static JsonObject defaults;
    /**
     * -1 never equals a stamp, which is always 0 or more, so the first refresh reads the file.
     */
    private static long defaultsStamp = -1L;

    private static JsonObject overrides;
    private static long overridesStamp = -1L;
    /**
     * Null when the last read of the overrides succeeded.
     */
    private static String overridesError;

    private AgentConfig() {
    }

    private static File defaultsFile() {
        File etc = SkillRegistry.getAssistantEtcDir();
        return etc != null ? new File(etc, FILE_NAME) : null;
    }

    private static File overridesFile() {
        File dir = AssistantSettings.assistantDir();
        return dir != null ? new File(dir, FILE_NAME) : null;
    }

    /** A cheap change detector: size and date change when the file does. */
    private static long stamp(File file) {
        // A missing file stamps 0, so deleting a file counts as a change. Example: lastModified
        // 1000 and length 20 give 31020.
        if (file == null || !file.isFile()) {
            return 0L;
        }
        return file.lastModified() * 31L + file.length();
    }

    private static void refresh() {
        File fileDefaults = defaultsFile();
        long stampDefaults = stamp(fileDefaults);
        if (defaults == null || stampDefaults != defaultsStamp) {
            String[] error = new String[1];
            defaults = read(fileDefaults, error);
            defaultsStamp = stampDefaults;
            if (error[0] != null) {
                // A broken defaults file is logged as severe. A broken overrides file is a
                // warning, also kept for overridesError().
                LOG.severe(error[0]);
            }
        }

        File fileOverrides = overridesFile();
        long stampOverrides = stamp(fileOverrides);
        if (overrides == null || stampOverrides != overridesStamp) {
            String[] error = new String[1];
            overrides = read(fileOverrides, error);
            overridesStamp = stampOverrides;
            // Reset to null on a good read.
            overridesError = error[0];
            if (error[0] != null) {
                LOG.warning(error[0]);
            }
        }
    }

    /**
     * Read a file, or nothing.
     *
     * <p>A JSON object is required; anything else, or unreadable JSON, yields
     * an empty object and a message in {@code error[0]}.</p>
     */
    private static JsonObject read(File file, String[] error) {
        if (file == null || !file.isFile()) {
            return new JsonObject();
        }
        try (Reader in = new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(in);
            if (!parsed.isJsonObject()) {
                // For example, a top-level array or string.
                error[0] = file + ": not a JSON object, ignored";
                return new JsonObject();
            }
            return parsed.getAsJsonObject();
        } catch (Exception e) {
            error[0] = file + ": invalid JSON, ignored (" + e.getMessage() + ")";
            return new JsonObject();
        }
    }

    private static JsonObject section(JsonObject root, String agent) {
        JsonElement value = root.get(agent);
        // A missing or non-object section reads as empty, so callers never get null.
        return value != null && value.isJsonObject()
                ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * The value of {@code key} for {@code agent}: the user's, or the defaults'.
     * A non-null key present in the overrides replaces the key of the same name.
     */
    private static synchronized JsonElement value(String agent, String key) {
        refresh();
        JsonElement user = section(overrides, agent).get(key);
        // An explicit JSON null falls back to the default. An empty string or empty list still
        // overrides it.
        if (user != null && !user.isJsonNull()) {
            return user;
        }
        // Null when neither file defines the key.
        return section(defaults, agent).get(key);
    }

    /**
     * The agents, built-in and custom alike: those of the defaults first, then
     * those only the overrides define.
     */
    static synchronized List<String> ids() {
        refresh();
        Set<String> ids = new LinkedHashSet<>();
        // Default ids come first, in file order. The LinkedHashSet drops ids that the overrides
        // repeat, and non-object entries are not agents.
        for (JsonObject root : new JsonObject[]{defaults, overrides}) {
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    ids.add(entry.getKey());
                }
            }
        }
        return new ArrayList<>(ids);
    }

    static List<String> stringList(String agent, String key) {
        List<String> result = new ArrayList<>();
        JsonElement value = value(agent, key);
        if (value != null && value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                if (item.isJsonPrimitive()) {
                    // Non-primitive items are skipped. Numbers and booleans become their text, for
                    // example 3 becomes "3".
                    result.add(item.getAsString());
                }
            }
        }
        return result;
    }

    static String string(String agent, String key) {
        JsonElement value = value(agent, key);
        return value != null && value.isJsonPrimitive()
                ? value.getAsString() : null;
    }

    static Map<String, String> env(String agent) {
        Map<String, String> env = new LinkedHashMap<>();
        JsonElement value = value(agent, ENV);
        if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    env.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return env;
    }

    /** The defaults of {@code agent}, as last read (copy). */
    static synchronized JsonObject defaults(String agent) {
        refresh();
        return section(defaults, agent).deepCopy();
    }

    /** The user's part of {@code agent}, as stored (copy). */
    static synchronized JsonObject overrides(String agent) {
        refresh();
        return section(overrides, agent).deepCopy();
    }

    /** Whether the defaults define this id. */
    static synchronized boolean isBuiltIn(String agent) {
        refresh();
        return defaults.has(agent);
    }

    /** Whether the user has diverged from the defaults for this agent. */
    static synchronized boolean isCustomized(String agent) {
        refresh();
        // An empty section counts as not customized.
        return section(overrides, agent).size() > 0;
    }

    /** Why the user's agents.json cannot be read, or null. */
    static synchronized String overridesError() {
        refresh();
        return overridesError;
    }

    /**
     * Validate one section destined for agents.json.
     *
     * @return an English message, or {@code null} when everything is fine
     */
    static String validate(String agent, JsonObject section) {
        // An empty section is valid. Only the first problem is reported.
        for (Map.Entry<String, JsonElement> entry : section.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (STRING_LISTS.contains(key)) {
                if (!isStringArray(value)) {
                    return agent + "." + key + ": an array of strings is expected";
                }
            } else if (STRINGS.contains(key)) {
                // Numbers and booleans pass too, since only isJsonPrimitive is checked.
                if (!value.isJsonPrimitive()) {
                    return agent + "." + key + ": a string is expected";
                }
            } else if (ENV.equals(key)) {
                if (!value.isJsonObject()) {
                    return agent + ".env: an object {\"NAME\": \"value\"} is expected";
                }
                for (Map.Entry<String, JsonElement> v : value.getAsJsonObject().entrySet()) {
                    if (!v.getValue().isJsonPrimitive()) {
                        return agent + ".env." + v.getKey() + ": a string is expected";
                    }
                }
            } else {
                return agent + ": unknown key \"" + key + "\"";
            }
        }
        return null;
    }

    private static boolean isStringArray(JsonElement value) {
        if (value == null || !value.isJsonArray()) {
            return false;
        }
        for (JsonElement item : value.getAsJsonArray()) {
            if (!item.isJsonPrimitive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Apply {@code changes} to the overrides: agent -&gt; section, an EMPTY
     * section meaning "back to the defaults".  The whole file is rewritten,
     * or deleted when no override remains.
     */
    static synchronized void setOverrides(Map<String, JsonObject> changes) throws IOException {
        refresh();
        // A failed read left an empty object in memory, and writing it would erase the user's
        // file.
        if (overridesError != null) {
            // Never overwrite a file that cannot be read.
            throw new IOException(overridesError);
        }
        // Until the file is written, the next refresh rereads it, so a failed save leaves no
        // unsaved change in memory.
        overridesStamp = -1L;
        for (Map.Entry<String, JsonObject> change : changes.entrySet()) {
            if (change.getValue().size() == 0) {
                overrides.remove(change.getKey());
            } else {
                overrides.add(change.getKey(), change.getValue());
            }
        }

        File file = overridesFile();
        if (file == null) {
            throw new IOException("no SCIHOME: the overrides cannot be saved");
        }
        // With no override left the file goes away, matching "no file when nothing is modified".
        if (overrides.size() == 0) {
            Files.deleteIfExists(file.toPath());
        } else {
            file.getParentFile().mkdirs();
            String text = new GsonBuilder().setPrettyPrinting().create().toJson(overrides);
            Files.write(file.toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Records the new stamp, so the next refresh does not reread what was just written. After
        // a delete it is 0.
        overridesStamp = stamp(file);
    }

    /** A list of strings, as a JSON array. */
    static JsonArray toArray(List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }
}
