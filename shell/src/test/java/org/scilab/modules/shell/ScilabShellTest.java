package org.scilab.modules.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ScilabShellTest {

    @Test
    void printsReadsClearsAndGoesHomeOnRedirectedStreams() {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
            System.setIn(new ByteArrayInputStream("first\nsecond\n".getBytes(StandardCharsets.UTF_8)));
            Shell shell = new ScilabShell();
            shell.printf("hello");
            assertEquals("first", shell.readLine());
            assertEquals("second", shell.readLine());
            assertNull(shell.readLine());
            shell.clear();
            shell.tohome();
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        assertEquals("hello" + System.lineSeparator() + "\033[H\033[2J\033[H", buffer.toString(StandardCharsets.UTF_8));
    }

    @Test
    void linesReportsTheTerminalRows() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), LinesMain.class.getName());
        pb.environment().put("LINES", "37");
        Process p = pb.start();
        String printed = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, p.waitFor());
        assertEquals("37", printed);
    }

    /** Prints what the shell reports as its number of rows. */
    public static final class LinesMain {
        public static void main(String[] args) {
            Shell shell = new ScilabShell();
            shell.printf(Integer.toString(shell.lines()));
        }
    }
}
