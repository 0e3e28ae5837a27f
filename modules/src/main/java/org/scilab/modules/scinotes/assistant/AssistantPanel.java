/*
 * Embeds the assistant's web page in a Swing panel and wires it to Scilab. Building a panel first
 * ensures the MCP servers and a help-index build are running. It then loads the page and attaches
 * a message router that answers the page's queries. Java pushes events into the page with
 * sendEvent, and a load handler tells Swing when a page has loaded. Static helpers persist two UI
 * settings through AssistantSettings and stop everything at shutdown.
 */
package org.scilab.modules.scinotes.assistant;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.handler.CefContextMenuHandlerAdapter;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.scilab.modules.commons.ScilabConstants;
import org.scilab.modules.commons.gui.ScilabCefPanel;
import org.scilab.modules.commons.utils.WebBrowser;

/**
 * Panel embedding an assistant GUI inside SciNotes.
 *
 * <p>The panel hosts a {@link ScilabCefPanel} that loads {@code index.html}
 * from the assistant GUI directory with a {@code ?js=} parameter pointing to
 * the third-party web resources. The matching {@link AssistantMessageHandler}
 * implements the commands the JS sends via the CEF message router.
 *
 * <p>The MCP servers ({@link CommandServer}, {@link McpSseServer}) and the
 * help-search index build are started once, when the first panel is created.
 *
 * <p>Threading: the ready callback is dispatched to the EDT via
 * {@link SwingUtilities#invokeLater(Runnable)}.
 */
public final class AssistantPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(AssistantPanel.class.getName());

	private final ScilabCefPanel cef;
	private Runnable onReadyCallback;
	/**
	 * Set only after both servers and the index thread have started, so a start that throws leaves
	 * it false and the next panel tries again.
	 */
	private static boolean serversStarted = false;

	private static final String OPEN_WITH_SCINOTES = "open_with_scinotes";
	private static final String PANEL_WIDTH = "panel_width";

	public AssistantPanel() throws IOException {
		super(new BorderLayout());
		// startAndGetUrl throws when SCI or the GUI directory is missing, so no panel is built
		// without its page; the servers are started before that check.
		cef = new ScilabCefPanel(startAndGetUrl());
		cef.setFocusTraversalKeysEnabled(false);
		cef.setDebug(true);
		add(cef, BorderLayout.CENTER);

		// The two names are the JavaScript functions the page calls to send a query and to cancel
		// one; this panel's queries go to the handler created here.
		CefMessageRouter router = CefMessageRouter.create(
			new CefMessageRouter.CefMessageRouterConfig("assistantQuery", "assistantQueryCancel"),
			new AssistantMessageHandler());
		cef.getClient().addMessageRouter(router);

		setupLifeSpanHandler();
		setupLoadHandler();
		setupContextMenuHandler();
	}

	private static String startAndGetUrl() throws IOException {
		ensureServersStarted();
		return new File(resolveGuiPath(), "index.html").toURI()
			+ "?js=" + URLEncoder.encode(resolveJsUrl(), "UTF-8");
	}

	public void setOnReady(Runnable callback) {
		this.onReadyCallback = callback;
	}

	public void sendEvent(String json) {
		// The JSON is escaped to fit inside a double-quoted JavaScript string, which JSON.parse
		// turns back into the original text. For example, {"k":1} becomes {\"k\":1}. Backslashes
		// are doubled first so the backslashes added before quotes are not doubled again.
		String safe = json
			.replace("\\", "\\\\")
			.replace("\"", "\\\"")
			.replace("\n", "\\n")
			.replace("\r", "\\r")
			.replace("\t", "\\t");
		// The typeof check skips the call when the page has not defined fromScilab yet, so events
		// sent before that are dropped.
		cef.executeJS("if(typeof fromScilab==='function')fromScilab(JSON.parse(\""
			+ safe + "\"));", "assistant");
	}

	public void requestBrowserFocus() {
		cef.requestBrowserFocus();
	}

	public void dispose() {
		cef.dispose();
	}

	// ── MCP Server Lifecycle ─────────────────────────────────────────────────

	private static synchronized void ensureServersStarted() {
		// The class lock makes two panels created at once start the servers only once.
		if (serversStarted) {
			return;
		}
		CommandServer.start();
		McpSseServer.start();
		LOG.info("MCP servers started (SSE port " + McpSseServer.getPort() + ")");
		// The help index builds on a daemon thread so opening the panel does not wait for it.
		Thread helpBuilder = new Thread(() -> {
			ScilabHelpIndex idx = ScilabHelpIndex.getInstance();
			if (!idx.isBuilt()) {
				idx.ensureBuilt();
			}
		}, "HelpIndexBuilder");
		helpBuilder.setDaemon(true);
		helpBuilder.start();
		serversStarted = true;
	}

	/** Stop all MCP servers. */
	public static void stopServers() {
		McpSseServer.stop();
		CommandServer.stop();
		// Clearing the flag lets a later panel start the servers again.
		serversStarted = false;
	}

	/** Shut down all agent clients and servers. */
	public static void shutdown() {
		// Agent clients are shut down even when the servers were never started.
		AgentProcess.cancelAll();
		if (serversStarted) {
			stopServers();
		}
	}

	// Settings (survive restart, stored via AssistantSettings)

	public static boolean isOpenWithSciNotes() {
		return AssistantSettings.getBool(OPEN_WITH_SCINOTES, true);
	}

	public static void setOpenWithSciNotes(boolean open) {
		// Writes only on change, since every AssistantSettings setter rewrites the settings file.
		if (isOpenWithSciNotes() != open) {
			AssistantSettings.setBool(OPEN_WITH_SCINOTES, open);
		}
	}

	// ── Panel Width ──────────────────────────────────────────────────────────

	public static int getSavedWidth() {
		// -1 means no width has been saved or the stored value is not an integer.
		return AssistantSettings.getInt(PANEL_WIDTH, -1);
	}

	public static void saveWidth(int width) {
		if (getSavedWidth() != width) {
			AssistantSettings.setInt(PANEL_WIDTH, width);
		}
	}

	// ── CEF Setup ────────────────────────────────────────────────────────────

	private void setupLoadHandler() {
		cef.addLoadHandler(new CefLoadHandlerAdapter() {
			@Override
			public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
				// Load events from any other browser are ignored. The callback is queued on the
				// event dispatch thread each time this browser finishes a load.
				if (browser != cef.getBrowser()) {
					return;
				}
				if (onReadyCallback != null) {
					SwingUtilities.invokeLater(onReadyCallback);
				}
			}
		});
	}

	private void setupLifeSpanHandler() {
		cef.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
			@Override
			public boolean onBeforePopup(CefBrowser browser, CefFrame frame, String url, String target) {
				// Popups from this browser open in the system web browser, and returning true
				// cancels the CEF popup; empty URLs and other browsers keep the default behavior.
				if (browser == cef.getBrowser() && url != null && !url.isEmpty()) {
					WebBrowser.openUrl(url);
					return true;
				}
				return false;
			}
		});
	}

	private void setupContextMenuHandler() {
		cef.addContextMenuHandler(new CefContextMenuHandlerAdapter() {
			@Override
			public void onBeforeContextMenu(CefBrowser browser, CefFrame frame,
					CefContextMenuParams params, CefMenuModel model) {
				if (browser == cef.getBrowser()) {
					// Clearing the model removes every entry, so no context menu appears in the
					// assistant page.
					model.clear();
				}
			}
		});
	}

	// ── Resource Resolution ──────────────────────────────────────────────────

	private static String resolveGuiPath() throws IOException {
		String sciDir = null;
		if (ScilabConstants.SCI != null) {
			sciDir = ScilabConstants.SCI.getAbsolutePath();
		}
		if (sciDir == null) {
			throw new IOException("SCI directory not available");
		}
		// Backslashes become slashes, so a SCI of dir\sci gives
		// dir/sci/modules/scinotes/gui/assistant.
		String path = (sciDir + "/modules/scinotes/gui/assistant").replace("\\", "/");
		if (!new File(path).isDirectory()) {
			throw new IOException("GUI resources not found at: " + path);
		}
		return path;
	}

	private static String resolveJsUrl() {
		File webDir = new File(ScilabConstants.SCI, "thirdparty/web");
		if (!webDir.isDirectory()) {
			// The fallback is a folder two levels above SCI. If neither folder exists, the first
			// path is kept and the URL still points at SCI/thirdparty/web.
			File alt = new File(ScilabConstants.SCI, "../../thirdparty/web");
			if (alt.isDirectory()) {
				webDir = alt;
			}
		}
		try {
			// Canonicalizing removes the .. segments of the fallback; if it fails, the path is
			// used as it is.
			webDir = webDir.getCanonicalFile();
		} catch (IOException ignored) {
		}
		// Drops the trailing slash that File.toURI adds for an existing directory, so
		// file:/opt/sci/thirdparty/web/ becomes file:/opt/sci/thirdparty/web.
		return webDir.toURI().toString().replaceAll("/$", "");
	}

}
