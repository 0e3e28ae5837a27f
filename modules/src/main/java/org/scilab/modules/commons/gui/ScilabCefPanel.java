package org.scilab.modules.commons.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefDevToolsClient;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefAuthCallback;
import org.cef.callback.CefCallback;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefContextMenuHandler;
import org.cef.handler.CefContextMenuHandlerAdapter;
import org.cef.handler.CefFocusHandler;
import org.cef.handler.CefFocusHandlerAdapter;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.cef.handler.CefLifeSpanHandler;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.misc.EventFlags;
import org.cef.network.CefRequest;
import org.scilab.modules.commons.OS;
import org.scilab.modules.commons.ScilabConstants;
import org.scilab.modules.commons.utils.ScilabBrowser;
import org.scilab.modules.commons.utils.ScilabLink;
import org.scilab.modules.commons.utils.WebBrowser;

/**
 * Embedded JCEF (Chromium) browser panel for Scilab windows.
 */
public final class ScilabCefPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(ScilabCefPanel.class.getName());

    /**
     * Name of the client property holding the cef-native-focus routing state.
     */
    public static final String CEF_NATIVE_FOCUS_PROPERTY = ScilabCefPanel.class.getName() + ".cefNativeFocus";

    private transient CefClient client;
    private transient CefBrowser browser;
    private boolean debug = false;

    /** DevTools browser. */
    private transient volatile CefBrowser devToolsBrowser = null;
    /** {@code true} while a DevTools opening is requested. */
    private volatile boolean devToolsRequested = false;
    /** {@code true} while a CEF focus request of this panel is pending. */
    private volatile boolean browserFocusRequested = false;
    /**
     * {@code true} while the page reports having the keyboard focus through the
     * {@code scilabFocusQuery} JS query (see PAGE_FOCUS_JS). The query is not
     * installed on Windows.
     */
    private volatile boolean pageFocused = false;

    //------------------------------------------------------------------------
    // In-page focus detection: a script reporting the page focus and blur to
    // Java through the {@code scilabFocusQuery} message-router query added in
    // the constructor. Run at each main-frame load end; the flag prevents
    // installing the listeners twice.
    //------------------------------------------------------------------------
    private static final String PAGE_FOCUS_JS =
        "(function() {" +
        "  if (window.__scilabFocusWatch) return;" +
        "  window.__scilabFocusWatch = true;" +
        "  function send(r) { if (window.scilabFocusQuery) window.scilabFocusQuery({request: r, onSuccess: function() {}, onFailure: function() {}}); }" +
        "  window.addEventListener('focus', function(e) { if (e.target === window) send('focus'); });" +
        "  window.addEventListener('blur', function(e) { if (e.target === window) setTimeout(function() { if (!document.hasFocus()) send('blur'); }, 0); });" +
        "  if (document.hasFocus()) send('focus');" +
        "})();";

    /**
     * Number of dock operations in progress. While positive, removeNotify()
     * detaches the native view instead of disposing the browser.
     */
    private static volatile int docksInProgress = 0;
    /**
     * Browsers asked to close whose onBeforeClose has not been received yet.
     */
    private static final Set<CefBrowser> closingBrowsers = new HashSet<>();
    /**
     * Upper bound on how long dispose() blocks for onBeforeClose.
     */
    private static final long CLOSING_BROWSERS_TIMEOUT_MS = 500;

    /**
     * Bounded wait for the native view detach.
     */
    private static final long DETACH_TIMEOUT_MS = 500;

    /**
     * Number of onAfterParentChanged notifications received for this panel's
     * browser, guarded by parentChangeLock.
     */
    private int parentChanges = 0;

    /**
     * Guards parentChanges, and is used for the wait and notify of the detach handshake.
     */
    private final transient Object parentChangeLock = new Object();

    /**
     * Zero-size focusable component that can own the AWT focus out of the browser.
     */
    private final Canvas nativeFocusSink = new Canvas();

    //------------------------------------------------------------------------
    // Resize masking.
    //
    // While the panel is resized, the live browser view is swapped for a cover
    // panel showing the last page capture, and restored once a short delay has
    // elapsed since the last resize step.
    //------------------------------------------------------------------------

    /** The browser vs. resize-cover views are swapped through this card layout. */
    private static final String CARD_BROWSER = "browser";
    /**
     * Cover card name, used with CARD_BROWSER in the card panel.
     */
    private static final String CARD_COVER = "cover";
    /**
     * Quiet delay after the last resize/move step before the live browser is
     * restored.
     */
    private static final int RESIZE_SETTLE_MS = OS.get() == OS.MAC ? 1500 : 150;
    /**
     * Minimum time since the last resize step before a mouse move or enter,
     * with no button held, ends the resize.
     */
    private static final int MOVE_END_QUIET_MS = 80;
    /**
     * Delay after a mouse release during which a geometry change does not
     * start masking.
     */
    private static final int POST_RELEASE_NO_MASK_MS = 400;

    /**
     * Interval of the periodic cover-content refresh checks ({@link #maybeRefreshSnapshot}),
     * also the time a page change must be idle before it is captured.
     */
    private static final int SNAPSHOT_REFRESH_MS = 250;

    /** Page-content change signal; see {@link #scheduleSnapshotRefresh}. */
    private volatile long contentChangedMs = 0;
    /** The {@link #contentChangedMs} value already captured by the timer. */
    private long capturedChangeMs = 0;

    private CardLayout cardLayout;
    private JPanel cardPanel;
    private final ResizeCover resizeCover = new ResizeCover();
    private transient AWTEventListener resizeMouseListener;
    private Timer resizeSettleTimer;
    private Timer snapshotRefreshTimer;
    private long lastResizeStepMs = 0;
    /**
     * Time of the last mouse button release; see {@link #onResizeTick}.
     * Same clock as lastResizeStepMs.
     */
    private volatile long lastMouseReleaseMs = 0;
    /** Last successful DevTools capture, shown while the browser view is hidden. */
    private transient volatile BufferedImage cachedSnapshot;
    /** Whether a mouse button is currently held, updated by the AWT mouse listener. */
    private volatile boolean mouseDown = false;
    /**
     * {@code true} between the resize start (cover shown) and its end (cover
     * swapped back for the browser view).
     */
    private boolean resizing = false;

    /**
     * Keyboard handler for the debug key bindings.
     */
    final transient CefKeyboardHandler keyboardHandler = new CefKeyboardHandlerAdapter() {
        @Override
        public boolean onKeyEvent(CefBrowser browser, CefKeyEvent event) {
            // The client is shared, so every handler here first filters out events of other
            // panels' browsers.
            if (browser != ScilabCefPanel.this.browser) {
                return false;
            }

            if (!debug) {
                return false;
            }

            // CEF event flags: 2 = shift, 4 = control, 0x80 = command.
            boolean isMac = OS.get() == OS.MAC;
            // Control is counted only off macOS and Command only on macOS, so each binding has a
            // single modifier per platform.
            boolean isCtrlDown = !isMac && (event.modifiers & EventFlags.EVENTFLAG_CONTROL_DOWN) != 0;
            boolean isCmdDown = isMac && (event.modifiers & EventFlags.EVENTFLAG_COMMAND_DOWN) != 0;
            boolean isShiftDown = (event.modifiers & EventFlags.EVENTFLAG_SHIFT_DOWN) != 0;

            // Ctrl+Shift+I on Linux / Windows and Cmd+Shift+I on Mac
            // to toggle DevTools.
            if (event.type == CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN
                    && (isCtrlDown || isCmdDown)
                    && isShiftDown
                    && event.windows_key_code == KeyEvent.VK_I) {

                toggleDevTools();
                return true;
            }

            // Ctrl+Shift+R on Linux / Windows and Cmd+Shift+R on Mac
            // to reload the current HTML file
            if (event.type == CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN
                    && (isCtrlDown || isCmdDown)
                    && isShiftDown
                    && event.windows_key_code == KeyEvent.VK_R) {
                browser.reload();
                return true;
            }

            return false;
        }
    };

    final transient CefContextMenuHandler contextMenuHandler = new CefContextMenuHandlerAdapter() {
        @Override
        public void onBeforeContextMenu(CefBrowser browser, CefFrame frame, CefContextMenuParams params, CefMenuModel model) {
            if (browser != ScilabCefPanel.this.browser) {
                return;
            }

            // Only the default navigation menu is emptied, that is, five entries starting with
            // Back and Forward. An empty model shows no menu. Other menus are left as built.
            if (model.getCount() == 5
                    && model.getLabel(model.getCommandIdAt(0)).equals("&Back")
                    && model.getLabel(model.getCommandIdAt(1)).equals("&Forward")) {
                model.clear();
            }
        }
    };

    /**
     * Tracks the CEF focus of the browser and hands the focus back to Swing
     * when CEF releases it through Tab traversal.
     */
    final transient CefFocusHandler focusHandler = new CefFocusHandlerAdapter() {

        @Override
        public boolean onSetFocus(final CefBrowser browser, FocusSource source) {
            if (browser != ScilabCefPanel.this.browser) {
                return false;
            }
            // Focus requested by a navigation is cancelled so the browser does
            // not steal the Swing focus.
            log.fine(() -> "onSetFocus " + CefFocusCoordinator.describe(ScilabCefPanel.this) + " source=" + source
                    + " blocked=" + (source == CefFocusHandler.FocusSource.FOCUS_SOURCE_NAVIGATION)
                    + ": " + CefFocusCoordinator.state());
            // Returning true cancels the focus. Only navigation-driven focus is refused, while
            // user and system sources proceed.
            return source == FocusSource.FOCUS_SOURCE_NAVIGATION;
        }

        @Override
        public void onGotFocus(CefBrowser browser) {
            if (browser != ScilabCefPanel.this.browser) {
                return;
            }
            log.fine(() -> "onGotFocus " + CefFocusCoordinator.describe(ScilabCefPanel.this));
            CefFocusCoordinator.gained(ScilabCefPanel.this);
        }

        @Override
        public void onTakeFocus(final CefBrowser browser, final boolean next) {
            if (browser != ScilabCefPanel.this.browser) {
                return;
            }
            log.fine(() -> "onTakeFocus " + CefFocusCoordinator.describe(ScilabCefPanel.this) + " next=" + next);
            CefFocusCoordinator.lost(ScilabCefPanel.this);
            // Traversal runs on the EDT, starting from this panel, in the direction CEF leaves in.
            SwingUtilities.invokeLater(() -> {
                KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                if (next) {
                    focusManager.focusNextComponent(ScilabCefPanel.this);
                } else {
                    focusManager.focusPreviousComponent(ScilabCefPanel.this);
                }
            });
        }
    };

    /**
     * Whether a main-frame load has ended. Gates the resize masking and the
     * snapshot captures.
     */
    private volatile boolean browserLoaded = false;

    //------------------------------------------------------------------------
    // Load handler enabling the resize masking and the page focus detection.
    //------------------------------------------------------------------------
    final transient CefLoadHandler loadHandler = new CefLoadHandlerAdapter() {
        @Override
        public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
            if (browser != ScilabCefPanel.this.browser) {
                return;
            }

            // Subframe loads, and callbacks with no frame, are ignored. Only a main-frame load
            // enables masking and the focus script.
            if (frame != null && frame.isMain()) {
                log.fine(() -> "onLoadEnd " + CefFocusCoordinator.describe(ScilabCefPanel.this) + ": resize masking enabled");
                browserLoaded = true;
                // Capture the freshly loaded page; later changes are picked up by the periodic poll.
                scheduleSnapshotRefresh();
                // Page-focus detection, see PAGE_FOCUS_JS. Skipped on Windows.
                if (!CefFocusCoordinator.WINDOWS) {
                    // Re-run at each main load because a new document loses the listeners. The
                    // window flag makes repeat runs on the same document do nothing.
                    browser.executeJavaScript(PAGE_FOCUS_JS, browser.getURL(), 0);
                }
            }
        }
    };

    final transient CefRequestHandler requestHandler = new CefRequestHandlerAdapter() {
        @Override
        public boolean onBeforeBrowse(CefBrowser browser, CefFrame frame, CefRequest request, boolean userGesture,
                                      boolean isRedirect) {
            String url = request.getURL();
            // Scilab links are always kept out of the panel. They are opened only on a user
            // gesture that is not a redirect, so a script or redirect alone opens nothing.
            if (ScilabLink.isScilabLink(url)) {
                if (userGesture && !isRedirect) {
                    ScilabLink.open(url);
                }
                return true;
            }
            // Web pages are handed to the external browser and never load in the panel. Returning
            // true cancels the in-panel navigation.
            if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                WebBrowser.openUrl(url);
                return true;
            }
            return false;
        }

        @Override
        public CefResourceRequestHandler getResourceRequestHandler(CefBrowser browser, CefFrame frame,
                CefRequest request, boolean isNavigation, boolean isDownload, String requestInitiator,
                BoolRef disableDefaultHandling) {
            // A new handler for each request, so every resource goes through the SCI path rewrite.
            return new ScilabResourceHandler();
        }
    };

    //------------------------------------------------------------------------
    // Lifespan handler tracking the DevTools browser, the parent changes and
    // the closed browsers.
    //------------------------------------------------------------------------
    final transient CefLifeSpanHandler lifeSpanHandler = new CefLifeSpanHandlerAdapter() {
        @Override
        public void onAfterCreated(CefBrowser browser) {
            if (browser != ScilabCefPanel.this.browser) {
                // The client is shared, so the first other browser created while a DevTools
                // opening is pending is adopted as this panel's DevTools browser.
                if (ScilabCefPanel.this.devToolsRequested && ScilabCefPanel.this.devToolsBrowser == null) {
                    ScilabCefPanel.this.devToolsRequested = false;
                    ScilabCefPanel.this.devToolsBrowser = browser;
                }
            }
        }

        @Override
        public void onAfterParentChanged(CefBrowser browser) {
            if (browser == ScilabCefPanel.this.browser) {
                synchronized (parentChangeLock) {
                    parentChanges++;
                    parentChangeLock.notifyAll();
                }
            }
        }

        @Override
        public void onBeforeClose(CefBrowser cefBrowser) {
            // Not filtered by browser, because closingBrowsers is shared by all panels and any
            // panel's dispose may be waiting on it.
            if (cefBrowser == devToolsBrowser) {
                devToolsBrowser = null;
                devToolsRequested = false;
            }
            synchronized (closingBrowsers) {
                if (closingBrowsers.remove(cefBrowser)) {
                    closingBrowsers.notifyAll();
                }
            }
        }
    };

    //------------------------------------------------------------------------
    // Multiple handler are possible.
    //------------------------------------------------------------------------
    ArrayList<CefKeyboardHandler> keyboardHandlers = null;
    ArrayList<CefContextMenuHandler> contextMenuHandlers = null;
    ArrayList<CefRequestHandler> requestHandlers = null;
    ArrayList<CefLoadHandler> loadHandlers = null;
    ArrayList<CefLifeSpanHandler> lifeSpanHandlers = null;

    /**
     * ScilabCefPanel constructor.
     *
     * @param startUrl the initial URL to load.
     */
    public ScilabCefPanel(String startUrl) {
        super(new BorderLayout(0, 0));

        client = ScilabBrowser.get();
        // A windowed (not off-screen rendered), non-transparent browser on the shared client.
        browser = client.createBrowser(startUrl, false, false);

        // Register with the cross-window focus coordinator.
        CefFocusCoordinator.register(this);
        // Windows gets no page-focus router, so pageFocused stays false there.
        if (!CefFocusCoordinator.WINDOWS) {
            // Receiver of the in-page focus reports; see PAGE_FOCUS_JS.
            client.addMessageRouter(CefMessageRouter.create(
                    new CefMessageRouter.CefMessageRouterConfig("scilabFocusQuery", "scilabFocusQueryCancel"),
                    new org.cef.handler.CefMessageRouterHandlerAdapter() {
                        @Override
                        public boolean onQuery(CefBrowser cefBrowser, CefFrame frame, long queryId,
                                               String request, boolean persistent, CefQueryCallback callback) {
                            // Queries from other browsers on the shared client, or with any other
                            // request text, return false so that other routers can answer them.
                            if (cefBrowser != browser || (!"focus".equals(request) && !"blur".equals(request))) {
                                return false;
                            }
                            CefFocusCoordinator.pageFocusChanged(ScilabCefPanel.this, "focus".equals(request));
                            // Completes the query. The page-side callbacks ignore the result.
                            callback.success("");
                            return true;
                        }
                    }));
        }

        // Default handlers on the shared client.
        client.addKeyboardHandler(keyboardHandler);
        client.addContextMenuHandler(contextMenuHandler);
        ScilabBrowser.addFocusHandler(client, focusHandler);
        client.addRequestHandler(requestHandler);
        client.addLoadHandler(loadHandler);
        client.addLifeSpanHandler(lifeSpanHandler);

        setBackground(Color.WHITE);

        // Only one of the browser view and the resize cover is visible at a time.
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        // CardLayout first shows the card added first, so the live browser view is visible at
        // start.
        cardPanel.add(browser.getUIComponent(), CARD_BROWSER);
        cardPanel.add(resizeCover, CARD_COVER);
        add(cardPanel, BorderLayout.CENTER);

        // A held button keeps restarting the timer, so the cover stays up for the whole of a drag,
        // however long it lasts.
        resizeSettleTimer = new Timer(RESIZE_SETTLE_MS, event -> {
            // Do not end the resize while a mouse button is held.
            if (mouseDown) {
                resizeSettleTimer.restart();
            } else {
                endResize();
            }
        });
        resizeSettleTimer.setRepeats(false);

        // Periodically re-capture the page once it changed, so the cover frame
        // stays roughly current (see maybeRefreshSnapshot).
        snapshotRefreshTimer = new Timer(SNAPSHOT_REFRESH_MS, event -> maybeRefreshSnapshot());
        snapshotRefreshTimer.setRepeats(true);
        // Polls for the panel's whole life. dispose() stops it.
        snapshotRefreshTimer.start();

        // Registered on the Toolkit, so this sees mouse events of the whole application, not just
        // this panel. mouseDown therefore tracks a button held anywhere.
        resizeMouseListener = event -> {
            MouseEvent mouse = (MouseEvent) event;
            switch (mouse.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    mouseDown = true;
                    // Capture the page while the geometry is still stable.
                    refreshSnapshot();
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    mouseDown = false;
                    // Arms the hold-off of onResizeTick before ending the resize.
                    lastMouseReleaseMs = System.currentTimeMillis();
                    // Any release ends a running resize immediately, without waiting for the
                    // settle timer.
                    endResize();
                    break;
                case MouseEvent.MOUSE_MOVED:
                case MouseEvent.MOUSE_ENTERED:
                    // The end of a drag is not always delivered: end the resize
                    // once the mouse moves with no button held and no resize
                    // step happened for a while. Re-checked later on the EDT.
                    if (resizing && !mouseDown
                            && System.currentTimeMillis() - lastResizeStepMs > MOVE_END_QUIET_MS) {
                        // Re-checked when the queued task runs, because a press or a new resize
                        // step may have happened in between.
                        SwingUtilities.invokeLater(() -> {
                            if (resizing && !mouseDown
                                    && System.currentTimeMillis() - lastResizeStepMs > MOVE_END_QUIET_MS) {
                                endResize();
                            }
                        });
                    }
                    break;
                case MouseEvent.MOUSE_DRAGGED:
                    // A divider drag of an enclosing split pane starts the masking.
                    if (!resizing && isDividerDrag(mouse)) {
                        lastResizeStepMs = System.currentTimeMillis();
                        // If there is no snapshot yet, no masking starts. The next drag step tries
                        // again.
                        if (showCover()) {
                            resizing = true;
                            // The browser view is about to be hidden without any focus event.
                            CefFocusCoordinator.hidden(this);
                            resizeSettleTimer.restart();
                        }
                    }
                    break;
                default:
                    break;
            }
        };
        // Mouse and motion masks cover press, release, move, enter and drag, which are the cases
        // handled above.
        Toolkit.getDefaultToolkit().addAWTEventListener(resizeMouseListener,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        // The component listener catches the resizes and moves of this panel,
        // the hierarchy listener the resizes of its ancestors.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                onResizeTick();
            }

            @Override
            public void componentMoved(ComponentEvent event) {
                onResizeTick();
            }
        });
        addHierarchyBoundsListener(new HierarchyBoundsListener() {
            @Override
            public void ancestorMoved(HierarchyEvent event) {
            }

            @Override
            public void ancestorResized(HierarchyEvent event) {
                onResizeTick();
            }
        });

        // Zero-size focusable component docked South, used as an AWT focus
        // owner out of the browser.
        nativeFocusSink.setFocusable(true);
        // Zero in every size, so it takes no room in the South slot yet remains a focusable
        // component.
        nativeFocusSink.setPreferredSize(new Dimension(0, 0));
        nativeFocusSink.setMinimumSize(new Dimension(0, 0));
        nativeFocusSink.setMaximumSize(new Dimension(0, 0));
        add(nativeFocusSink, BorderLayout.SOUTH);

        // A permanent focus gain of this panel is forwarded to the browser.
        setFocusable(true);
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                log.fine(() -> "panel focusGained " + CefFocusCoordinator.describe(ScilabCefPanel.this) + " temporary="
                        + event.isTemporary() + " cause=" + event.getCause()
                        + " opposite=" + CefFocusCoordinator.describe(event.getOppositeComponent()));
                // Temporary gains, as on a window switch, are ignored. Only a permanent gain
                // pushes focus into the browser.
                if (!event.isTemporary()) {
                    requestBrowserFocus();
                }
            }
        });

        // Logs the visibility changes of the browser component for diagnosis.
        browser.getUIComponent().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent event) {
                log.fine(() -> "browser component hidden " + CefFocusCoordinator.describe(ScilabCefPanel.this) + ": " + CefFocusCoordinator.state());
            }

            @Override
            public void componentShown(ComponentEvent event) {
                log.fine(() -> "browser component shown " + CefFocusCoordinator.describe(ScilabCefPanel.this) + ": " + CefFocusCoordinator.state());
            }
        });

        // Logs the Swing focus changes of the browser component for diagnosis.
        browser.getUIComponent().addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                log.fine(() -> "browser component focusGained " + CefFocusCoordinator.describe(ScilabCefPanel.this)
                        + " temporary=" + event.isTemporary() + " cause=" + event.getCause()
                        + " opposite=" + CefFocusCoordinator.describe(event.getOppositeComponent()));
            }

            @Override
            public void focusLost(FocusEvent event) {
                log.fine(() -> "browser component focusLost " + CefFocusCoordinator.describe(ScilabCefPanel.this)
                        + " temporary=" + event.isTemporary() + " cause=" + event.getCause()
                        + " opposite=" + CefFocusCoordinator.describe(event.getOppositeComponent()));
            }
        });
    }

    //------------------------------------------------------------------------
    // Page focus reporting (called by the in-page message-router query).
    //------------------------------------------------------------------------

    /** Records the page's reported keyboard-focus state. */
    void setPageFocused(boolean focused) {
        pageFocused = focused;
    }

    boolean isPageFocused() {
        return pageFocused;
    }

    /**
     * Acknowledges a focus request issued by this panel, so a new CEF focus
     * request can be sent.
     */
    void focusRequestDone() {
        browserFocusRequested = false;
    }

    /** Drops the CEF focus from the browser. */
    void blurBrowser() {
        CefBrowser browser = this.browser;
        if (browser != null) {
            browser.setFocus(false);
        }
    }

    Canvas getNativeFocusSink() {
        return nativeFocusSink;
    }

    /**
     * Gets the current CefClient object.
     *
     * @return the current CefClient.
     */
    public CefClient getClient() {
        return client;
    }

    /**
     * Gets the current CefBrowser object.
     *
     * @return the current CefBrowser.
     */
    public CefBrowser getBrowser() {
        return browser;
    }

    /**
     * Loads an URL.
     *
     * @param url the URL to load.
     */
    public void loadURL(String url) {
        browser.loadURL(url);
    }

    /**
     * Executes JavaScript on the current page.
     *
     * @param script    the JavaScript code to execute.
     * @param scriptUrl the URL to associate with the script (for debugging).
     */
    public void executeJS(String script, String scriptUrl) {
        if (browser != null) {
            browser.executeJavaScript(script, scriptUrl, 0);
            // A script may have changed the page; schedule a new capture.
            scheduleSnapshotRefresh();
        }
    }

    /**
     * Repaints the browser component.
     */
    private void repaintBrowser() {
        if (browser == null) {
            return;
        }
        Component browserUi = browser.getUIComponent();
        if (browserUi == null) {
            return;
        }
        browserUi.repaint();
    }

    /**
     * Moves the Swing focus to the browser component, retrying a few times
     * while the previous focus owner keeps it. Skipped, except on Windows,
     * when the browser or the page already has the focus.
     */
    public void reclaimSwingFocus() {
        CefBrowser b = browser;
        if (b == null) {
            return;
        }
        // Except on Windows, focus is not pulled back while CEF or the page already reports having
        // it.
        if (!CefFocusCoordinator.WINDOWS && (CefFocusCoordinator.hasFocus(this) || pageFocused)) {
            log.fine(() -> "reclaimSwingFocus " + CefFocusCoordinator.describe(ScilabCefPanel.this) + ": skipped, page focused");
            return;
        }
        Component view = b.getUIComponent();
        final KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        final Component from = manager.getFocusOwner();
        CefFocusCoordinator.debug(log, () -> "reclaimSwingFocus " + CefFocusCoordinator.describe(ScilabCefPanel.this)
                + " from=" + CefFocusCoordinator.describe(from) + ": " + CefFocusCoordinator.state());
        // Nothing to take the focus from when no component owns it, or when the view already does.
        if (from == view || from == null) {
            return;
        }
        view.requestFocusInWindow();
        final Timer retry = new Timer(50, null);
        retry.addActionListener(new ActionListener() {
            private int attempts = 0;

            @Override
            public void actionPerformed(ActionEvent e) {
                Component owner = manager.getFocusOwner();
                // The request is repeated every 50 ms while the previous owner keeps the focus, up
                // to 10 times (about 500 ms). It stops early once the owner changes or the browser
                // is disposed.
                if (owner == from && browser != null && ++attempts <= 10) {
                    view.requestFocusInWindow();
                } else {
                    log.fine(() -> "reclaimSwingFocus retry stopped after " + attempts
                            + " attempts, owner=" + CefFocusCoordinator.describe(owner));
                    retry.stop();
                }
            }
        });
        retry.start();
    }

    /**
     * Gives the Swing focus to the browser component and then the CEF focus to
     * the browser, unless a CEF focus request is still pending.
     */
    public void requestBrowserFocus() {
        CefFocusCoordinator.debug(log, () -> "requestBrowserFocus " + CefFocusCoordinator.describe(ScilabCefPanel.this)
                + " hasFocus=" + CefFocusCoordinator.hasFocus(this) + " browserFocusRequested=" + browserFocusRequested
                + " resizing=" + resizing + ": " + CefFocusCoordinator.state());

        if (CefFocusCoordinator.hasFocus(this)) {
            return;
        }
        // A new focus request starts.
        CefFocusCoordinator.newRequest();

        CefBrowser browser = this.browser;
        if (browser == null) {
            return;
        }

        // The Swing request is made even when a CEF request is already pending. Only the native
        // request is deduplicated.
        boolean accepted = browser.getUIComponent().requestFocusInWindow();

        log.fine(() -> "requestBrowserFocus " + CefFocusCoordinator.describe(ScilabCefPanel.this) + ": Swing request accepted=" + accepted + ", CEF setFocus(true) " + (browserFocusRequested ? "already pending" : "sent"));

        // Avoid a second native CEF focus request while the first one is still pending,
        // which can cause focus ping-pong with Swing.
        if (!browserFocusRequested) {
            // Stays set until focusRequestDone(), which lets a new native request through.
            browserFocusRequested = true;
            browser.setFocus(true);
        }
    }

    /**
     * Removes the native CEF focus without asking Swing to move its keyboard focus elsewhere.
     */
    public void releaseBrowserFocus() {
        CefFocusCoordinator.debug(log, () -> "releaseBrowserFocus " + CefFocusCoordinator.describe(ScilabCefPanel.this));

        // The coordinator is told first, then a new request is started so that pending ones are
        // superseded, and the CEF focus is dropped last.
        CefFocusCoordinator.lost(this);
        CefFocusCoordinator.newRequest();
        blurBrowser();
    }

    /**
     * Returns the CEF panel having the focus.
     *
     * @return the focused panel, as known by the focus coordinator.
     */
    public static ScilabCefPanel getFocusedPanel() {
        return CefFocusCoordinator.getFocused();
    }

    /**
     * Edit commands forwarded to the focused frame of the browser.
     */
    public enum EditCommand {
        UNDO,
        REDO,
        CUT,
        COPY,
        PASTE,
        SELECT_ALL
    }

    /**
     * Runs an edit command on the focused frame, or on the main frame if none is focused.
     *
     * @param command the command to run.
     */
    public void runEditCommand(EditCommand command) {
        CefBrowser browser = this.browser;
        if (browser == null) {
            return;
        }

        // Edits go to the focused frame, such as an iframe with a selection, and fall back to the
        // main frame.
        CefFrame frame = browser.getFocusedFrame();
        if (frame == null) {
            frame = browser.getMainFrame();
        }
        if (frame == null) {
            return;
        }

        switch (command) {
            case UNDO:
                frame.undo();
                break;
            case REDO:
                frame.redo();
                break;
            case CUT:
                frame.cut();
                break;
            case COPY:
                frame.copy();
                break;
            case PASTE:
                frame.paste();
                break;
            case SELECT_ALL:
                frame.selectAll();
                break;
            default:
                break;
        }
    }

    /**
     * Change the debug flag.
     *
     * @param debug the new debug flag.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Returns the debug flag.
     *
     * @return the debug flag.
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Adds a message router with the "Scilab" JS query function and the
     * "ScilabAbort" cancel function.
     *
     * @param handler the handler to use.
     * @return the new message router.
     */
    public CefMessageRouter addMessageRouter(CefMessageRouterHandlerAdapter handler) {
        CefMessageRouter.CefMessageRouterConfig embedConfig = new CefMessageRouter.CefMessageRouterConfig("Scilab", "ScilabAbort");
        CefMessageRouter router = CefMessageRouter.create(embedConfig, handler);
        client.addMessageRouter(router);
        return router;
    }

    /**
     * Adds a keyboard handler manager.
     *
     * @param handler the handler to add.
     */
    public void addKeyboardHandler(CefKeyboardHandler handler) {
        // The first call replaces the client's single keyboard handler with a dispatcher over this
        // list, with this panel's own handler first. Handlers are asked in insertion order, and
        // the first one returning true consumes the event.
        if (keyboardHandlers == null) {
            keyboardHandlers = new ArrayList<CefKeyboardHandler>();
            keyboardHandlers.add(keyboardHandler);
            client.removeKeyboardHandler();
            client.addKeyboardHandler(new CefKeyboardHandler() {
                @Override
                public boolean onPreKeyEvent(CefBrowser cefBrowser, CefKeyEvent cefKeyEvent, BoolRef isKeyboardShortcut) {
                    for (CefKeyboardHandler keyHandler : keyboardHandlers) {
                        if (keyHandler.onPreKeyEvent(cefBrowser, cefKeyEvent, isKeyboardShortcut)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean onKeyEvent(CefBrowser cefBrowser, CefKeyEvent cefKeyEvent) {
                    for (CefKeyboardHandler keyHandler : keyboardHandlers) {
                        if (keyHandler.onKeyEvent(cefBrowser, cefKeyEvent)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        keyboardHandlers.add(handler);
    }

    /**
     * Adds a context menu handler manager.
     *
     * @param handler the handler to add.
     */
    public void addContextMenuHandler(CefContextMenuHandler handler) {
        if (contextMenuHandlers == null) {
            contextMenuHandlers = new ArrayList<CefContextMenuHandler>();
            contextMenuHandlers.add(contextMenuHandler);
            client.removeContextMenuHandler();
            client.addContextMenuHandler(new CefContextMenuHandler() {
                @Override
                public void onBeforeContextMenu(CefBrowser cefBrowser, CefFrame frame,
                        CefContextMenuParams cefContextMenuParams, CefMenuModel cefMenuModel) {
                    // Every handler sees the menu model in order, so each one's edits build on the
                    // previous handler's.
                    for (CefContextMenuHandler cmHandler : contextMenuHandlers) {
                        cmHandler.onBeforeContextMenu(cefBrowser, frame, cefContextMenuParams, cefMenuModel);

                    }
                }

                @Override
                public boolean onContextMenuCommand(CefBrowser cefBrowser, CefFrame frame,
                        CefContextMenuParams cefContextMenuParams, int commandId, int eventFlags) {
                    for (CefContextMenuHandler cmHandler : contextMenuHandlers) {
                        if (cmHandler.onContextMenuCommand(cefBrowser, frame, cefContextMenuParams, commandId, eventFlags)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onContextMenuDismissed(CefBrowser cefBrowser, CefFrame frame) {
                    for (CefContextMenuHandler cmHandler : contextMenuHandlers) {
                        cmHandler.onContextMenuDismissed(cefBrowser, frame);
                    }
                }
            });
        }
        contextMenuHandlers.add(handler);
    }


    /**
     * Adds a focus handler.
     *
     * @param handler the handler to add.
     */
    public void addFocusHandler(CefFocusHandler handler) {
        ScilabBrowser.addFocusHandler(client, handler);
    }

    /**
     * Adds a request handler manager.
     *
     * @param handler the handler to add.
     */
    public void addRequestHandler(CefRequestHandler handler) {
        if (requestHandlers == null) {
            requestHandlers = new ArrayList<CefRequestHandler>();
            requestHandlers.add(requestHandler);
            client.removeRequestHandler();
            client.addRequestHandler(new CefRequestHandler() {
                @Override
                public boolean onBeforeBrowse(CefBrowser cefBrowser, CefFrame frame, CefRequest request, boolean userGesture, boolean isRedirect) {
                    for (CefRequestHandler handler : requestHandlers) {
                        if (handler.onBeforeBrowse(cefBrowser, frame, request, userGesture, isRedirect)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean onOpenURLFromTab(CefBrowser cefBrowser, CefFrame frame, String targetUrl, boolean userGesture) {
                    for (CefRequestHandler handler : requestHandlers) {
                        if (handler.onOpenURLFromTab(cefBrowser, frame, targetUrl, userGesture)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public CefResourceRequestHandler getResourceRequestHandler(CefBrowser cefBrowser, CefFrame frame, CefRequest request, boolean isNavigation, boolean isDownload, String requestInitiator, BoolRef disableDefaultHandling) {
                    // The first non-null handler wins. requestHandler, first in the list, always
                    // returns one, so later handlers are not asked here.
                    for (CefRequestHandler handler : requestHandlers) {
                        CefResourceRequestHandler newHandler = handler.getResourceRequestHandler(cefBrowser, frame, request, isNavigation, isDownload, requestInitiator, disableDefaultHandling);
                        if (newHandler != null) {
                            return newHandler;
                        }
                    }
                    return null;
                }

                @Override
                public boolean getAuthCredentials(CefBrowser cefBrowser, String originUrl, boolean isProxy, String host, int port, String realm, String scheme, CefAuthCallback cefAuthCallback) {
                    for (CefRequestHandler handler : requestHandlers) {
                        if (handler.getAuthCredentials(cefBrowser, originUrl, isProxy, host, port, realm, scheme, cefAuthCallback)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean onCertificateError(CefBrowser cefBrowser, CefLoadHandler.ErrorCode errorCode, String requestUrl, CefCallback cefCallback) {
                    for (CefRequestHandler handler : requestHandlers) {
                        if (handler.onCertificateError(cefBrowser, errorCode, requestUrl, cefCallback)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onRenderProcessTerminated(CefBrowser cefBrowser, TerminationStatus terminationStatus, int errorCode, String errorString) {
                    for (CefRequestHandler handler : requestHandlers) {
                        handler.onRenderProcessTerminated(cefBrowser, terminationStatus, errorCode, errorString);
                    }
                }
            });
        }
        requestHandlers.add(handler);
    }

    /**
     * Adds a load handler manager.
     *
     * @param handler the handler to add.
     */
    public void addLoadHandler(CefLoadHandler handler) {
        if (loadHandlers == null) {
            loadHandlers = new ArrayList<CefLoadHandler>();
            loadHandlers.add(loadHandler);
            client.removeLoadHandler();
            client.addLoadHandler(new CefLoadHandler() {
                @Override
                public void onLoadingStateChange(CefBrowser cefBrowser, boolean isLoading, boolean canGoBack, boolean canGoForward) {
                    for (CefLoadHandler handler : loadHandlers) {
                        handler.onLoadingStateChange(cefBrowser, isLoading, canGoBack, canGoForward);
                    }
                }

                @Override
                public void onLoadStart(CefBrowser cefBrowser, CefFrame frame, CefRequest.TransitionType transitionType) {
                    for (CefLoadHandler handler : loadHandlers) {
                        handler.onLoadStart(cefBrowser, frame, transitionType);
                    }
                }

                @Override
                public void onLoadEnd(CefBrowser cefBrowser, CefFrame frame, int httpStatusCode) {
                    for (CefLoadHandler handler : loadHandlers) {
                        handler.onLoadEnd(cefBrowser, frame, httpStatusCode);
                    }
                }

                @Override
                public void onLoadError(CefBrowser cefBrowser, CefFrame frame, ErrorCode errorCode, String errorText, String failedUrl) {
                    for (CefLoadHandler handler : loadHandlers) {
                        handler.onLoadError(cefBrowser, frame, errorCode, errorText, failedUrl);
                    }
                }
            });
        }
        loadHandlers.add(handler);
    }

    /**
     * Adds a life span handler manager.
     *
     * @param handler the handler to add.
     */
    public void addLifeSpanHandler(CefLifeSpanHandler handler) {
        if (lifeSpanHandlers == null) {
            lifeSpanHandlers = new ArrayList<CefLifeSpanHandler>();
            lifeSpanHandlers.add(lifeSpanHandler);
            client.removeLifeSpanHandler();
            client.addLifeSpanHandler(new CefLifeSpanHandler() {
                @Override
                public boolean onBeforePopup(CefBrowser cefBrowser, CefFrame frame, String targetUrl, String targetFrameName) {
                    for (CefLifeSpanHandler handler : lifeSpanHandlers) {
                        if (handler.onBeforePopup(cefBrowser, frame, targetUrl, targetFrameName)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onAfterCreated(CefBrowser cefBrowser) {
                    for (CefLifeSpanHandler handler : lifeSpanHandlers) {
                        handler.onAfterCreated(cefBrowser);
                    }
                }

                @Override
                public void onAfterParentChanged(CefBrowser cefBrowser) {
                    for (CefLifeSpanHandler handler : lifeSpanHandlers) {
                        handler.onAfterParentChanged(cefBrowser);
                    }
                }

                @Override
                public boolean doClose(CefBrowser cefBrowser) {
                    for (CefLifeSpanHandler handler : lifeSpanHandlers) {
                        if (handler.doClose(cefBrowser)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onBeforeClose(CefBrowser cefBrowser) {
                    for (CefLifeSpanHandler handler : lifeSpanHandlers) {
                        handler.onBeforeClose(cefBrowser);
                    }
                }
            });
        }
        lifeSpanHandlers.add(handler);
    }

    //------------------------------------------------------------------------
    // The SCI's files resource handler to redirect the SCI's path to
    // file:// system.
    //------------------------------------------------------------------------
    public static final class ScilabResourceHandler extends CefResourceRequestHandlerAdapter {
        public boolean onBeforeResourceLoad(CefBrowser browser, CefFrame frame, CefRequest request) {
            String previousUrl = request.getURL();
            if (previousUrl != null && previousUrl.startsWith("file:///SCI/")) {
                String suffix = previousUrl.substring("file:///SCI/".length());
                File target = new File(ScilabConstants.SCI.getPath(), suffix);
                // Off Windows, a missing third-party file is looked for two directory levels above
                // SCI instead.
                if (OS.get() != OS.WINDOWS && !target.exists() && previousUrl.startsWith("file:///SCI/thirdparty/")) {
                    target = new File(ScilabConstants.SCI.getPath(), "/../../" + suffix);
                }
                String redirectedUrl = target.toURI().toString();
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Redirecting SCI path: " + previousUrl + " -> " + redirectedUrl);
                }
                request.setURL(redirectedUrl);
            }
            // False lets the request proceed, with its URL rewritten if needed.
            return false;
        }
    }

    //------------------------------------------------------------------------
    // Mouse-driven resize handling.
    //------------------------------------------------------------------------

    /** Mask shown while the browser view is hidden during a resize. */
    private static class ResizeCover extends JPanel {

        private static final long serialVersionUID = 1L;

        private transient BufferedImage image;

        /**
         * Focusable so that it can hold the Swing focus while the browser view is hidden.
         */
        ResizeCover() {
            setBackground(Color.WHITE);
            setFocusable(true);
        }

        /**
         * Only stores the image. Callers repaint or paint the cover themselves.
         */
        void setSnapshot(BufferedImage image) {
            this.image = image;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (image == null) {
                return;
            }
            // The capture is in device pixels, while this panel is painted in
            // user space (logical pixels): divide the device scale out.
            double scale = g instanceof Graphics2D
                    ? ((Graphics2D) g).getTransform().getScaleX()
                    : 1.0;
            // Guards the division against a zero or negative scale from an unusual transform.
            if (scale <= 0) {
                scale = 1.0;
            }
            // For example, a 1600x1200 capture with a scale of 2.0 is drawn at 800x600 user-space
            // pixels.
            int drawWidth = (int) Math.round(image.getWidth() / scale);
            int drawHeight = (int) Math.round(image.getHeight() / scale);
            g.drawImage(image, 0, 0, drawWidth, drawHeight, null);
        }
    }

    /**
     * Shows the cover panel with the cached snapshot instead of the live
     * browser view.
     *
     * @return false if there is no snapshot to show.
     */
    private boolean showCover() {
        BufferedImage snapshot = cachedSnapshot;
        Component browserUi = browser == null ? null : browser.getUIComponent();
        CefFocusCoordinator.debug(log, () -> "showCover " + CefFocusCoordinator.describe(ScilabCefPanel.this)
                + " snapshot=" + (snapshot != null)
                + " browserIsFocusOwner=" + (browserUi != null && browserUi.isFocusOwner())
                + " size=" + getWidth() + "x" + getHeight() + ": " + CefFocusCoordinator.state());
        // Without an already-captured shot there is nothing to show.
        if (snapshot == null) {
            return false;
        }
        resizeCover.setSnapshot(snapshot);
        // Matches the card background to the cover, so any area outside the snapshot stays white.
        cardPanel.setBackground(resizeCover.getBackground());
        // When the browser component owns the Swing focus, the cover takes it
        // over and the browser component is hidden.
        boolean hideBrowser = browserUi != null && browserUi.isFocusOwner();
        // Focus is moved to the cover before the browser view is hidden. Hiding the focus owner
        // would otherwise make AWT transfer the focus elsewhere, out of this panel.
        if (hideBrowser) {
            resizeCover.setVisible(true);
            resizeCover.requestFocusInWindow();
        }
        // From here the cover is the visible card. The live view keeps its bounds until the resize
        // ends.
        cardLayout.show(cardPanel, CARD_COVER);
        if (hideBrowser) {
            browserUi.setVisible(false);
            cardPanel.validate();
        }
        // Painted synchronously so that the snapshot is on screen before the next resize step
        // reaches the native view.
        resizeCover.paintImmediately(0, 0, resizeCover.getWidth(), resizeCover.getHeight());
        log.fine(() -> "showCover " + CefFocusCoordinator.describe(ScilabCefPanel.this)
                + ": browser hidden, coverTakesFocus=" + hideBrowser
                + " swingOwner=" + CefFocusCoordinator.focusOwner());
        return true;
    }

    /**
     * Swaps the cover back for the live browser view.
     */
    private void hideCover() {
        Component browserUi = browser == null ? null : browser.getUIComponent();
        // The focus is handed back only when the cover owns it.
        boolean coverOwnsFocus = browserUi != null && resizeCover.isFocusOwner();
        // Mirror of showCover. The browser view is made visible and given focus before the card
        // switch, then the cover is hidden.
        if (coverOwnsFocus) {
            browserUi.setVisible(true);
            browserUi.requestFocusInWindow();
        }
        cardLayout.show(cardPanel, CARD_BROWSER);
        if (coverOwnsFocus) {
            resizeCover.setVisible(false);
            cardPanel.validate();
        }
        repaintBrowser();
        log.fine(() -> "hideCover " + CefFocusCoordinator.describe(ScilabCefPanel.this)
                + ": browser shown, coverHadFocus=" + coverOwnsFocus
                + " hasFocus=" + CefFocusCoordinator.hasFocus(this) + ": " + CefFocusCoordinator.state());

        // The browser had the focus while covered: give the Swing focus back
        // to its component.
        if (!coverOwnsFocus && CefFocusCoordinator.hasFocus(this) && browserUi != null) {
            browserUi.requestFocusInWindow();
        }
        // The page may look different at the new size, so a fresh capture is requested.
        scheduleSnapshotRefresh();
    }

    /**
     * Only drags on a divider of a JSplitPane that contains this panel count. Other dividers in
     * the window are ignored.
     */
    private boolean isDividerDrag(MouseEvent mouse) {
        Component component = mouse.getComponent();
        if (!(component instanceof BasicSplitPaneDivider)) {
            return false;
        }
        Container parent = component.getParent();
        return parent instanceof JSplitPane && SwingUtilities.isDescendingFrom(this, parent);
    }

    //------------------------------------------------------------------------
    // Resize handling.
    //------------------------------------------------------------------------

    /** A resize step happened: (re)start the quiet window before settling. */
    private void onResizeTick() {
        // No page loaded, no masking.
        if (!browserLoaded) {
            return;
        }
        // Don't start masking just after a mouse release.
        if (!resizing && System.currentTimeMillis() - lastMouseReleaseMs < POST_RELEASE_NO_MASK_MS) {
            // Layout changes right after a mouse release, such as those that follow a divider
            // drag, would otherwise start a new masking for up to 400 ms after the release.
            return;
        }
        lastResizeStepMs = System.currentTimeMillis();
        if (!resizing) {
            // Start masking only once there is a snapshot to mask with.
            log.fine(() -> "onResizeTick " + CefFocusCoordinator.describe(ScilabCefPanel.this)
                    + ": start masking, size=" + getWidth() + "x" + getHeight()
                    + " mouseDown=" + mouseDown
                    + " sinceMouseRelease=" + (System.currentTimeMillis() - lastMouseReleaseMs) + "ms");
            // With no snapshot, resizing stays false and the next resize step tries again.
            if (!showCover()) {
                return;
            }
            resizing = true;
        }
        // Each step pushes the end of the masking back. It ends 150 ms (1500 ms on macOS) after
        // the last step, unless a button is still held.
        resizeSettleTimer.restart();
    }

    /**
     * Leaves the cover mode. No-op outside of a resize.
     */
    private void endResize() {
        if (!resizing) {
            return;
        }
        log.fine(() -> "endResize " + CefFocusCoordinator.describe(ScilabCefPanel.this)
                + " size=" + getWidth() + "x" + getHeight() + " mouseDown=" + mouseDown);
        // Cleared before hideCover so that hideCover's scheduleSnapshotRefresh and later ticks see
        // the resize as over.
        resizing = false;
        if (resizeSettleTimer != null) {
            resizeSettleTimer.stop();
        }
        hideCover();
    }

    /**
     * Records a page change; the capture itself is done later by the periodic
     * poll (see {@link #maybeRefreshSnapshot}).
     */
    private void scheduleSnapshotRefresh() {
        contentChangedMs = System.currentTimeMillis();
    }

    /**
     * Captures the page if it changed and the change is idle for
     * SNAPSHOT_REFRESH_MS. Nothing is done during a resize.
     */
    private void maybeRefreshSnapshot() {
        if (resizing) {
            return;
        }
        long changedMs = contentChangedMs;
        // Both stamps start at 0, so nothing is captured until a first change is recorded.
        if (changedMs == capturedChangeMs) {
            return;
        }

        // Wait for the page to settle before capturing.
        if (System.currentTimeMillis() - changedMs < SNAPSHOT_REFRESH_MS) {
            // With the 250 ms poll, a change recorded at time t is captured at the first tick
            // where at least 250 ms have passed, that is, between 250 and 500 ms after t. A newer
            // change during that window pushes the capture back.
            return;
        }

        // Marked as captured before the asynchronous capture runs. A failed capture is therefore
        // not retried until the next recorded change.
        capturedChangeMs = changedMs;
        refreshSnapshot();
    }

    /**
     * Asynchronously captures the page through DevTools and updates the cached
     * snapshot (shown while the browser view is hidden during a resize).
     */
    private void refreshSnapshot() {
        if (browser == null) {
            return;
        }
        // Nothing to capture before the page has loaded.
        if (!browserLoaded) {
            return;
        }
        // No capture while the cover is shown.
        if (resizing) {
            return;
        }
        Component ui = browser.getUIComponent();
        // A hidden or zero-sized view gives no useful capture, so the previous snapshot is kept.
        if (ui == null || !ui.isShowing() || ui.getWidth() <= 0 || ui.getHeight() <= 0) {
            return;
        }
        CefDevToolsClient devTools = browser.getDevToolsClient();
        if (devTools == null || devTools.isClosed()) {
            return;
        }
        // The PNG is captured asynchronously. The callback may run outside the EDT, so only the
        // volatile cachedSnapshot is written there, and the cover is updated through invokeLater.
        devTools.executeDevToolsMethod("Page.captureScreenshot", "{\"format\":\"png\"}").thenAccept(json -> {
            BufferedImage image = decodeScreenshot(json);
            if (image == null) {
                return;
            }
            // Kept even if no resize is running, so the next showCover has a recent frame.
            cachedSnapshot = image;
            // Update a cover already shown.
            SwingUtilities.invokeLater(() -> {
                // Only a cover that is currently shown is updated. Otherwise the image waits in
                // cachedSnapshot.
                if (resizing) {
                    resizeCover.setSnapshot(image);
                    resizeCover.repaint();
                }
            });
        });
    }

    /**
     * Expects the DevTools result object with a base64 "data" member. Returns null on null input,
     * on a missing member, or on any parse or decode failure.
     */
    private static BufferedImage decodeScreenshot(String json) {
        if (json == null) {
            return null;
        }
        try {
            JsonObject result = JsonParser.parseString(json).getAsJsonObject();
            JsonElement data = result.get("data");
            if (data == null) {
                return null;
            }
            // Base64 => PNG.
            return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data.getAsString())));
        } catch (Exception e) {
            // Decode errors are logged and swallowed, which leaves the previous snapshot in place.
            log.warning("Resize snapshot decode failed: " + e.getMessage());
            return null;
        }
    }

    //------------------------------------------------------------------------
    // DevTools management.
    //------------------------------------------------------------------------

    /**
     * If exists, it closes the DevTools window,
     * else it opens the DevTools window.
     */
    public void toggleDevTools() {
        if (devToolsBrowser != null) {
            closeDevTools();
        } else {
            openDevTools();
        }
    }

    /**
     * Opens the DevTools window.
     */
    public void openDevTools() {
        // Set before opening so that onAfterCreated can recognise the new DevTools browser.
        devToolsRequested = true;
        browser.openDevTools();
    }

    /**
     * Closes the DevTools window.
     */
    public void closeDevTools() {
        // Cleared before closing so that a late onAfterCreated does not adopt a browser again.
        devToolsRequested = false;
        devToolsBrowser = null;
        browser.closeDevTools();
    }

    //------------------------------------------------------------------------
    // Docking and disposal.
    //------------------------------------------------------------------------

    /**
     * Waits, at most CLOSING_BROWSERS_TIMEOUT_MS, for the browsers asked to
     * close to be closed, then forgets the remaining ones.
     */
    private static void waitForClosingBrowsers() {
        synchronized (closingBrowsers) {
            // Same bounded-wait pattern as detachNativeView. wait() releases closingBrowsers, so
            // onBeforeClose can remove entries and notify.
            long deadline = System.currentTimeMillis() + CLOSING_BROWSERS_TIMEOUT_MS;
            long remaining = CLOSING_BROWSERS_TIMEOUT_MS;
            while (!closingBrowsers.isEmpty() && remaining > 0) {
                try {
                    closingBrowsers.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                // Recomputed after each wakeup. A notify for one browser while others remain
                // pending leaves only the rest of the 500 ms.
                remaining = deadline - System.currentTimeMillis();
            }
            if (!closingBrowsers.isEmpty()) {
                log.warning(closingBrowsers.size() + " browser(s) not closed in time");
                // Entries left over would make every later wait time out. They are dropped once
                // the deadline has passed.
                closingBrowsers.clear();
            }
        }
    }

    /**
     * Tells that a dock operation has started or ended.
     *
     * @param dockInProgress {@code true} when it starts, {@code false} when it ends.
     */
    public static void setDockInProgress(boolean dockInProgress) {
        if (dockInProgress) {
            // Shared by all panels. Every true call must be paired with a false call, or later
            // removals detach instead of disposing.
            ++docksInProgress;
        } else {
            --docksInProgress;
        }
    }

    @Override
    public void removeNotify() {
        CefFocusCoordinator.debug(log, () -> "removeNotify " + CefFocusCoordinator.describe(ScilabCefPanel.this)
                + " isDocking=" + docksInProgress + ": " + CefFocusCoordinator.state());
        // While docking, the panel is only moved: detach the native view
        // instead of disposing the browser.
        if (docksInProgress > 0) {
            detachNativeView();
        } else {
            dispose();
        }
        // Runs after the detach or dispose, so the CEF-side work happens while the native peer
        // still exists.
        super.removeNotify();
    }

    /**
     * On Windows, detaches the native browser view from its parent window
     * without destroying the browser, and waits (at most DETACH_TIMEOUT_MS)
     * for the parent change to be notified.
     */
    private void detachNativeView() {
        CefBrowser b = browser;
        // Detaching is done only on Windows. A panel that is not displayable, or a browser layer
        // that is shutting down, gets no detach and no wait.
        if (OS.get() != OS.WINDOWS || b == null || !isDisplayable() || ScilabBrowser.isShutdown()) {
            return;
        }
        synchronized (parentChangeLock) {
            // Captured before the detach is posted.
            int awaited = parentChanges;
            try {
                // Nothing to detach from a closing or closed browser.
                if (CefBrowserInternals.isClosingOrClosed(b)) {
                    return;
                }
                // A parent handle of 0 and a null component detach the native view. The browser
                // itself is kept, so it can be re-parented once the dock operation ends.
                CefBrowserInternals.SET_PARENT.invoke(b, 0L, null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                log.warning("Cannot detach the browser: " + e);
                return;
            }
            // The deadline is fixed once, so repeated wakeups never extend the total wait. For
            // example, a wakeup after 200 ms leaves 300 ms of the 500 ms budget.
            long deadline = System.currentTimeMillis() + DETACH_TIMEOUT_MS;
            long remaining = DETACH_TIMEOUT_MS;
            // Loops until the parent-change count moves past the value read before the detach, or
            // the deadline passes. A wakeup with no new notification goes back to waiting for the
            // time left. wait() releases parentChangeLock, which is what lets onAfterParentChanged
            // increment the counter meanwhile.
            while (parentChanges == awaited && remaining > 0) {
                try {
                    parentChangeLock.wait(remaining);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting. The detach request has
                    // already been sent.
                    Thread.currentThread().interrupt();
                    return;
                }
                remaining = deadline - System.currentTimeMillis();
            }
            if (parentChanges == awaited) {
                log.warning("Browser not detached in time");
            }
        }
    }

    /**
     * Cleanup all CEF resources.
     *
     * During shutdown the browser is not closed.
     */
    public void dispose() {
        // Unregistered first, so the focus coordinator no longer routes focus to a panel being
        // torn down.
        CefFocusCoordinator.unregister(this);
        if (resizeMouseListener != null) {
            // The Toolkit listener is application-wide. It must be removed here or it keeps
            // receiving every mouse event and keeps this panel reachable.
            Toolkit.getDefaultToolkit().removeAWTEventListener(resizeMouseListener);
            resizeMouseListener = null;
        }
        if (snapshotRefreshTimer != null) {
            snapshotRefreshTimer.stop();
        }
        if (resizeSettleTimer != null) {
            resizeSettleTimer.stop();
        }

        // During shutdown the browser is neither closed nor waited for.
        boolean shuttingDown = ScilabBrowser.isShutdown();
        CefBrowser browserToClose = this.browser;
        // Cleared before the close is requested. The handlers compare callbacks against
        // this.browser, so from here on they ignore this browser's events. Methods that null-check
        // browser become no-ops.
        this.browser = null;
        if (browserToClose != null) {
            devToolsRequested = false;
            devToolsBrowser = null;
            if (!shuttingDown) {
                // The DevTools window is closed before its inspected browser.
                browserToClose.closeDevTools();
                // Registered before the close is asked; removed by onBeforeClose.
                synchronized (closingBrowsers) {
                    closingBrowsers.add(browserToClose);
                }
                ScilabBrowser.close(browserToClose);
            }
        }
        CefClient clientToRelease = client;
        // Cleared before the release, so a second dispose() (for example, a later removeNotify)
        // releases nothing twice.
        this.client = null;
        if (clientToRelease != null) {
            ScilabBrowser.release(clientToRelease);
        }
        // Not waited for on macOS.
        if (browserToClose != null && !shuttingDown && OS.get() != OS.MAC) {
            waitForClosingBrowsers();
        }
    }

    //------------------------------------------------------------------------
    // Access through reflection to the internals of the CefBrowser_N class.
    //------------------------------------------------------------------------
    private static final class CefBrowserInternals {
        static final Method SET_PARENT;
        static final Field IS_CLOSING;
        static final Field IS_CLOSED;

        static {
            try {
                // Resolved once, on the first use of the nested class. If a member is missing, the
                // IllegalStateException surfaces as an ExceptionInInitializerError at that first
                // use.
                Class<?> browserN = Class.forName("org.cef.browser.CefBrowser_N");
                SET_PARENT = browserN.getDeclaredMethod("setParent", long.class, Component.class);
                IS_CLOSING = browserN.getDeclaredField("isClosing_");
                IS_CLOSED = browserN.getDeclaredField("isClosed_");
                SET_PARENT.setAccessible(true);
                IS_CLOSING.setAccessible(true);
                IS_CLOSED.setAccessible(true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Whether the browser is closing or closed. */
        static boolean isClosingOrClosed(CefBrowser browser) throws IllegalAccessException {
            // Either flag means a close is under way or done, so re-parenting is skipped.
            return IS_CLOSING.getBoolean(browser) || IS_CLOSED.getBoolean(browser);
        }
    }
}
