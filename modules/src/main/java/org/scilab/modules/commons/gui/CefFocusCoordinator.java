package org.scilab.modules.commons.gui;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.scilab.modules.commons.OS;

/** Tracks which browser panel holds the native (CEF) focus, across all windows. */
final class CefFocusCoordinator {

    /** True on Windows. */
    static final boolean WINDOWS = OS.get() == OS.WINDOWS;

    /** How long a native focus request stays pending when CEF never answers it. */
    private static final int REQUEST_TIMEOUT_MS = 500;

    private static final List<ScilabCefPanel> panels = new CopyOnWriteArrayList<>();
    private static volatile ScilabCefPanel focused;
    private static int request = 0;

    private CefFocusCoordinator() { }

    /** Starts tracking a panel. */
    static void register(ScilabCefPanel panel) {
        panels.add(panel);
    }

    /** Stops tracking a panel; harmless when it is not tracked. */
    static void unregister(ScilabCefPanel panel) {
        panels.remove(panel);
        if (focused == panel) {
            focused = null;
        }
    }

    /** The panel's browser got the native focus: its request is done and the previous holder is blurred. */
    static void gained(ScilabCefPanel panel) {
        ScilabCefPanel previous = focused;
        focused = panel;
        panel.focusRequestDone();
        if (previous != null && previous != panel) {
            previous.blurBrowser();
        }
    }

    /** The panel's browser lost the native focus. */
    static void lost(ScilabCefPanel panel) {
        if (focused == panel) {
            focused = null;
        }
        panel.focusRequestDone();
    }

    /** The panel's browser view is hidden: a pending request of it gets no answer. */
    static void hidden(ScilabCefPanel panel) {
        panel.focusRequestDone();
    }

    /** @return whether the panel's browser holds the native focus */
    static boolean hasFocus(ScilabCefPanel panel) {
        return panel != null && focused == panel;
    }

    /** @return the panel whose browser holds the native focus, or null */
    static ScilabCefPanel getFocused() {
        return focused;
    }

    /** A new focus request starts: once it has stayed unanswered for a while, every pending request ends. */
    static synchronized void newRequest() {
        int current = ++request;
        Timer timer = new Timer(REQUEST_TIMEOUT_MS, event -> {
            synchronized (CefFocusCoordinator.class) {
                if (current == request) {
                    panels.forEach(ScilabCefPanel::focusRequestDone);
                }
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    /** The page of the panel reports that it got (true) or lost (false) the keyboard focus. */
    static void pageFocusChanged(ScilabCefPanel panel, boolean pageFocused) {
        panel.setPageFocused(pageFocused);
    }

    /** @return a short description of a component (null allowed) for the log */
    static String describe(Component component) {
        if (component == null) {
            return "null";
        }
        int index = component instanceof ScilabCefPanel ? panels.indexOf(component) : -1;
        return index >= 0 ? "panel#" + index : component.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(component));
    }

    /** @return the current Swing focus owner, described */
    static String focusOwner() {
        return describe(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }

    /** @return the focus state of all panels, described */
    static String state() {
        ScilabCefPanel panel = focused;
        return "focused=" + describe(panel) + " pageFocused=" + (panel != null && panel.isPageFocused())
            + " panels=" + panels.size() + " swingOwner=" + focusOwner();
    }

    /** Logs the message at FINE, building it only when that level is on. */
    static void debug(Logger log, Supplier<String> message) {
        log.fine(message);
    }
}
