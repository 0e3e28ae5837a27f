package org.scilab.modules.scinotes;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.scilab.modules.commons.ScilabConstants;

/**
 * The breakpoints of every window, keyed by the canonical saved path of their source and kept in
 * SCIHOME/breakpoints.json.
 */
public final class SciNotesBreakpointStore {
    private static final Type TYPE = new TypeToken<TreeMap<String, List<Breakpoint>>>() { }.getType();
    private static SciNotesBreakpointStore instance;
    private final File file;
    private Map<String, List<Breakpoint>> breakpoints = new TreeMap<>();

    /** A breakpoint as the page shows it. */
    public static final class Breakpoint {
        private final int line;
        private boolean enabled;
        private final String condition;
        private final String hitCondition;

        public Breakpoint(int line, boolean enabled, String condition, String hitCondition) {
            this.line = line;
            this.enabled = enabled;
            this.condition = condition;
            this.hitCondition = hitCondition;
        }
    }

    /** The store kept in {@code file}, read from it when it exists. */
    SciNotesBreakpointStore(File file) {
        this.file = file;
        try {
            if (file.isFile()) {
                Map<String, List<Breakpoint>> read = new Gson().fromJson(Files.readString(file.toPath()), TYPE);
                if (read != null) {
                    breakpoints = read;
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("SciNotes DAP: cannot read " + file + ": " + e);
        }
    }

    /** The one store shared by all windows. */
    public static synchronized SciNotesBreakpointStore getInstance() {
        if (instance == null) {
            instance = new SciNotesBreakpointStore(new File(ScilabConstants.SCIHOME, "breakpoints.json"));
        }
        return instance;
    }

    /** @return the breakpoints of {@code sourcePath} as a JSON array of {line, enabled, condition, hitCondition} */
    public synchronized String getBreakpointsJson(String sourcePath) {
        return new Gson().toJson(breakpoints.getOrDefault(sourcePath, List.of()));
    }

    /** @return the whole store as a JSON object: source path → array as in {@link #getBreakpointsJson} */
    public synchronized String getAllBreakpointsJson() {
        return new Gson().toJson(breakpoints, TYPE);
    }

    /** Replace the breakpoints of {@code sourcePath}; an empty list removes the source. */
    public synchronized void replaceBreakpoints(String sourcePath, List<Breakpoint> list) {
        if (list.isEmpty()) {
            breakpoints.remove(sourcePath);
        } else {
            breakpoints.put(sourcePath, new ArrayList<>(list));
        }
        save();
    }

    /** Give {@code toPath} the breakpoints of {@code fromPath} (a file saved under a new name). */
    public synchronized void copy(String fromPath, String toPath) {
        List<Breakpoint> list = breakpoints.get(fromPath);
        if (list != null) {
            replaceBreakpoints(toPath, list);
        }
    }

    public synchronized void setAllEnabled(boolean enabled) {
        breakpoints.values().forEach(l -> l.forEach(b -> b.enabled = enabled));
        save();
    }

    public synchronized void removeAll() {
        breakpoints.clear();
        save();
    }

    private void save() {
        try {
            Files.writeString(file.toPath(), getAllBreakpointsJson(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("SciNotes DAP: cannot write " + file + ": " + e);
        }
    }
}
