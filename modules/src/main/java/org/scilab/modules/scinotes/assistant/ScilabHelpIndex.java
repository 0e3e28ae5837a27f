/*
 * Builds a lazily created, in-memory index of Scilab help pages and test scripts found under the
 * SCI modules directory, then answers ranked searches and renders help as markdown text. search
 * and getHelp first call ensureBuilt, which runs buildIndex once with ScilabConstants.SCI.
 * buildIndex makes two passes: DocBook XML pages under each module's help/en_US (scanHelpDir, then
 * extractMetadata), and then .tst scripts under tests/unit_tests and tests/nonreg_tests
 * (scanTestDir). All methods share the index map and the built flag. getHelp re-reads the XML of a
 * help page through parseFullHelp on every call, while a test entry is rendered from the text
 * stored at build time.
 */
package org.scilab.modules.scinotes.assistant;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.scilab.modules.commons.ScilabConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Index of all Scilab help pages — indexed once on first use.
 *
 * Scans {@code SCI/modules/*&#47;help/en_US/**&#47;*.xml} for metadata (name, purpose, syntax,
 * see_also) and {@code SCI/modules/*&#47;tests&#47;unit_tests&#47;*.tst} and
 * {@code SCI/modules/*&#47;tests&#47;nonreg_tests&#47;*.tst} for test fallback.
 * Full help content is parsed on demand.
 */
public final class ScilabHelpIndex {

    private static final Logger LOG = Logger.getLogger(ScilabHelpIndex.class.getName());
    /**
     * findFirst and findAll match tags in this namespace first, and fall back to unqualified tag
     * names only when nothing matches.
     */
    private static final String NS_DOCBOOK = "http://docbook.org/ns/docbook";
    /**
     * matches() must cover the whole base name, so the trailing ".*" accepts any suffix; for
     * example "mtlb_zeros" matches, and that help page is never indexed.
     */
    private static final Pattern COMPAT_PREFIX = Pattern.compile("^(mtlb_|mblt_|m2sci_|mfile2sci_).*");
    /**
     * Splits on runs of whitespace, commas, underscores, hyphens and colons, so "plot_2d axis"
     * gives "plot", "2d", "axis"; a query that starts with a separator gives an empty first token,
     * which search skips.
     */
    private static final Pattern TOKEN_SPLIT = Pattern.compile("[\\s,_\\-:]+");

    /**
     * Created on first demand inside the class-locked getInstance.
     */
    private static ScilabHelpIndex instance;

    /**
     * Keys are lowercased page names for help entries and "test:" plus the lowercased script name
     * for test entries, so both kinds can coexist for one name; the map is written only inside
     * buildIndex.
     */
    private final Map<String, Entry> index = new HashMap<String, Entry>();
    /**
     * Set to true only at the end of a buildIndex run, so ensureBuilt can test it without the
     * lock; when the modules directory is missing it stays false, and every later call retries the
     * build.
     */
    private volatile boolean built = false;

    /** Minimal metadata for one help page (parsed on demand). */
    static class Entry {
        final String name;
        final String xmlPath;
        String purpose = "";
        String syntax = "";
        String seeAlso = "";
        /**
         * Lowercased search text capped at 500 chars: purpose, syntax and see-also for help pages,
         * or name, module, purpose and script text for tests.
         */
        String keywords = "";
        /**
         * Set only by scanTestDir, together with moduleName and testContent; getHelp uses it to
         * choose renderTestHelp over XML parsing.
         */
        boolean isTest = false;
        String testContent = "";
        String moduleName = "";

        Entry(String name, String xmlPath) {
            this.name = name;
            this.xmlPath = xmlPath;
        }
    }

    /** Result item returned by search. */
    public static class SearchResult {
        public final String name;
        public final String purpose;
        public final String syntax;
        /**
         * Sum of the weights added in search; results are ordered by this value, highest first.
         */
        public final int score;

        SearchResult(String name, String purpose, String syntax, int score) {
            this.name = name;
            this.purpose = purpose;
            this.syntax = syntax;
            this.score = score;
        }
    }

    /**
     * Instances come only from getInstance.
     */
    private ScilabHelpIndex() { }

    public static synchronized ScilabHelpIndex getInstance() {
        if (instance == null) {
            instance = new ScilabHelpIndex();
        }
        return instance;
    }

    /** Whether the index has been built. */
    public boolean isBuilt() {
        return built;
    }

    /** Number of indexed entries. */
    public int size() {
        return index.size();
    }

    /**
     * Build the index by scanning help XML directories.
     * Thread-safe: only one call will execute the scan.
     *
     * @param scilabHome SCI directory path (e.g. "/usr/share/scilab")
     */
    public synchronized void buildIndex(String scilabHome) {
        // A repeat call after a completed build returns here at once; callers serialize on this
        // object's lock, so only the first caller scans.
        if (built) {
            return;
        }

        long t0 = System.currentTimeMillis();
        Path modulesDir = Paths.get(scilabHome, "modules");
        // Returns without setting built, so the next ensureBuilt call tries again.
        if (!Files.isDirectory(modulesDir)) {
            LOG.warning("Modules dir not found: " + modulesDir);
            return;
        }

        // Pass 1: Index help XML files (metadata only)
        try (Stream<Path> modules = Files.list(modulesDir)) {
            // Files.list is not recursive, so only direct subdirectories of modules are treated as
            // modules.
            modules
                .filter(Files::isDirectory)
                .forEach(modDir -> {
                    Path helpEn = modDir.resolve("help").resolve("en_US");
                    if (Files.isDirectory(helpEn)) {
                        scanHelpDir(helpEn);
                    }
                });
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Error scanning modules", e);
        }
        // Snapshot taken between the passes; test keys all carry the "test:" prefix and never
        // replace help keys, so the growth after this point counts the test entries for the log.
        int helpEntryCount = index.size();

        // Pass 2: Index test files (fallback for undocumented functions)
        try (Stream<Path> modules = Files.list(modulesDir)) {
            // For each module, unit_tests is scanned before nonreg_tests; because scanTestDir
            // keeps the first entry per key, a unit test hides a nonreg test with the same name in
            // that module.
            modules
                .filter(Files::isDirectory)
                .forEach(modDir -> {
                    final String moduleName = modDir.getFileName().toString();
                    Path unitTests = modDir.resolve("tests").resolve("unit_tests");
                    if (Files.isDirectory(unitTests)) {
                        scanTestDir(unitTests, moduleName);
                    }
                    Path nonreg = modDir.resolve("tests").resolve("nonreg_tests");
                    if (Files.isDirectory(nonreg)) {
                        scanTestDir(nonreg, moduleName);
                    }
                });
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Error scanning test files", e);
        }

        // Marked built even if either pass logged an IOException, so a partial index is not
        // rebuilt later.
        built = true;
        LOG.info("Help index built: " + helpEntryCount + " help entries + "
                + (index.size() - helpEntryCount) + " test entries in "
                + (System.currentTimeMillis() - t0) + "ms");
    }

    /** Scan a help directory for DocBook XML files and extract metadata. */
    private void scanHelpDir(Path helpEn) {
        // Files.walk recurses, so XML files in nested subdirectories of en_US are indexed too.
        try (Stream<Path> files = Files.walk(helpEn)) {
            files
                .filter(p -> p.toString().endsWith(".xml"))
                .forEach(xmlPath -> {
                    String fileName = xmlPath.getFileName().toString();
                    // Drops the 4-char ".xml" suffix, e.g. "plot2d.xml" gives the name "plot2d".
                    String name = fileName.substring(0, fileName.length() - 4);

                    // Skip backward-compat stubs
                    if (COMPAT_PREFIX.matcher(name).matches()) {
                        return;
                    }

                    // Created before parsing so that a page whose XML fails to parse stays
                    // searchable by name, with empty metadata.
                    Entry e = new Entry(name, xmlPath.toString());
                    try {
                        extractMetadata(e, xmlPath);
                    } catch (Exception ex) {
                        // Keep entry with just name+path
                    }
                    // A later file whose lowercased name is the same replaces the earlier entry,
                    // so the last file walked wins, unlike test entries.
                    index.put(name.toLowerCase(), e);
                });
        } catch (IOException e) {
            // Skip unreadable dirs
        }
    }

    /** Scan a .tst directory and add test entries. Keys are prefixed with "test:" to avoid collision with help entries. */
    private void scanTestDir(Path testDir, String moduleName) {
        // Only direct children of the test directory are read; subdirectories are not walked.
        try (Stream<Path> files = Files.list(testDir)) {
            files
                .filter(p -> p.toString().endsWith(".tst"))
                .forEach(tstPath -> {
                    String fileName = tstPath.getFileName().toString();
                    // Drops the 4-char ".tst" suffix.
                    String name = fileName.substring(0, fileName.length() - 4);
                    String key = "test:" + name.toLowerCase();

                    // Keep the first test entry found for this name
                    if (index.containsKey(key)) {
                        // First found wins across all modules, so the module scan order decides
                        // which script is kept.
                        return;
                    }

                    try {
                        // The whole file is read before being capped at 4096 chars; the cap is
                        // what renderTestHelp later shows.
                        String content = new String(Files.readAllBytes(tstPath), StandardCharsets.UTF_8);
                        // Cap content size
                        if (content.length() > 4096) {
                            content = content.substring(0, 4096);
                        }

                        Entry e = new Entry(name, tstPath.toString());
                        e.isTest = true;
                        e.moduleName = moduleName;
                        e.testContent = content;

                        // Extract first comment line as purpose
                        String[] lines = content.split("\n");
                        for (String line : lines) {
                            String trimmed = line.trim();
                            if (trimmed.startsWith("//")
                                    && !trimmed.startsWith("// ==")
                                    && !trimmed.startsWith("// <--")
                                    && !trimmed.startsWith("// Copyright")
                                    && !trimmed.startsWith("// Scilab")) {
                                e.purpose = trimmed.substring(2).trim();
                                break;
                            }
                        }

                        // Keywords: name + module + purpose + content, capped at 500 chars
                        e.keywords = (name + " " + moduleName + " " + e.purpose + " " + content).toLowerCase();
                        if (e.keywords.length() > 500) {
                            e.keywords = e.keywords.substring(0, 500);
                        }

                        index.put(key, e);
                    } catch (IOException ex) {
                        // Skip unreadable files
                    }
                });
        } catch (IOException e) {
            // Skip unreadable dirs
        }
    }

    /** Extract metadata (purpose, syntax, see_also) from a help XML file. */
    private void extractMetadata(Entry entry, Path xmlPath) throws Exception {
        // Namespace awareness is needed for getElementsByTagNameNS; disabling the external DTD and
        // external general entities keeps parsing to the local file, and an unsupported feature
        // throws, which leaves the entry bare in scanHelpDir.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);

        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(xmlPath.toFile());
        Element root = doc.getDocumentElement();

        // Purpose from refpurpose
        Element purposeEl = findFirst(root, "refpurpose");
        // textOf gives "" when there is no refpurpose, so purpose is never null.
        entry.purpose = textOf(purposeEl);

        // Syntax from refsynopsisdiv/programlisting (first 3 lines)
        Element synDiv = findFirst(root, "refsynopsisdiv");
        if (synDiv != null) {
            Element listing = findFirst(synDiv, "programlisting");
            if (listing != null) {
                String text = textOf(listing);
                String[] lines = text.split("\n");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < Math.min(3, lines.length); i++) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(lines[i]);
                }
                entry.syntax = truncate(sb.toString(), 280);
            }
        }

        // See also
        for (Element ref : findAll(root, "refsection")) {
            String role = ref.getAttribute("role");
            String title = textOfFirst(ref, "title");
            if ("see also".equalsIgnoreCase(role)
                    || (title != null && title.toLowerCase().contains("see also"))) {
                List<String> links = new ArrayList<String>();
                for (Element link : findAll(ref, "link")) {
                    // getAttribute returns "" for a missing attribute, so the link text is used
                    // when linkend is absent.
                    String linkend = link.getAttribute("linkend");
                    if (linkend != null && !linkend.isEmpty()) {
                        links.add(linkend);
                    } else {
                        String txt = textOf(link).trim();
                        if (!txt.isEmpty()) {
                            links.add(txt);
                        }
                    }
                }
                entry.seeAlso = String.join(", ", links);
                break;
            }
        }

        // Keywords
        entry.keywords = (entry.purpose + " " + entry.syntax + " " + entry.seeAlso).toLowerCase();
        if (entry.keywords.length() > 500) {
            entry.keywords = entry.keywords.substring(0, 500);
        }
    }

    /** Search for functions matching the query. */
    public List<SearchResult> search(String query, int maxResults) {
        // The first call may run the full directory scan and block until it finishes.
        ensureBuilt();
        if (query == null || query.trim().isEmpty()) {
            return Collections.emptyList();
        }

        String queryLower = query.trim().toLowerCase();
        String[] tokens = TOKEN_SPLIT.split(queryLower);

        List<SearchResult> results = new ArrayList<SearchResult>();

        // Worked example for the query "plot" and an entry "plot2d" whose purpose mentions plot:
        // prefix +80, whole query in text +20, token in name +20, token in text +8, for 128 in
        // total; an exact name "plot" would instead start at 120.
        for (Entry entry : index.values()) {
            int score = 0;
            String nameLower = entry.name.toLowerCase();

            // Name matching (highest weight)
            if (nameLower.equals(queryLower)) {
                score += 120;
            } else if (nameLower.startsWith(queryLower)) {
                score += 80;
            } else if (nameLower.contains(queryLower)) {
                score += 50;
            }

            // Keyword/purpose matching
            String searchable = (entry.purpose + " " + entry.syntax + " " + entry.seeAlso + " " + entry.keywords).toLowerCase();
            if (searchable.contains(queryLower)) {
                score += 20;
            }

            // Token matching
            for (String token : tokens) {
                if (!token.isEmpty()) {
                    if (nameLower.contains(token)) {
                        score += 20;
                    }
                    if (searchable.contains(token)) {
                        score += 8;
                    }
                }
            }

            // Entries with no match at all are left out.
            if (score > 0) {
                results.add(new SearchResult(entry.name, entry.purpose, entry.syntax, score));
            }
        }

        // Sort by score descending, then name
        results.sort(new Comparator<SearchResult>() {
            @Override
            public int compare(SearchResult a, SearchResult b) {
                int cmp = Integer.compare(b.score, a.score);
                return cmp != 0 ? cmp : a.name.compareToIgnoreCase(b.name);
            }
        });

        // maxResults must not be negative, or subList throws; the list returned is a view over
        // results.
        return results.subList(0, Math.min(maxResults, results.size()));
    }

    /** Get full help for a specific function, including examples. */
    public String getHelp(String funcName) {
        // funcName must not be null, since it is lowercased; a help entry is preferred over a test
        // entry with the same name.
        ensureBuilt();
        Entry entry = index.get(funcName.toLowerCase());
        if (entry == null) {
            // Try test fallback for undocumented functions
            entry = index.get("test:" + funcName.toLowerCase());
        }
        // null means neither a help page nor a test script is indexed under this name.
        if (entry == null) {
            return null;
        }

        if (entry.isTest) {
            return renderTestHelp(entry);
        }

        // A parse failure is returned as text starting with "Error reading help:" rather than as
        // null.
        try {
            return parseFullHelp(entry);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error parsing help for " + funcName, e);
            return "Error reading help: " + e.getMessage();
        }
    }

    /** Render a test entry as pseudo-help markdown. */
    private String renderTestHelp(Entry entry) {
        // Output is a heading, the module line, an optional bold purpose, then the stored script
        // text of up to 4096 chars in a scilab code fence.
        StringBuilder sb = new StringBuilder();
        sb.append("# Test: ").append(entry.name).append("\n");
        sb.append("Module: ").append(entry.moduleName).append("\n\n");
        if (!entry.purpose.isEmpty()) {
            sb.append("**").append(entry.purpose).append("**\n\n");
        }
        sb.append("```scilab\n").append(entry.testContent).append("\n```\n");
        return sb.toString();
    }

    /** Parse full help content from the XML file. */
    private String parseFullHelp(Entry entry) throws Exception {
        // Same parser settings as extractMetadata; the file is parsed again on every getHelp call,
        // with nothing cached.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);

        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(new File(entry.xmlPath));
        Element root = doc.getDocumentElement();

        StringBuilder sb = new StringBuilder();
        // Falls back to the file base name when refname is absent or blank.
        String fname = textOfFirst(root, "refname");
        if (fname == null || fname.isEmpty()) {
            fname = entry.name;
        }
        String purpose = textOfFirst(root, "refpurpose");

        sb.append("# ").append(fname).append("\n\n");
        if (purpose != null && !purpose.isEmpty()) {
            sb.append("**").append(purpose.trim()).append("**\n\n");
        }

        // Syntax section
        Element synDiv = findFirst(root, "refsynopsisdiv");
        if (synDiv != null) {
            Element listing = findFirst(synDiv, "programlisting");
            if (listing != null) {
                sb.append("## Syntax\n");
                sb.append("```scilab\n").append(textOf(listing).trim()).append("\n```\n\n");
            }
        }

        // Extract other sections
        for (Element ref : findAll(root, "refsection")) {
            String role = ref.getAttribute("role");
            String title = textOfFirst(ref, "title");
            // getAttribute returns "" rather than null, so a section with neither title nor role
            // gets "" and matches no branch.
            if (title == null) {
                title = role != null ? role : "";
            }
            String titleLower = title.toLowerCase();

            if (titleLower.contains("argument")) {
                sb.append("## Arguments\n");
                // An entry without a term is skipped; the listitem text is flattened and trimmed.
                for (Element vle : findAll(ref, "varlistentry")) {
                    String term = textOfFirst(vle, "term");
                    String item = textOfFirst(vle, "listitem");
                    if (term != null) {
                        sb.append("- **").append(term.trim()).append("**");
                        if (item != null && !item.isEmpty()) {
                            sb.append(": ").append(item.trim());
                        }
                        sb.append("\n");
                    }
                }
                sb.append("\n");
            } else if (titleLower.contains("description")) {
                sb.append("## Description\n");
                // findAll includes paras nested anywhere in the section, such as those inside
                // lists or nested refsections.
                for (Element para : findAll(ref, "para")) {
                    String pt = textOf(para).trim();
                    if (!pt.isEmpty()) {
                        sb.append(pt).append("\n\n");
                    }
                }
            } else if (titleLower.contains("example")) {
                sb.append("## Examples\n");
                for (Element el : findAll(ref, "programlisting")) {
                    sb.append("```scilab\n").append(textOf(el).trim()).append("\n```\n\n");
                }
            } else if ("see also".equalsIgnoreCase(role) || titleLower.contains("see also")) {
                sb.append("## See also\n");
                List<String> seeAlso = new ArrayList<String>();
                for (Element el : findAll(ref, "link")) {
                    String linkend = el.getAttribute("linkend");
                    String text = (linkend != null && !linkend.isEmpty()) ? linkend : textOf(el).trim();
                    if (!text.isEmpty()) {
                        seeAlso.add(text);
                    }
                }
                sb.append(String.join(", ", seeAlso)).append("\n\n");
            }
        }

        return sb.toString();
    }

    /** Ensure index is built, triggering lazy initialization. */
    void ensureBuilt() {
        // The unlocked check keeps later calls cheap; buildIndex checks again under its lock, so
        // concurrent first callers still build only once.
        if (!built) {
            // With SCI unset the index stays empty, so search returns an empty list and getHelp
            // returns null.
            if (ScilabConstants.SCI != null) {
                buildIndex(ScilabConstants.SCI.getAbsolutePath());
            } else {
                LOG.warning("Cannot build help index: ScilabConstants.SCI is null");
            }
        }
    }

    // --- DOM helpers ---

    private static Element findFirst(Element parent, String tag) {
        // Returns the first descendant in document order, namespaced match first and plain tag
        // name second, or null when both are missing.
        NodeList nl = parent.getElementsByTagNameNS(NS_DOCBOOK, tag);
        if (nl.getLength() > 0) {
            return (Element) nl.item(0);
        }
        nl = parent.getElementsByTagName(tag);
        if (nl.getLength() > 0) {
            return (Element) nl.item(0);
        }
        return null;
    }

    /**
     * The plain-name lookup runs only when there is no namespaced match at all, so in a document
     * that mixes both forms only the namespaced elements are returned.
     */
    private static List<Element> findAll(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        NodeList nl = parent.getElementsByTagNameNS(NS_DOCBOOK, tag);
        if (nl.getLength() == 0) {
            nl = parent.getElementsByTagName(tag);
        }
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /**
     * Returns "" for a missing element and does not trim, unlike textOfFirst.
     */
    private static String textOf(Element el) {
        return el != null ? el.getTextContent() : "";
    }

    /**
     * Returns trimmed text, or null when the tag is absent, so callers can tell absent from empty.
     */
    private static String textOfFirst(Element parent, String tag) {
        Element el = findFirst(parent, tag);
        return el != null ? el.getTextContent().trim() : null;
    }

    /**
     * Cuts by char count, e.g. truncate("abcdef", 4) gives "abcd"; shorter strings come back
     * unchanged.
     */
    private static String truncate(String s, int maxLen) {
        if (s.length() > maxLen) {
            return s.substring(0, maxLen);
        }
        return s;
    }
}
