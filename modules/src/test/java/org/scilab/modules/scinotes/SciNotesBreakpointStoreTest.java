/*
 * Checks that breakpoints saved per script path by one store are read back by a second store built
 * on the same JSON file. Both sides are parsed with JsonParser, so key order and spacing do not
 * matter. A null condition or hit condition is left out of that breakpoint's JSON.
 */
package org.scilab.modules.scinotes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.scilab.modules.scinotes.SciNotesBreakpointStore.Breakpoint;

class SciNotesBreakpointStoreTest {

    @Test
    void breakpointsPerPathSurviveAReload(@TempDir Path dir) {
        File file = dir.resolve("breakpoints.json").toFile();
        SciNotesBreakpointStore store = new SciNotesBreakpointStore(file);
        store.replaceBreakpoints("/a.sce", List.of(new Breakpoint(3, true, "x == 1", null)));
        store.replaceBreakpoints("/b.sce", List.of(new Breakpoint(5, false, null, "%2")));
        // A second store built on the same file must read back the breakpoints for both paths.
        SciNotesBreakpointStore reloaded = new SciNotesBreakpointStore(file);
        assertEquals(JsonParser.parseString("[{\"line\":3,\"enabled\":true,\"condition\":\"x == 1\"}]"),
                JsonParser.parseString(reloaded.getBreakpointsJson("/a.sce")));
        assertEquals(JsonParser.parseString("[{\"line\":5,\"enabled\":false,\"hitCondition\":\"%2\"}]"),
                JsonParser.parseString(reloaded.getBreakpointsJson("/b.sce")));
    }
}
