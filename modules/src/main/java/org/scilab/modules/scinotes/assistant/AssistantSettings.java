package org.scilab.modules.scinotes.assistant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scilab.modules.commons.ScilabConstants;

/**
 * Persists the small set of assistant-related values in
 * {@code assistant.json} inside {@link #assistantDir()}. The file is tiny so a
 * flat map of raw JSON value fragments suffices; string values are escaped
 * with {@link JsonUtil}.
 *
 * <p>Values: booleans, numbers, and string values the caller writes/reads via
 * {@link #getString}/{@link #setString}. {@link #setString} null/empty removes
 * the key. Every setter saves immediately.
 */
final class AssistantSettings {
	private static final Logger LOG = Logger.getLogger(AssistantSettings.class.getName());

	/** Assistant root: the {@code scilab.assistant.home} property, else {@code SCIHOME/assistant}. */
	static File assistantDir() {
		// A non-empty system property wins over SCIHOME. Null means there is nowhere to store
		// settings, and save() then does nothing.
		String override = System.getProperty("scilab.assistant.home");
		if (override != null && !override.isEmpty()) {
			return new File(override);
		}
		try {
			File scihome = ScilabConstants.SCIHOME;
			return scihome != null ? new File(scihome, "assistant") : null;
		} catch (Throwable t) {
			return null;
		}
	}

	private static File settingsFile() {
		File dir = assistantDir();
		return dir != null ? new File(dir, "assistant.json") : null;
	}

	/**
	 * Loaded lazily once and then cached; all access goes through the class lock. Later edits to
	 * the file are not re-read.
	 */
	private static Map<String, String> values;

	private AssistantSettings() {
	}

	static synchronized boolean getBool(String key, boolean def) {
		String raw = load().get(key);
		if ("true".equals(raw)) {
			return true;
		}
		if ("false".equals(raw)) {
			return false;
		}
		return def;
	}

	static synchronized void setBool(String key, boolean value) {
		load().put(key, String.valueOf(value));
		save();
	}

	static synchronized int getInt(String key, int def) {
		String raw = load().get(key);
		if (raw == null) {
			return def;
		}
		try {
			// A non-integer value such as 1.5 falls back to def.
			return Integer.parseInt(raw);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static synchronized void setInt(String key, int value) {
		load().put(key, String.valueOf(value));
		save();
	}

	/** Unescaped string value, or null when the key is missing or not a string. */
	static synchronized String getString(String key) {
		String raw = load().get(key);
		// Numbers and booleans are not quoted, so they return null here.
		if (raw != null && raw.length() >= 2 && raw.charAt(0) == '"') {
			// Strip surrounding quotes and unescape.
			return JsonUtil.unescape(raw.substring(1, raw.length() - 1));
		}
		return null;
	}

	static synchronized void setString(String key, String value) {
		if (value == null || value.isEmpty()) {
			load().remove(key);
		} else {
			load().put(key, "\"" + JsonUtil.escape(value) + "\"");
		}
		save();
	}

	// Map<key, raw JSON value fragment> (string values carry their quotes)

	private static Map<String, String> load() {
		if (values != null) {
			return values;
		}
		values = new LinkedHashMap<>();
		File f = settingsFile();
		// A missing file still caches an empty map, so the load is not retried.
		if (f == null || !f.isFile()) {
			return values;
		}
		try {
			String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			// Finds key/value pairs anywhere in the text. Values may be true, false, a number-like
			// token or a quoted string; objects and arrays are skipped. For a duplicate key the
			// last one wins.
			Matcher m = Pattern
					.compile("\"((?:[^\"\\\\]|\\\\.)+)\"\\s*:\\s*(true|false|-?[0-9.eE+]+|\"(?:[^\"\\\\]|\\\\.)*\")")
					.matcher(s);
			while (m.find()) {
				values.put(m.group(1), m.group(2));
			}
		} catch (Exception e) {
			LOG.warning("Failed to read assistant settings: " + e.getMessage());
		}
		return values;
	}

	private static void save() {
		File f = settingsFile();
		if (f == null) {
			return;
		}
		try {
			// The whole file is rewritten. On failure the new value still remains in memory.
			f.getParentFile().mkdirs();
			StringBuilder sb = new StringBuilder("{");
			boolean first = true;
			for (Map.Entry<String, String> e : values.entrySet()) {
				if (!first) {
					sb.append(",");
				}
				first = false;
				// Keys are written as stored, without escaping; values are already raw JSON
				// fragments.
				sb.append("\n  \"").append(e.getKey()).append("\": ").append(e.getValue());
			}
			sb.append("\n}\n");
			Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			LOG.warning("Failed to write assistant settings: " + e.getMessage());
		}
	}
}
