/*
 * Opens a Swing window holding a browser panel that shows a local HTML page, with a status label
 * under it. A message router answers the page's queries: it updates the label and replies with the
 * request and its length. A load handler waits until the main frame finishes loading, then runs a
 * script in the page that stamps the time and calls the page's ask function, which sends the first
 * query. Closing the window ends the process.
 */
import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.scilab.modules.commons.gui.ScilabCefPanel;

/** README example: the browser panel in a window, a script run in its page, and a query the page sends to Java. */
public class BrowserPanelExample {
    public static void main(String[] args) {
        // The first argument, or the default page, is made absolute against the current directory
        // and turned into a file URI the browser can load.
        String page = new File(args.length > 0 ? args[0] : "examples/browser-panel.html").getAbsoluteFile().toURI().toString();
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("ScilabCefPanel example");
            JLabel status = new JLabel("Java: waiting for the page's query");
            ScilabCefPanel panel = new ScilabCefPanel(page);
            // Java answers the page's window.Scilab({request: ...}) queries.
            panel.addMessageRouter(new CefMessageRouterHandlerAdapter() {
                @Override
                public boolean onQuery(CefBrowser browser, CefFrame cefFrame, long queryId, String request,
                                       boolean persistent, CefQueryCallback callback) {
                    // The label is changed through invokeLater so that the Swing update runs on
                    // the event thread.
                    SwingUtilities.invokeLater(() -> status.setText("Java: received query '" + request + "'"));
                    // For the first query, "hello from executeJS" (20 characters), the page
                    // receives "Java read 'hello from executeJS' (20 characters)".
                    callback.success("Java read '" + request + "' (" + request.length() + " characters)");
                    // Returning true marks the query as handled by this router.
                    return true;
                }
            });
            // Once the page is loaded, Java runs a script in it that sends the first query.
            panel.addLoadHandler(new CefLoadHandlerAdapter() {
                @Override
                public void onLoadEnd(CefBrowser browser, CefFrame cefFrame, int httpStatusCode) {
                    // onLoadEnd fires for each frame, so the script runs only for the main frame.
                    if (cefFrame.isMain()) {
                        panel.executeJS("document.getElementById('js').textContent = 'ran at ' + new Date().toLocaleTimeString();"
                                + "ask('hello from executeJS');", browser.getURL());
                    }
                }
            });
            frame.add(panel, BorderLayout.CENTER);
            frame.add(status, BorderLayout.SOUTH);
            // Disposing instead of exiting lets windowClosed below fire, and that is where the
            // process exits.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosed(java.awt.event.WindowEvent event) {
                    System.exit(0);
                }
            });
            frame.setSize(700, 450);
            frame.setVisible(true);
        });
    }
}
