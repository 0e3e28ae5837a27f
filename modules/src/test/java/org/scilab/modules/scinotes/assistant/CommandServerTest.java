package org.scilab.modules.scinotes.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.scilab.modules.graphic_objects.ScilabNativeView;

class CommandServerTest {

    /** Send one request line to the running server and read its reply line. */
    private static String request(String json) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), CommandServer.start())) {
            OutputStream out = s.getOutputStream();
            out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    /** The running server's token, which each request carries. */
    private static String token() {
        CommandServer.start();
        return CommandServer.getToken();
    }

    @Test
    void lineProtocolReturnsTheEcho() throws Exception {
        String reply = request("{\"id\":\"7\",\"token\":\"" + token() + "\",\"command\":\"disp('hello')\",\"silent\":\"false\"}");
        assertEquals("{\"id\":\"7\",\"status\":\"ok\",\"output\":\"--> disp('hello')\\nhello\\n\"}", reply);
        assertEquals("{\"id\":\"9\",\"status\":\"error\",\"output\":\"\",\"error\":\"invalid token\"}",
                request("{\"id\":\"9\",\"command\":\"disp('hello')\"}"));
    }

    @Test
    void errorIsReportedWithItsLine() throws Exception {
        String reply = request("{\"id\":\"8\",\"token\":\"" + token() + "\",\"command\":\"a = 1\\nerror(\\\"it''s wrong\\\")\\ndisp('never')\"}");
        assertEquals("{\"id\":\"8\",\"status\":\"error\",\"output\":\"\","
                + "\"error\":\"it's wrong\\nat line 2 of the executed code\\n\"}", reply);
        // An error file of the same name left by another session in the shared temp folder is not this command's.
        Field counter = CommandServer.class.getDeclaredField("requestCounter");
        counter.setAccessible(true);
        Path left = Path.of(System.getProperty("java.io.tmpdir"), "__assistant_" + (((AtomicLong) counter.get(null)).get() + 1) + ".err");
        Files.writeString(left, "not mine");
        try {
            assertEquals("hi\n", CommandServer.executeCommand("disp('hi')", true));
        } finally {
            Files.deleteIfExists(left);
        }
    }

    @Test
    void figureDrawnByPlotIsCapturedOnScreen() {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs an X display (xvfb-run -a)");
        CommandServer.executeCommand("scf(3);\nplot(1:10)", false);
        String current = CommandServer.executeCommand("if winsid() <> [] then mprintf(\"%d\", gcf().figure_id); end", true);
        assertEquals("3", current);
        String png = FigureScreenCapture.capture(ScilabNativeView.ScilabNativeView__getFigureFromIndex(3));
        assertTrue(png != null && png.startsWith("![figure](data:image/png;base64,"), String.valueOf(png));
    }
}
