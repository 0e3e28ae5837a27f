package org.scilab.modules.commons.utils;

import java.awt.Desktop;
import java.net.URI;
import java.util.logging.Logger;

/** Opens URLs in the user's web browser. */
public final class WebBrowser {

    private static final Logger log = Logger.getLogger(WebBrowser.class.getName());

    private WebBrowser() { }

    /** Opens the URL with the desktop's browse action, else xdg-open, on a thread of its own. */
    public static void openUrl(String url) {
        Thread thread = new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(new URI(url));
                } else {
                    new ProcessBuilder("xdg-open", url).inheritIO().start();
                }
            } catch (Exception e) {
                log.warning("Cannot open " + url + ": " + e);
            }
        }, "WebBrowser");
        thread.setDaemon(true);
        thread.start();
    }
}
