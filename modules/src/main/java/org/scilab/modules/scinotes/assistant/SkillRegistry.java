package org.scilab.modules.scinotes.assistant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.scilab.modules.commons.ScilabConstants;

/**
 * Discovery and loading of Scilab Assistant skills.
 *
 * <p>A skill is a folder containing a {@code SKILL.md} with optional YAML-like
 * frontmatter:
 * <pre>
 * ---
 * description: ...
 * ---
 * ...body...
 * </pre>
 *
 * <p>Two scopes are supported:
 * <ul>
 *   <li><b>Shipped</b> &mdash; in the install at
 *       {@code SCI/modules/scinotes/etc/assistant/skills/}.</li>
 *   <li><b>User</b> &mdash; user-installable, in the {@code skills} folder of
 *       the assistant directory.</li>
 * </ul>
 *
 * <p>When both define a skill with the same name, the user version wins.
 */
final class SkillRegistry {

    private static final Logger LOG = Logger.getLogger(SkillRegistry.class.getName());

    /** Whitelist for skill names used to build paths (no path traversal). */
    private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");

    private SkillRegistry() { }

    /**
     * Return the absolute path of the assistant etc directory containing the
     * shipped skills/ folder, or {@code null} if it cannot be determined.
     */
    static File getAssistantEtcDir() {
        // The system property, when set and non-empty, replaces the install location.
        String override = System.getProperty("scilab.assistant.etc");
        if (override != null && !override.isEmpty()) {
            return new File(override);
        }
        try {
            File sci = ScilabConstants.SCI;
            // Throwable is caught so a failure resolving SCI yields null and shipped skills are
            // simply absent.
            return sci != null ? new File(sci, "modules/scinotes/etc/assistant") : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Return the absolute path of the user's installable skills directory. */
    static File getUserSkillsDir() {
        File asst = AssistantSettings.assistantDir();
        return asst != null ? new File(asst, "skills") : null;
    }

    /**
     * Build the {@code - name &mdash; description} catalog of available skills.
     * Names are emitted in backticks so they can be copied verbatim.
     */
    static String buildCatalog() {
        // Each line reads "- `name` — description". No skills yields an empty string.
        Map<String, SkillMeta> skills = discover();
        if (skills.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, SkillMeta> e : skills.entrySet()) {
            sb.append("- `").append(e.getKey()).append("` — ")
              .append(e.getValue().description).append("\n");
        }
        return sb.toString();
    }

    /**
     * Return the names of the skills whose declared triggers appear in
     * {@code text}, best match first. Matching is case- and accent-insensitive
     * and word-bounded. User skills take precedence over the shipped ones
     * (same discovery order as {@link #buildCatalog()}).
     *
     * @param text  the text to match against
     * @param limit maximum number of skills to return
     */
    static List<String> matchSkills(String text, int limit) {
        if (text == null || text.isEmpty()) {
            return Collections.emptyList();
        }
        // Example: "Évaluer" normalizes to "evaluer", so it matches a trigger written "evaluer" or
        // "ÉVALUER".
        String haystack = normalize(text);
        List<String[]> scored = new ArrayList<String[]>();
        for (Map.Entry<String, SkillMeta> e : discover().entrySet()) {
            int hits = 0;
            // The score is the number of triggers found, not how often each occurs.
            for (String trigger : e.getValue().triggers) {
                if (containsWord(haystack, normalize(trigger))) {
                    hits++;
                }
            }
            if (hits > 0) {
                scored.add(new String[] {e.getKey(), String.valueOf(hits)});
            }
        }
        // List.sort is stable, so skills with equal scores keep discovery order. A limit of zero
        // or less returns an empty list.
        scored.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        List<String> result = new ArrayList<String>();
        for (String[] s : scored) {
            if (result.size() >= limit) {
                break;
            }
            result.add(s[0]);
        }
        return result;
    }

    /** Lowercase and strip diacritics (NFD + combining marks removal). */
    private static String normalize(String s) {
        // Example: "É" lowercases to "é", NFD splits that into "e" plus a combining accent, and
        // the accent is removed.
        return Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
    }

    /** True if {@code needle} occurs in {@code haystack} at a word boundary. */
    private static boolean containsWord(String haystack, String needle) {
        // An empty trigger never matches, rather than matching everywhere.
        if (needle.isEmpty()) {
            return false;
        }
        int idx = 0;
        while ((idx = haystack.indexOf(needle, idx)) >= 0) {
            int end = idx + needle.length();
            // Letters and digits are word characters; an underscore, a space or punctuation counts
            // as a boundary.
            boolean left = idx == 0 || !Character.isLetterOrDigit(haystack.charAt(idx - 1));
            boolean right = end >= haystack.length() || !Character.isLetterOrDigit(haystack.charAt(end));
            if (left && right) {
                return true;
            }
            // The search resumes after the rejected occurrence.
            idx = end;
        }
        return false;
    }

    /**
     * Load the body of a skill on demand. User scope overrides shipped.
     * Returns {@code null} when the name is invalid or the skill is absent.
     */
    static String loadSkill(String name) {
        // The name is validated before a path is built, so it cannot point outside the skills
        // folders.
        if (name == null || !NAME_PATTERN.matcher(name).matches()) {
            return null;
        }
        // User scope is tried first. The shipped folder is read only if the user has no SKILL.md
        // under that name.
        String content = readSkillFile(getUserSkillsDir(), name);
        if (content == null) {
            File etc = getAssistantEtcDir();
            content = readSkillFile(etc != null ? new File(etc, "skills") : null, name);
        }
        return content != null ? stripFrontmatter(content) : null;
    }

    // ── Internal: filesystem walking ──────────────────────────────────────

    /** Walk shipped + user scopes and return the merged catalog. */
    private static Map<String, SkillMeta> discover() {
        // Shipped skills are collected first, then user skills. A user skill reusing a name
        // replaces the value, but LinkedHashMap keeps the key's first position.
        LinkedHashMap<String, SkillMeta> result = new LinkedHashMap<String, SkillMeta>();
        File etc = getAssistantEtcDir();
        if (etc != null) {
            collect(new File(etc, "skills"), result);
        }
        collect(getUserSkillsDir(), result);
        return result;
    }

    private static void collect(File skillsRoot, Map<String, SkillMeta> out) {
        if (skillsRoot == null) {
            return;
        }
        File[] entries = skillsRoot.listFiles(File::isDirectory);
        if (entries == null) {
            return;
        }
        for (File folder : entries) {
            // Folders whose names fail the pattern are skipped, so every catalog name is also
            // loadable.
            if (!NAME_PATTERN.matcher(folder.getName()).matches()) {
                continue;
            }
            // Folders without a readable SKILL.md are skipped.
            String content = readText(new File(folder, "SKILL.md"));
            if (content == null) {
                continue;
            }
            // Parse triggers (best-effort). If absent, the skill never matches
            // and stays loadable only by name.
            List<String> triggers = new ArrayList<String>();
            String raw = extractFrontmatterField(content, "triggers");
            if (raw != null) {
                // Example: "triggers: plot, graph , " gives ["plot", "graph"]; blank items are
                // dropped.
                for (String tk : raw.split(",")) {
                    String t = tk.trim();
                    if (!t.isEmpty()) {
                        triggers.add(t);
                    }
                }
            }
            // User overrides shipped by replacing the entry under the same name.
            out.put(folder.getName(), new SkillMeta(extractDescription(content), triggers));
        }
    }

    private static final class SkillMeta {
        final String description;
        final List<String> triggers;
        SkillMeta(String description, List<String> triggers) {
            this.description = description;
            this.triggers = triggers;
        }
    }

    private static String readSkillFile(File skillsRoot, String name) {
        if (skillsRoot == null) {
            return null;
        }
        return readText(new File(new File(skillsRoot, name), "SKILL.md"));
    }

    private static String readText(File f) {
        if (f == null || !f.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.warning("Failed to read " + f + ": " + e.getMessage());
            return null;
        }
    }

    // ── Internal: frontmatter parsing ─────────────────────────────────────

    /**
     * Extract the {@code description} from a SKILL.md text. Prefers the field
     * declared in the frontmatter; falls back to the first heading or first
     * non-empty line so skills without frontmatter still appear in the
     * catalog.
     */
    private static String extractDescription(String content) {
        String desc = extractFrontmatterField(content, "description");
        if (desc != null) {
            return desc;
        }
        return firstHeadingOrLine(stripFrontmatter(content));
    }

    /**
     * Extract a single field from a leading YAML-like frontmatter block,
     * joining indented continuation lines of a multi-line value.
     */
    private static String extractFrontmatterField(String content, String field) {
        // Only a block opened by "---" on the first line counts. The scan stops at the closing
        // "---", or at the end if the block is unclosed.
        String[] lines = content.split("\\R");
        if (lines.length == 0 || !"---".equals(lines[0].trim())) {
            return null;
        }
        String prefix = field + ":";
        StringBuilder sb = new StringBuilder();
        boolean inMultiline = false;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if ("---".equals(line.trim())) {
                break;
            }
            if (inMultiline) {
                // Indented lines are joined with single spaces. Example: "description: >", "
                // Plots data", "  quickly" gives "Plots data quickly".
                if (line.startsWith(" ") || line.startsWith("\t")) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(line.trim());
                    continue;
                }
                inMultiline = false;
            }
            // The key must start at column 0; an indented key is not recognized.
            if (line.startsWith(prefix)) {
                String value = line.substring(prefix.length()).trim();
                if (value.isEmpty() || "|".equals(value) || ">".equals(value)) {
                    inMultiline = true;
                } else {
                    sb.append(value);
                }
            }
        }
        // A field with no value yields null, so callers fall back.
        return sb.length() > 0 ? sb.toString() : null;
    }

    private static String firstHeadingOrLine(String content) {
        // At most eight pieces; the eighth holds the rest of the text.
        String[] lines = content.split("\\R", 8);
        for (String l : lines) {
            String trimmed = l.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (trimmed.startsWith("#")) {
                // Example: "## Plotting basics" gives "Plotting basics".
                return trimmed.replaceAll("^#+\\s*", "");
            }
            return trimmed.length() > 100 ? trimmed.substring(0, 100) + "..." : trimmed;
        }
        return "(no description)";
    }

    /**
     * Strip a leading {@code ---\n...\n---} block from the text. Returns the
     * text untouched if no frontmatter is present.
     */
    private static String stripFrontmatter(String content) {
        // Limit -1 keeps trailing empty lines. Lines are rejoined with "\n", so CRLF input comes
        // out with LF line ends.
        String[] lines = content.split("\\R", -1);
        if (lines.length == 0 || !"---".equals(lines[0].trim())) {
            return content;
        }
        int end = -1;
        for (int i = 1; i < lines.length; i++) {
            if ("---".equals(lines[i].trim())) {
                end = i;
                break;
            }
        }
        // An unclosed block is treated as no frontmatter.
        if (end < 0) {
            return content;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = end + 1; i < lines.length; i++) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(lines[i]);
        }
        return sb.toString().trim();
    }
}
