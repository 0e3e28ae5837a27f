package org.scilab.modules.commons.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.scilab.modules.commons.ScilabConstants;

class ScilabCefPanelTest {

    private JFrame frame;
    private ScilabCefPanel panel;
    /** The last query that reached Java through the panel's message router. */
    private final CompletableFuture<String> last = new CompletableFuture<>();

    @BeforeEach
    void needsNatives() {
        // Assumptions.assumeTrue ends the test as skipped, not failed, on any other architecture;
        // the printed line also makes that skip visible in the console output.
        String arch = System.getProperty("os.arch");
        if (!"amd64".equals(arch)) {
            System.out.println("ScilabCefPanelTest skipped: no browser natives exist for " + arch);
        }
        Assumptions.assumeTrue("amd64".equals(arch), "no browser natives exist for " + arch);
    }

    @AfterEach
    void close() throws Exception {
        // Runs on the event thread, where Swing components are disposed; frame is still null when
        // the assumption skipped the test before open ran.
        SwingUtilities.invokeAndWait(() -> {
            if (frame != null) {
                frame.dispose();
            }
        });
    }

    /** Opens a panel in a frame on the page; queries answer "re:" + request, and a "got:" query is recorded. */
    private void open(Path page) throws Exception {
        // Creates the panel and the frame on the event thread and waits for that, so both fields
        // are set before the test goes on.
        SwingUtilities.invokeAndWait(() -> {
            panel = new ScilabCefPanel(page.toUri().toString());
            panel.addMessageRouter(new CefMessageRouterHandlerAdapter() {
                @Override
                public boolean onQuery(CefBrowser browser, CefFrame cefFrame, long queryId, String request,
                                       boolean persistent, CefQueryCallback callback) {
                    // Only "got:" and "sci:" requests settle the future, so a plain "ping" does
                    // not: the test waits for the second query of the round trip.
                    if (request.startsWith("got:") || request.startsWith("sci:")) {
                        last.complete(request);
                    }
                    // Every query succeeds, so the page's onSuccess callback always runs with
                    // "re:" plus the request.
                    callback.success("re:" + request);
                    return true;
                }
            });
            frame = new JFrame("ScilabCefPanelTest");
            frame.add(panel);
            frame.setSize(400, 300);
            frame.setVisible(true);
        });
    }

    /**
     * Defines ask(q) in the page: it sends q, and when the answer a arrives it sends "got:" + a.
     * For q = "ping" the router sees "ping", answers "re:ping", and then sees "got:re:ping".
     */
    private static final String ASK = "<script>function ask(q) { window.Scilab({request: q,"
            + " onSuccess: function(a) { window.Scilab({request: 'got:' + a}); } }); }</script>";

    @Test
    void executeJsSendsAQueryAndTheAnswerComesBack(@TempDir Path dir) throws Exception {
        open(Files.writeString(dir.resolve("page.html"), "<html><body>page" + ASK + "</body></html>"));
        // Repeated until the page has loaded: a script run before that is lost.
        for (int i = 0; i < 300 && !last.isDone(); i++) {
            // The guard makes the script do nothing until the page and its bridge exist. Up to 300
            // tries, 100 ms apart, give the page about 30 seconds to load.
            panel.executeJS("if (window.Scilab && window.ask) ask('ping');", "test");
            Thread.sleep(100);
        }
        assertEquals("got:re:ping", last.get(1, TimeUnit.SECONDS));
    }

    @Test
    void sciReferencesAreServedFromSci() throws Exception {
        Path sci = ScilabConstants.SCI.toPath();
        Path dir = Files.createDirectories(sci.resolve("modules/target/sci-test"));
        Files.writeString(dir.resolve("probe.js"), "window.probe = 'from SCI';");
        String ref = "file:///SCI/" + sci.relativize(dir.resolve("probe.js")).toString().replace('\\', '/');
        open(Files.writeString(dir.resolve("page.html"), "<html><body><script src='" + ref + "'></script><script>"
                + "setTimeout(function() { window.Scilab({request: 'sci:' + window.probe}); }, 0);</script></body></html>"));
        // If the probe script did not load, window.probe is undefined and the query reads
        // "sci:undefined" instead.
        assertEquals("sci:from SCI", last.get(30, TimeUnit.SECONDS));
    }

    @Test
    void disposeClosesTheBrowser(@TempDir Path dir) throws Exception {
        open(Files.writeString(dir.resolve("page.html"), "<html><body><script>window.Scilab({request: 'got:loaded'});</script></body></html>"));
        // Waits until the page has run its script, so the browser exists before it is closed.
        last.get(30, TimeUnit.SECONDS);
        CompletableFuture<CefBrowser> closed = new CompletableFuture<>();
        CefBrowser browser = panel.getBrowser();
        panel.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
            @Override
            public void onBeforeClose(CefBrowser cefBrowser) {
                closed.complete(cefBrowser);
            }
        });
        // Makes the panel the focused one, so the test can check that dispose clears the static
        // focused panel.
        CefFocusCoordinator.gained(panel);
        assertSame(panel, ScilabCefPanel.getFocusedPanel());
        SwingUtilities.invokeAndWait(() -> {
            panel.dispose();
            // removeNotify disposes again when the frame goes.
            frame.dispose();
        });
        // The close handler receives the same browser the panel held before dispose, and
        // afterwards neither the panel nor the focus holder keeps a reference to it.
        assertSame(browser, closed.get(30, TimeUnit.SECONDS));
        assertNull(panel.getBrowser());
        assertNull(ScilabCefPanel.getFocusedPanel());
    }
}
