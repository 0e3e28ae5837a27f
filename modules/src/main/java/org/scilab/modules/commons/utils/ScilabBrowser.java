package org.scilab.modules.commons.utils;

import java.io.File;
import java.util.Collections;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefFocusHandler;
import org.scilab.modules.commons.ScilabConstants;

import me.friwi.jcefmaven.CefAppBuilder;

/** The process's one embedded Chromium application, and a client of its own for each browser panel. */
public final class ScilabBrowser {

    private static CefApp app;

    private ScilabBrowser() { }

    /** @return a new client of the application (built on first use), for one panel alone */
    public static synchronized CefClient get() {
        if (app == null) {
            CefAppBuilder builder = new CefAppBuilder();
            // The natives come from the jcef-natives artifact on the class path: no mirror, no download.
            builder.setMirrors(Collections.emptyList());
            File home = ScilabConstants.SCIHOME.canWrite() ? ScilabConstants.SCIHOME : ScilabConstants.TMPDIR;
            builder.setInstallDir(new File(home, "jcef-bundle"));
            builder.getCefSettings().windowless_rendering_enabled = false;
            // This run's own profile, so that two processes never share one.
            builder.getCefSettings().root_cache_path = new File(ScilabConstants.TMPDIR, "cef").getPath();
            // No GPU and no sandbox (a sandbox cannot start as root).
            builder.addJcefArgs("--no-sandbox", "--disable-gpu", "--disable-gpu-compositing", "--disable-dev-shm-usage");
            try {
                app = builder.build();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the embedded browser: " + e, e);
            }
        }
        return app.createClient();
    }

    /** Installs the panel's focus handler on its client. */
    public static void addFocusHandler(CefClient client, CefFocusHandler handler) {
        client.removeFocusHandler();
        client.addFocusHandler(handler);
    }

    /** Closes the browser; its onBeforeClose follows. */
    public static void close(CefBrowser browser) {
        browser.close(true);
    }

    /** Gives the panel's client back: it is disposed once its browsers are closed. */
    public static void release(CefClient client) {
        client.dispose();
    }

    /** @return true once the application is shutting down */
    public static boolean isShutdown() {
        return CefApp.getState().compareTo(CefApp.CefAppState.SHUTTING_DOWN) >= 0;
    }
}
