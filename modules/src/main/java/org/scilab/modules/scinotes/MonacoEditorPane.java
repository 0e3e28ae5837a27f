/*
 * Hosts a SciNotes editor pane whose text is edited in a Monaco page running in one Chromium
 * browser per SciNotes window, and keeps the Swing Document and the page's model in step. Edits
 * flow both ways as revision-numbered messages: Swing document listeners push inserts and removals
 * through executeJavaScript, while the page sends prefixed strings through the ScilabMonaco
 * message router, and SharedBrowser hands each one to the pane owning the document id.
 * SharedBrowser owns the browser, the registered panes, the active pane and the debugger state; a
 * page load resets readiness until a monacoReady message lets each pane create or adopt its model.
 * Static helpers link panes of the same file across windows for disk reloads, saves, shared undo
 * history and breakpoints. The key tables drive both the Swing window bindings and the shortcut
 * configuration sent to Monaco.
 */
package org.scilab.modules.scinotes;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefDragData;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefDragHandler;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.misc.EventFlags;
import org.cef.network.CefRequest;
import org.scilab.modules.action_binding.highlevel.ScilabInterpreterManagement;
import org.scilab.modules.commons.OS;
import org.scilab.modules.commons.ScilabConstants;
import org.scilab.modules.commons.gui.ScilabCefPanel;
import org.scilab.modules.commons.gui.ScilabGUIUtilities;
import org.scilab.modules.commons.utils.WebBrowser;
import org.scilab.modules.gui.messagebox.ScilabModalDialog;
import org.scilab.modules.gui.utils.DebugModeIndicator;
import org.scilab.modules.scinotes.actions.AboutAction;
import org.scilab.modules.scinotes.actions.CCloseTabInNewWindowAction;
import org.scilab.modules.scinotes.actions.CloseAction;
import org.scilab.modules.scinotes.actions.CopyAsHTMLAction;
import org.scilab.modules.scinotes.actions.DebugCommandAction;
import org.scilab.modules.scinotes.actions.DebugContinueAction;
import org.scilab.modules.scinotes.actions.EvaluateSelectionAction;
import org.scilab.modules.scinotes.actions.ExecuteFileIntoScilabAction;
import org.scilab.modules.scinotes.actions.ExitAction;
import org.scilab.modules.scinotes.actions.HelpAction;
import org.scilab.modules.scinotes.actions.HelpOnKeywordAction;
import org.scilab.modules.scinotes.actions.LoadIntoScilabAction;
import org.scilab.modules.scinotes.actions.NewAction;
import org.scilab.modules.scinotes.actions.NextParagraphAction;
import org.scilab.modules.scinotes.actions.NextTabAction;
import org.scilab.modules.scinotes.actions.OpenAction;
import org.scilab.modules.scinotes.actions.OpenTabInNewWindowAction;
import org.scilab.modules.scinotes.actions.OpenURLAction;
import org.scilab.modules.scinotes.actions.PreviousParagraphAction;
import org.scilab.modules.scinotes.actions.PreviousTabAction;
import org.scilab.modules.scinotes.actions.PrintAction;
import org.scilab.modules.scinotes.actions.PrintPreviewAction;
import org.scilab.modules.scinotes.actions.ReloadAction;
import org.scilab.modules.scinotes.actions.SaveAndExecuteAllFilesAction;
import org.scilab.modules.scinotes.actions.SaveAndExecuteFileAction;
import org.scilab.modules.scinotes.actions.SearchFilesAction;
import org.scilab.modules.scinotes.actions.SearchWordInFilesAction;
import org.scilab.modules.scinotes.actions.SelectBlockAction;
import org.scilab.modules.scinotes.actions.SetAnchorAction;
import org.scilab.modules.scinotes.utils.SciNotesContents;
import org.scilab.modules.scinotes.utils.SciNotesMessages;

/**
 * Each instance owns one Monaco model in the shared page, identified by its UUID string. Nearly
 * every call that talks to the page returns early until browserReady is set, which SharedBrowser
 * does once the page reports that Monaco is ready.
 */
public class MonacoEditorPane extends ScilabEditorPane {
    private static final long serialVersionUID = 3574418063043820291L;
    /**
     * Prefixes of the strings the page sends through the message router. handleMessage tests them
     * with startsWith and passes on the rest of the string as the payload; the constants with no
     * payload are compared with equals instead.
     */
    private static final String SHORTCUT_MESSAGE_PREFIX = "shortcut:";
    private static final String SELECTION_MESSAGE_PREFIX = "selection:";
    private static final String CONTEXT_MENU_MESSAGE_PREFIX = "contextMenu:";
    private static final String CONTEXT_MENU_CLOSE_MESSAGE = "contextMenuClose:";
    private static final String SPLIT_SIZE_MESSAGE_PREFIX = "splitSize:";
    private static final String COPY_HTML_WITH_LINE_NUMBERS_MESSAGE_PREFIX = "copyHtmlWithLineNumbers:";
    private static final String APPLY_EDIT_MESSAGE_PREFIX = "edit:";
    private static final String SHARED_HISTORY_MESSAGE_PREFIX = "history:";
    private static final String SHARED_HISTORY_MISMATCH_MESSAGE_PREFIX = "historyMismatch:";
    private static final String MODIFIED_STATE_MESSAGE_PREFIX = "modified:";
    private static final String UNDO_STATE_MESSAGE_PREFIX = "undoState:";
    private static final String OPEN_URL_MESSAGE_PREFIX = "openUrl:";
    private static final String OPEN_URL_AT_MESSAGE_PREFIX = "openUrlAt:";
    private static final String DAP_STOPPED_MESSAGE_PREFIX = "dapStopped:";
    private static final String DAP_STATE_MESSAGE_PREFIX = "dapState:";
    private static final String DAP_BREAKPOINTS_MESSAGE_PREFIX = "dapBreakpoints:";
    private static final String DAP_EXECUTION_ENDED_MESSAGE_PREFIX = "dapExecutionEnded:";
    private static final String OPEN_DEFINITION_MESSAGE_PREFIX = "openDefinition:";
    private static final String DROP_FILES_MESSAGE = "dropFiles:";
    private static final String FOCUS_IN_MESSAGE = "focus:in";
    private static final String ZOOM_MESSAGE_PREFIX = "zoom:";
    private static final String MONACO_READY_MESSAGE = "monacoReady";
    private static final String SYNC_MISMATCH_MESSAGE_PREFIX = "syncMismatch:";
    private static final String INFO_BAR_MESSAGE_PREFIX = "infoBar:";
    /**
     * Maps SciNotes keymap action names to bridge names, in insertion order. The keystroke of each
     * action is looked up at run time through getKeyStrokeForAction, so rebinding a key in the
     * keymap changes both the Swing window binding and the shortcut sent to Monaco; the bridge
     * name is the string dispatchShortcut switches on.
     */
    private static final Map<String, String> MONACO_BRIDGED_ACTIONS = new LinkedHashMap<>();
    /**
     * Shortcuts bound whatever the keymap says. The columns are Monaco key code, ctrl-or-command,
     * shift, alt and bridge name, and the booleans are read with Boolean.parseBoolean. For
     * example, the last row binds Shift+Insert to the paste bridge and the second row binds
     * Ctrl+Shift+Alt+D to opening the browser developer tools.
     */
    private static final String[][] MONACO_FIXED_BRIDGED_SHORTCUTS = {
        {"F3", "false", "true", "false", "findPrevious"},
        {"KeyD", "true", "true", "true", "openDevTools"},
        {"Delete", "false", "true", "false", "cut"},
        {"Insert", "true", "false", "false", "copy"},
        {"Insert", "false", "true", "false", "paste"}
    };
    /**
     * Same five columns as the fixed table, but the fifth column is a Monaco command id, run
     * through runMonacoCommand both from the window binding and from the browser key handler.
     */
    private static final String[][] MONACO_ONLY_SHORTCUTS = {
    };
    private static final int LEGACY_SHIFT_MASK = 1;
    private static final int LEGACY_CTRL_MASK = 1 << 1;
    private static final int LEGACY_META_MASK = 1 << 2;
    private static final int LEGACY_ALT_MASK = 1 << 3;
    /**
     * Key combinations sent to the page with disabled set to true, so Monaco's own binding for
     * each of them is switched off. The columns are key code, ctrl-or-command, shift and alt, with
     * no bridge column, so getKeyStrokeFromShortcut, which needs five columns, never reads this
     * table.
     */
    private static final String[][] MONACO_DISABLED_SHORTCUTS = {
        {"KeyA", "true", "false", "false"},
        {"KeyC", "true", "false", "false"},
        {"KeyF", "true", "false", "false"},
        {"KeyH", "true", "false", "false"},
        {"KeyD", "true", "false", "false"},
        {"KeyD", "true", "true", "false"},
        {"KeyI", "true", "false", "false"},
        {"KeyJ", "true", "false", "false"},
        {"KeyJ", "true", "true", "false"},
        {"KeyA", "true", "true", "false"},
        {"KeyG", "true", "true", "false"},
        {"KeyW", "true", "true", "false"},
        {"KeyV", "true", "false", "false"},
        {"KeyX", "true", "false", "false"},
        {"KeyY", "true", "false", "false"},
        {"KeyZ", "true", "false", "false"},
        {"KeyZ", "true", "true", "false"},
        {"F3", "false", "false", "false"},
        {"F3", "false", "true", "false"},
    };
    /**
     * Relative path of the Monaco loader folder under the third-party web folder. getMonacoUrl
     * turns it into a file URL and passes it to the page as the vs query parameter.
     */
    private static final String MONACO_VS_PATH = "monaco-editor/vs";

    static {
        // Insertion order matters. handleBrowserShortcut returns at the first entry whose
        // keystroke matches, so an earlier entry wins in the browser. In the window input map, a
        // later entry with the same keystroke replaces the earlier one.
        MONACO_BRIDGED_ACTIONS.put("scinotes-new", "new");
        MONACO_BRIDGED_ACTIONS.put("scinotes-open", "open");
        MONACO_BRIDGED_ACTIONS.put("scinotes-open-url", "openUrl");
        MONACO_BRIDGED_ACTIONS.put("scinotes-save", "save");
        MONACO_BRIDGED_ACTIONS.put("scinotes-save-as", "saveAs");
        MONACO_BRIDGED_ACTIONS.put("scinotes-reload", "reload");
        MONACO_BRIDGED_ACTIONS.put("scinotes-print-preview", "printPreview");
        MONACO_BRIDGED_ACTIONS.put("scinotes-print", "print");
        MONACO_BRIDGED_ACTIONS.put("scinotes-close", "close");
        MONACO_BRIDGED_ACTIONS.put("scinotes-exit", "exit");
        MONACO_BRIDGED_ACTIONS.put("scinotes-find", "find");
        MONACO_BRIDGED_ACTIONS.put("scinotes-autocomplete-openers", "toggleAutoCompleteOpeners");
        MONACO_BRIDGED_ACTIONS.put("scinotes-autocomplete-keyword", "toggleAutoCompleteKeywords");
        MONACO_BRIDGED_ACTIONS.put("scinotes-undo", "undo");
        MONACO_BRIDGED_ACTIONS.put("scinotes-redo", "redo");
        MONACO_BRIDGED_ACTIONS.put("scinotes-cut", "cut");
        MONACO_BRIDGED_ACTIONS.put("scinotes-copy", "copy");
        MONACO_BRIDGED_ACTIONS.put("scinotes-copy-with-lines", "copyHtmlWithLineNumbers");
        MONACO_BRIDGED_ACTIONS.put("scinotes-paste", "paste");
        MONACO_BRIDGED_ACTIONS.put("scinotes-paste-column", "pasteColumn");
        MONACO_BRIDGED_ACTIONS.put("scinotes-repeat-column", "repeatSelectionOnColumn");
        MONACO_BRIDGED_ACTIONS.put("scinotes-delete", "delete");
        MONACO_BRIDGED_ACTIONS.put("scinotes-select-all", "selectAll");
        MONACO_BRIDGED_ACTIONS.put("scinotes-select-block", "selectBlock");
        MONACO_BRIDGED_ACTIONS.put("scinotes-find-next", "findNext");
        MONACO_BRIDGED_ACTIONS.put("scinotes-find-previous", "findPrevious");
        MONACO_BRIDGED_ACTIONS.put("scinotes-incremental-search", "incrementalSearch");
        MONACO_BRIDGED_ACTIONS.put("scinotes-search-files", "searchFiles");
        MONACO_BRIDGED_ACTIONS.put("scinotes-word-file", "searchWordInFiles");
        // Completion is the one bridge that getMonacoCommandForBridge maps to a Monaco command,
        // triggerSuggest. Its key therefore runs inside the page rather than through
        // dispatchShortcut.
        MONACO_BRIDGED_ACTIONS.put("scinotes-completion", "completion");
        MONACO_BRIDGED_ACTIONS.put("scinotes-next-tab", "nextTab");
        MONACO_BRIDGED_ACTIONS.put("scinotes-previous-tab", "previousTab");
        MONACO_BRIDGED_ACTIONS.put("scinotes-next-paragraph", "nextParagraph");
        MONACO_BRIDGED_ACTIONS.put("scinotes-previous-paragraph", "previousParagraph");
        MONACO_BRIDGED_ACTIONS.put("scinotes-help", "help");
        MONACO_BRIDGED_ACTIONS.put("scinotes-help-keyword", "helpOnKeyword");
        MONACO_BRIDGED_ACTIONS.put("scinotes-about", "about");
        MONACO_BRIDGED_ACTIONS.put("scinotes-code-navigator", "codeNavigator");
        MONACO_BRIDGED_ACTIONS.put("scinotes-set-anchor", "setAnchor");
        MONACO_BRIDGED_ACTIONS.put("scinotes-remove-anchor", "removeAnchor");
        MONACO_BRIDGED_ACTIONS.put("scinotes-next-anchor", "nextAnchor");
        MONACO_BRIDGED_ACTIONS.put("scinotes-previous-anchor", "previousAnchor");
        MONACO_BRIDGED_ACTIONS.put("scinotes-clone-current", "cloneTabInNewWindow");
        MONACO_BRIDGED_ACTIONS.put("scinotes-export-current", "detachTabInNewWindow");
        MONACO_BRIDGED_ACTIONS.put("scinotes-tabify", "shiftRight");
        MONACO_BRIDGED_ACTIONS.put("scinotes-untabify", "shiftLeft");
        MONACO_BRIDGED_ACTIONS.put("scinotes-indent", "correctIndentation");
        MONACO_BRIDGED_ACTIONS.put("scinotes-remove-whites", "removeTrailingSpaces");
        MONACO_BRIDGED_ACTIONS.put("scinotes-help-prototype", "generateHelpComments");
        MONACO_BRIDGED_ACTIONS.put("scinotes-comment", "commentSelection");
        MONACO_BRIDGED_ACTIONS.put("scinotes-uncomment", "uncommentSelection");
        MONACO_BRIDGED_ACTIONS.put("scinotes-tolowercase", "toLowerCase");
        MONACO_BRIDGED_ACTIONS.put("scinotes-touppercase", "toUpperCase");
        MONACO_BRIDGED_ACTIONS.put("scinotes-capitalize", "capitalize");
        MONACO_BRIDGED_ACTIONS.put("scinotes-double-quote", "doubleQuoteStrings");
        MONACO_BRIDGED_ACTIONS.put("scinotes-load-scilab", "loadIntoScilab");
        MONACO_BRIDGED_ACTIONS.put("scinotes-execute-scilab", "executeFileIntoScilab");
        MONACO_BRIDGED_ACTIONS.put("scinotes-evaluate-selection", "evaluateSelection");
        MONACO_BRIDGED_ACTIONS.put("scinotes-save-execute", "saveAndExecuteFile");
        MONACO_BRIDGED_ACTIONS.put("scinotes-save-execute-all", "saveAndExecuteAllFiles");
        MONACO_BRIDGED_ACTIONS.put("scinotes-debug-continue", "debugContinue");
        MONACO_BRIDGED_ACTIONS.put("scinotes-debug-pause", "debugPause");
        MONACO_BRIDGED_ACTIONS.put("scinotes-debug-step-over", "debugStepOver");
        MONACO_BRIDGED_ACTIONS.put("scinotes-debug-step-in", "debugStepIn");
        MONACO_BRIDGED_ACTIONS.put("scinotes-debug-step-out", "debugStepOut");
        MONACO_BRIDGED_ACTIONS.put("scinotes-debug-disconnect", "debugDisconnect");
        MONACO_BRIDGED_ACTIONS.put("scinotes-debug-toggle-breakpoint", "debugToggleBreakpoint");
        MONACO_BRIDGED_ACTIONS.put("scinotes-debug-run-to-cursor", "debugRunToCursor");
        MONACO_BRIDGED_ACTIONS.put("scinotes-debug-enable-all-breakpoints", "debugEnableAllBreakpoints");
        MONACO_BRIDGED_ACTIONS.put("scinotes-debug-disable-all-breakpoints", "debugDisableAllBreakpoints");
        MONACO_BRIDGED_ACTIONS.put("scinotes-debug-remove-all-breakpoints", "debugRemoveAllBreakpoints");
    }

    /**
     * The three browser references below are copied from the window's SharedBrowser, so every pane
     * of one window drives the same page. browserHost is this pane's own Swing container, which
     * the editor receives when the pane becomes active.
     */
    private final transient SharedBrowser sharedBrowser;
    private final JPanel browserHost;
    private final ScilabCefPanel cefPanel;
    private final transient CefClient client;
    private final transient CefBrowser browser;

    /**
     * Created in init and attached to whatever Document setDocument installs. It is null before
     * init, and attachDocumentListener and detachDocumentListener do nothing then.
     */
    private transient DocumentListener documentListener;

    /**
     * browserReady is set by SharedBrowser when the page reports ready, and cleared when a new
     * page load starts or the pane is disposed; it guards almost every executeJavaScript call.
     * paneConstructed marks that init has finished, so onMonacoReady does not create a model for a
     * half-built pane.
     */
    private boolean browserReady;
    private boolean paneConstructed;
    /**
     * True once this pane's model exists in the page, whether it was created or adopted from the
     * page's initial model. closeMonacoDocument and a new page load reset it.
     */
    private boolean monacoDocumentCreated;
    /**
     * Set by the focus request methods and cleared only when focus is actually handed to Monaco. A
     * request made before the page was ready, or during a tab transfer, is therefore carried out
     * later.
     */
    private boolean focusRequested;
    /**
     * True while applyEditFromMonaco writes into the Document. During that time the document
     * listener does not echo the edit back to Monaco, and syncDocumentToMonaco does not overwrite
     * the model.
     */
    private boolean updatingFromMonaco;
    private boolean browserDisposed;
    /**
     * URI last given to the language-server index, with the version counter sent on each reindex.
     * When the URI changes, the old entry is removed first.
     */
    private String indexedDocumentUri;
    /**
     * Cache for getSharedDocumentKey: the canonical path is recomputed only when the pane's name
     * differs from the name it was computed for.
     */
    private String sharedDocumentName;
    private String sharedDocumentKey;
    /**
     * File currently registered with SciNotesFileWatcher for this pane, or null for an untitled
     * pane.
     */
    private File watchedFile;
    private int indexedDocumentVersion;
    /**
     * Static, so it is shared by all panes: at most one reload prompt is open at a time across
     * every window.
     */
    private static boolean externalReloadPromptActive;
    /**
     * Pane from which the definition shown in this pane was opened; closing this
     * pane selects it again.
     */
    private ScilabEditorPane definitionOrigin;
    /**
     * Text captured by syncDocumentToMonaco. It stays set only when the browser was not ready at
     * that moment.
     */
    private String pendingText;
    /**
     * pendingRevealLine holds a 1-based line to reveal once the pane's model is shown, or 0 for
     * none. revealRequests counts reveal requests, so a reveal deferred by init(int) is dropped
     * when a newer request arrived in between.
     */
    private int pendingRevealLine;
    private int revealRequests;
    /**
     * Browser-relative point of the last context menu request. It is used as the popup location
     * and as the fallback for modelToView2D and getMousePoint.
     */
    private Point lastContextMenuPoint = new Point(0, 0);
    /**
     * The popup currently shown for this pane, and the global AWT listener that closes it; both
     * are cleared together by clearActiveContextMenu.
     */
    private JPopupMenu activeContextMenu;
    private transient AWTEventListener contextMenuDismissListener;
    /**
     * Disk timestamp already dealt with for this pane, whether by a reload, a save or an answer to
     * the reload prompt. handleExternalModification prompts only for a newer timestamp.
     */
    private long lastMonacoExternalModification;
    /**
     * Revision counter shared with the page. Every edit pushed to Monaco and every full sync
     * increments it, and Monaco edits carry the revision they were based on, so an edit built on
     * stale text is rejected and followed by a full sync.
     */
    private int documentRevision;
    /**
     * Key code and modifiers of the last shortcut consumed in onPreKeyEvent. The following
     * onKeyEvent for the same press is swallowed instead of running the shortcut a second time; -1
     * means none is recorded.
     */
    private int lastPreHandledKeyCode = -1;
    private int lastPreHandledModifiers = -1;
    /**
     * Paths recorded by the drag handler on drag enter, guarded by droppedFilesLock because the
     * CEF handler and openDroppedFiles may run on different threads. Reading swaps in a fresh
     * list, so each drop opens its files once.
     */
    private final transient Object droppedFilesLock = new Object();
    private transient List<String> draggedFilePaths = new ArrayList<>();
    /**
     * Non-null only for the secondary pane of a split view, and points to the pane whose model
     * both halves show. Such a pane pushes no edits, is skipped by the shared-file lookups, and
     * forwards edit groups and saves to its primary.
     */
    private MonacoEditorPane splitPrimary;

    /**
     * One SharedBrowser per SciNotes window. Weak keys let an entry go once its window is
     * unreferenced, and SharedBrowser.unregister also removes it when the last pane leaves. All
     * access is synchronized on the map itself.
     */
    private static final Map<SciNotes, SharedBrowser> SHARED_BROWSERS = new WeakHashMap<>();
    // Pane whose undo history was last relayed to other browsers, per shared file key.
    private static final Map<String, MonacoEditorPane> SHARED_HISTORY_ORIGINS = new HashMap<>();

    /**
     * Creates the window's browser on first use. The lookup and creation run under the map lock,
     * so two panes created at the same time still share one browser.
     */
    private static SharedBrowser getSharedBrowser(SciNotes editor) {
        synchronized (SHARED_BROWSERS) {
            SharedBrowser browser = SHARED_BROWSERS.get(editor);
            if (browser == null) {
                browser = new SharedBrowser(editor);
                SHARED_BROWSERS.put(editor, browser);
            }
            return browser;
        }
    }

    /**
     * Only picks up the shared browser. Listeners, the model and registration are set up later, in
     * init.
     */
    public MonacoEditorPane(SciNotes editor) {
        super(editor);
        browserHost = new JPanel(new BorderLayout());
        sharedBrowser = getSharedBrowser(editor);
        cefPanel = sharedBrowser.cefPanel;
        client = sharedBrowser.client;
        browser = sharedBrowser.browser;
    }

    @Override
    public void init() {
        super.init();

        // The host is focusable so Swing focus can land on it. When it does and this pane is the
        // active one, the shared panel's reclaimSwingFocus is called.
        browserHost.setFocusable(true);
        browserHost.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                if (browserReady && !browserDisposed && sharedBrowser.getActivePane() == MonacoEditorPane.this) {
                    cefPanel.reclaimSwingFocus();
                }
            }
        });

        // Only the first pane of a window installs the browser-wide handlers below. They look up
        // the target pane at event time through getActivePane, so they keep working after that
        // first pane closes.
        boolean isFirstBrowserView = sharedBrowser.isEmpty();
        if (isFirstBrowserView) {
            // A plain press inside the browser hides any open Swing context menu of the active
            // pane and asks Monaco to take focus. Popup-trigger presses are ignored here.
            browser.getUIComponent().addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    if (!event.isPopupTrigger()) {
                        MonacoEditorPane activePane = sharedBrowser.getActivePane();
                        if (activePane != null) {
                            activePane.hideActiveContextMenu();
                            activePane.focusMonacoFromUserClick();
                        }
                    }
                }
            });

            // Every query from this browser is answered with an empty success after routing, so
            // the page's request callback resolves. Queries from any other browser are declined by
            // returning false.
            client.addMessageRouter(CefMessageRouter.create(new CefMessageRouter.CefMessageRouterConfig("ScilabMonaco", "ScilabMonacoAbort"), new CefMessageRouterHandlerAdapter() {
                @Override
                public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId, String request, boolean persistent, CefQueryCallback callback) {
                    if (browser != MonacoEditorPane.this.browser) {
                        return false;
                    }
                    sharedBrowser.routeMessage(request);
                    callback.success("");
                    return true;
                }
            }));
            // At drag enter, the dragged file paths are stored in the active pane, and false is
            // returned so the browser handles the drag itself. A later dropFiles message opens
            // them. A drag that carries no files stores an empty list.
            client.addDragHandler(new CefDragHandler() {
                @Override
                public boolean onDragEnter(CefBrowser browser, CefDragData dragData, int mask) {
                    Vector<String> filePaths = new Vector<>();
                    if (browser == MonacoEditorPane.this.browser && dragData != null && dragData.isFile()) {
                        dragData.getFilePaths(filePaths);
                    }
                    MonacoEditorPane activePane = sharedBrowser.getActivePane();
                    if (activePane != null) {
                        synchronized (activePane.droppedFilesLock) {
                            activePane.draggedFilePaths = new ArrayList<>(filePaths);
                        }
                    }
                    return false;
                }
            });
            // Any popup the page tries to open is cancelled, and its URL is opened in the user's
            // browser instead.
            cefPanel.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
                @Override
                public boolean onBeforePopup(CefBrowser browser, CefFrame frame, String targetUrl, String targetFrameName) {
                    if (browser != MonacoEditorPane.this.browser) {
                        return false;
                    }
                    openInUserBrowser(targetUrl);
                    return true;
                }
            });
            // Only raw key-down events are matched. A match in onPreKeyEvent consumes the key
            // before the page sees it, and the key is flagged as a keyboard shortcut.
            cefPanel.addKeyboardHandler(new CefKeyboardHandlerAdapter() {
                @Override
                public boolean onPreKeyEvent(CefBrowser browser, CefKeyboardHandler.CefKeyEvent event, BoolRef isKeyboardShortcut) {
                    if (browser != MonacoEditorPane.this.browser
                            || event.type != CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN) {
                        return false;
                    }
                    MonacoEditorPane activePane = sharedBrowser.getActivePane();
                    if (activePane != null && activePane.handleBrowserShortcut(event)) {
                        activePane.lastPreHandledKeyCode = event.windows_key_code;
                        activePane.lastPreHandledModifiers = event.modifiers;
                        isKeyboardShortcut.set(true);
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onKeyEvent(CefBrowser browser, CefKeyboardHandler.CefKeyEvent event) {
                    if (browser != MonacoEditorPane.this.browser
                            || event.type != CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN) {
                        return false;
                    }
                    MonacoEditorPane activePane = sharedBrowser.getActivePane();
                    if (activePane == null) {
                        return false;
                    }
                    // The same press reaches onKeyEvent after onPreKeyEvent consumed it, and the
                    // stored pair identifies it. For example, a bridged key handled in
                    // onPreKeyEvent stores its code and modifiers; the next onKeyEvent with the
                    // same pair returns true and resets both to -1, so the action runs once.
                    if (event.windows_key_code == activePane.lastPreHandledKeyCode && event.modifiers == activePane.lastPreHandledModifiers) {
                        activePane.lastPreHandledKeyCode = -1;
                        activePane.lastPreHandledModifiers = -1;
                        return true;
                    }
                    return activePane.handleBrowserShortcut(event);
                }
            });
            // Only main-frame loads count, so a subframe load never resets the readiness of the
            // panes.
            cefPanel.addLoadHandler(new CefLoadHandlerAdapter() {
                @Override
                public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
                    if (browser == MonacoEditorPane.this.browser && frame.isMain()) {
                        // Load end only marks the page as loaded, because models are created later
                        // on the monacoReady message. The undo state and any pending focus request
                        // are then refreshed on the Swing thread.
                        sharedBrowser.loadFinished();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                MonacoEditorPane activePane = sharedBrowser.getActivePane();
                                if (activePane != null) {
                                    activePane.updateUndoRedoState();
                                    activePane.focusMonacoIfRequested();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onLoadStart(CefBrowser browser, CefFrame frame, CefRequest.TransitionType transitionType) {
                    if (browser == MonacoEditorPane.this.browser && frame.isMain()) {
                        sharedBrowser.loadStarted();
                    }
                }
            });
        }

        // Each Swing edit is pushed to Monaco first; then the line-number options and the
        // language-server index are refreshed.
        documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                onDocumentInsert(event.getOffset(), event.getLength());
                updateLineNumberOptions();
                indexDocument();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                onDocumentRemove(event.getOffset(), event.getLength());
                updateLineNumberOptions();
                indexDocument();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                // Attribute-only changes do not affect Monaco text.
            }
        };
        // The editor component wraps the host panel. Registration comes before activation, because
        // SharedBrowser.activate ignores panes that are not in its list.
        setEditorComponent(new EditorComponent(this, browserHost));
        sharedBrowser.register(this);
        if (isFirstBrowserView) {
            // Only the first pane of a window activates itself here. Later panes become active
            // when their tab gets focus.
            sharedBrowser.activate(this);
        }
        attachDocumentListener(getDocument());
        // Undo and redo are sent to the page, so the Swing document's undo manager is disabled for
        // every document this pane shows.
        disableReplicaUndoManager(getDocument());
        // Window shortcut installation is deferred to a later turn of the event queue.
        // installWindowShortcuts has no effect while no root pane can be found for the editor.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                installWindowShortcuts();
            }
        });
        indexDocument();
        // Last step of init: if the page is already ready, the model is created or adopted now;
        // otherwise onMonacoReady does it.
        sharedBrowser.paneConstructed(this);
    }

    /**
     * Model ids in the page are this pane's UUID string. getPane matches document-targeted
     * messages against this value.
     */
    private String getMonacoDocumentId() {
        return getUUID().toString();
    }

    /**
     * Non-Scilab documents always count as clean; a Scilab document is clean unless its content is
     * marked modified.
     */
    private boolean isDocumentClean() {
        // Lazy Monaco document creation must keep the saved state instead of marking the text dirty.
        return !(getDocument() instanceof ScilabDocument) || !((ScilabDocument) getDocument()).isContentModified();
    }

    /**
     * Run by the active pane when the page first becomes ready. It fills the page's initial model
     * through SetValue, sends options, shortcuts, LSP and DAP configuration, then gives that model
     * this pane's id with AdoptInitialDocument. The initialDocumentAdopted flag limits this to
     * once per page load; other panes create their own models.
     */
    private void initializeSharedBrowser() {
        if (!browserReady || sharedBrowser.initialDocumentAdopted) {
            return;
        }
        syncDocumentToMonaco();
        applyDisplayOptions();
        configureShortcuts();
        configureLsp();
        configureDap();
        browser.executeJavaScript("window.SciNotesMonacoAdoptInitialDocument("
                + quoteJs(getMonacoDocumentId()) + ", " + quoteJs(getDocumentUri()) + ", "
                + documentRevision + ", " + isDocumentClean() + ", " + !isEditable() + ");", browser.getURL(), 1);
        // The flags are set before joinSharedHistory and the pending reveal, because both check
        // monacoDocumentCreated.
        monacoDocumentCreated = true;
        sharedBrowser.initialDocumentAdopted = true;
        joinSharedHistory(true);
        updateAnchorDecorations();
        updateReadOnlyState();
        revealPendingLine();
        syncDapDocument();
    }

    /**
     * Creates a separate model holding this pane's full text, revision, clean state and read-only
     * flag. It returns early when the page is not ready, the model already exists or the pane has
     * no UUID, so repeated calls are harmless.
     */
    private void createMonacoDocument() {
        if (!browserReady || monacoDocumentCreated || getUUID() == null) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoCreateDocument("
                + quoteJs(getMonacoDocumentId()) + ", " + quoteJs(getDocumentUri()) + ", "
                + quoteJs(getDocumentText()) + ", " + documentRevision + ", "
                + isDocumentClean() + ", " + !isEditable() + ");", browser.getURL(), 1);
        monacoDocumentCreated = true;
        joinSharedHistory(true);
        syncDapDocument();
    }

    /**
     * Shows this pane's model in the page, creating it first if needed, and sends its display
     * options and anchors; a reveal that arrived while the pane was hidden is then carried out.
     */
    private void selectMonacoDocument() {
        if (!browserReady) {
            return;
        }
        createMonacoDocument();
        browser.executeJavaScript("window.SciNotesMonacoSelectDocument("
                + quoteJs(getMonacoDocumentId()) + ", {\"options\":" + getDisplayOptionsConfiguration()
                + ",\"anchors\":" + getAnchorConfiguration() + "});", browser.getURL(), 1);
        revealPendingLine();
    }

    /**
     * The document's breakpoints are removed in the page before the model is closed. The flag is
     * cleared so a later createMonacoDocument makes a new model.
     */
    private void closeMonacoDocument() {
        if (getUUID() == null) {
            return;
        }
        removeDapDocument();
        browser.executeJavaScript("window.SciNotesMonacoCloseDocument("
                + quoteJs(getMonacoDocumentId()) + ");", browser.getURL(), 1);
        monacoDocumentCreated = false;
    }

    /**
     * The listener moves from the old document to the new one, the new text replaces the Monaco
     * model through a full sync, and the document is reindexed.
     */
    @Override
    public void setDocument(Document document) {
        detachDocumentListener(getDocument());
        super.setDocument(document);
        attachDocumentListener(document);
        disableReplicaUndoManager(document);
        syncDocumentToMonaco();
        indexDocument();
    }

    /**
     * Before the rename, the page prepares the document breakpoints for saving and the old saved
     * path is kept. After it, the model gets its new URI, rejoins shared history without adopting
     * content, and the store copies breakpoints from old to new path when both paths name existing
     * files and differ. For example, a.sce saved as b.sce copies a.sce's entry to b.sce.
     */
    @Override
    public void setName(String name) {
        boolean hasManagedDocument = sharedBrowser != null && browserReady && monacoDocumentCreated && getUUID() != null;
        String oldSourcePath = hasManagedDocument ? getSavedSourcePath() : "";
        if (hasManagedDocument) {
            prepareDapBreakpointsForSave();
        }
        super.setName(name);
        if (hasManagedDocument) {
            browser.executeJavaScript("window.SciNotesMonacoRenameDocument("
                    + quoteJs(getMonacoDocumentId()) + ", " + quoteJs(getDocumentUri()) + ");", browser.getURL(), 1);
            joinSharedHistory(false);
            String sourcePath = getSavedSourcePath();
            if (!oldSourcePath.isEmpty() && !sourcePath.isEmpty() && !oldSourcePath.equals(sourcePath)
                    && SciNotesDapManager.getEndpoint() != null) {
                SciNotesBreakpointStore.getInstance().copy(oldSourcePath, sourcePath);
            }
            syncDapDocument();
        }
        updateFileWatch();
        indexDocument();
    }

    private void updateFileWatch() {
        // Re-targets the file watch when the file name changes.
        File file = getName() == null || getName().isEmpty() ? null : new File(getName());
        // Nothing happens when the old and new files are equal, including when both are null.
        // Otherwise the old watch is dropped before the new one is added.
        if (watchedFile == null ? file == null : watchedFile.equals(file)) {
            return;
        }
        if (watchedFile != null) {
            SciNotesFileWatcher.unwatch(watchedFile);
        }
        watchedFile = file;
        if (watchedFile != null) {
            SciNotesFileWatcher.watch(watchedFile);
        }
    }

    /**
     * Called when a watched file changed on disk. If any pane showing the file
     * has unsaved edits, every pane reports the external modification; otherwise
     * the content is reloaded in place, once per shared browser.
     */
    static void fileChangedOnDisk(File file) {
        // Panes are found by canonical path, the same key that getSharedDocumentKey computes; the
        // absolute path is used when canonicalisation fails.
        String key;
        try {
            key = file.getCanonicalPath();
        } catch (IOException e) {
            key = file.getAbsolutePath();
        }
        List<MonacoEditorPane> panes = getPanesForFile(key);
        if (panes.isEmpty()) {
            return;
        }
        // A deleted file is not reloaded; instead every pane of it is marked as modified.
        if (!file.exists()) {
            for (MonacoEditorPane pane : panes) {
                pane.reportFileRemoved();
            }
            return;
        }
        // checkExternalModif is called on every pane, because the |= operator does not
        // short-circuit. One changed timestamp is enough to go on, and with none the event is
        // ignored.
        boolean timestampChanged = false;
        boolean anyModified = false;
        for (MonacoEditorPane pane : panes) {
            timestampChanged |= pane.checkExternalModif();
            Document document = pane.getDocument();
            anyModified |= (document instanceof ScilabDocument) && ((ScilabDocument) document).isContentModified();
        }
        if (!timestampChanged) {
            return;
        }
        if (anyModified) {
            for (MonacoEditorPane pane : panes) {
                pane.reportExternalModification();
            }
        } else {
            reloadFromDisk(file, panes);
        }
    }

    /**
     * Reloads the content of an unmodified file into every pane of the
     * document. On failure the panes are left untouched.
     */
    private static boolean reloadFromDisk(File file, List<MonacoEditorPane> panes) {
        MonacoEditorPane reference = panes.get(0);
        // The file is read once, into a scratch document, through the first pane's editor kit. Its
        // text, encoding, EOL and binary flag are then applied to every pane.
        ScilabDocument scilabDocument = new ScilabDocument(false);
        String newText;
        try {
            ((ScilabEditorKit) reference.getEditorKit()).read(reference.getEditor(), file, scilabDocument, 0);
            newText = scilabDocument.getText(0, scilabDocument.getLength());
        } catch (IOException | BadLocationException | RuntimeException e) {
            System.err.println(e);
            return false;
        }
        // Each pane stores the new timestamp both as its base last-modified time and as
        // lastMonacoExternalModification, so handleExternalModification does not prompt for this
        // change.
        long lastModification = file.lastModified();
        boolean isWritable = file.canWrite();
        List<SharedBrowser> updatedBrowsers = new ArrayList<>();
        for (MonacoEditorPane pane : panes) {
            ScilabDocument document = pane.getDocument() instanceof ScilabDocument ? (ScilabDocument) pane.getDocument() : null;
            if (document != null) {
                document.setEncoding(scilabDocument.getEncoding());
                document.setEOL(scilabDocument.getEOL());
                if (scilabDocument.getBinary()) {
                    pane.setBinary(true);
                }
            }
            pane.setLastModified(lastModification);
            pane.lastMonacoExternalModification = lastModification;
            pane.setReadOnly(!isWritable);
            // Only the first ready pane of each shared browser receives the new text, applied in
            // the page as an edit with true as the last argument. The Java documents are not
            // written directly here.
            if (!updatedBrowsers.contains(pane.sharedBrowser) && pane.browserReady && pane.monacoDocumentCreated) {
                updatedBrowsers.add(pane.sharedBrowser);
                pane.browser.executeJavaScript("window.SciNotesMonacoApplyContentAsEdit("
                        + quoteJs(pane.getMonacoDocumentId()) + ", " + quoteJs(newText) + ", true);", pane.browser.getURL(), 1);
            }
            SciNotes editor = pane.getEditor();
            if (editor != null && editor.getTextPane() == pane) {
                editor.getInfoBar().setText(pane.getInfoBarText());
            }
            pane.updateAnchorDecorations();
        }
        return true;
    }

    /**
     * Only the pane currently shown in its window writes the notice to the info bar.
     */
    private void reportExternalModification() {
        SciNotes editor = getEditor();
        if (editor != null && editor.getTextPane() == this) {
            editor.getInfoBar().setText(SciNotesMessages.EXTERNAL_MODIFICATION_INFO);
        }
    }

    /**
     * The page is told to forget the saved version, and an unmodified document is marked modified
     * with its title refreshed, so the lost file shows as unsaved.
     */
    private void reportFileRemoved() {
        if (browserReady && monacoDocumentCreated) {
            browser.executeJavaScript("window.SciNotesMonacoForgetSavedVersion("
                    + quoteJs(getMonacoDocumentId()) + ");", browser.getURL(), 1);
        }
        Document document = getDocument();
        if (document instanceof ScilabDocument && !((ScilabDocument) document).isContentModified()) {
            ((ScilabDocument) document).setContentModified(true);
            updateTitle();
        }
        SciNotes editor = getEditor();
        if (editor != null && editor.getTextPane() == this) {
            editor.getInfoBar().setText(SciNotesMessages.EXTERNAL_MODIFICATION_INFO);
        }
    }

    /**
     * Returns null for untitled panes. Such panes therefore never share history, reload from disk
     * or count as open elsewhere.
     */
    private String getSharedDocumentKey() {
        String name = getName();
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (!name.equals(sharedDocumentName)) {
            File file = new File(name);
            try {
                sharedDocumentKey = file.getCanonicalPath();
            } catch (IOException e) {
                sharedDocumentKey = file.getAbsolutePath();
            }
            sharedDocumentName = name;
        }
        return sharedDocumentKey;
    }

    /**
     * The browsers are copied under the lock and iterated outside it. Disposed panes and split
     * secondaries are left out. A null key gives an empty list.
     */
    private static List<MonacoEditorPane> getPanesForFile(String key) {
        List<MonacoEditorPane> panes = new ArrayList<>();
        if (key == null) {
            return panes;
        }
        List<SharedBrowser> browsers = new ArrayList<>();
        synchronized (SHARED_BROWSERS) {
            browsers.addAll(SHARED_BROWSERS.values());
        }
        for (SharedBrowser browser : browsers) {
            for (MonacoEditorPane pane : browser.panes) {
                if (!pane.browserDisposed && pane.splitPrimary == null && key.equals(pane.getSharedDocumentKey())) {
                    panes.add(pane);
                }
            }
        }
        return panes;
    }

    /**
     * Every SharedBrowser except this pane's own, copied under the map lock.
     */
    private List<SharedBrowser> getOtherSharedBrowsers() {
        List<SharedBrowser> browsers = new ArrayList<>();
        synchronized (SHARED_BROWSERS) {
            for (SharedBrowser browser : SHARED_BROWSERS.values()) {
                if (browser != sharedBrowser) {
                    browsers.add(browser);
                }
            }
        }
        return browsers;
    }

    /**
     * Marks the document shared with the panes of the same file in other browsers,
     * optionally adopting the content of the first one found.
     */
    private void joinSharedHistory(boolean determineOrigin) {
        // In each other window, the first ready pane of the file is marked shared. This pane is
        // marked shared only when at least one was found. With determineOrigin set, this model
        // also takes the text of the first such pane, in the map's iteration order.
        String key = getSharedDocumentKey();
        if (key == null) {
            return;
        }
        MonacoEditorPane origin = null;
        for (SharedBrowser browser : getOtherSharedBrowsers()) {
            MonacoEditorPane otherPane = browser.getSharedDocumentPane(key);
            if (otherPane != null) {
                otherPane.setSharedDocument(true);
                if (origin == null) {
                    origin = otherPane;
                }
            }
        }
        if (origin != null) {
            setSharedDocument(true);
            if (determineOrigin) {
                adoptSharedContent(origin);
            }
        }
    }

    /**
     * Sends the origin's Java-side text, and only when it differs from this pane's text.
     */
    private void adoptSharedContent(MonacoEditorPane origin) {
        if (!browserReady || !monacoDocumentCreated) {
            return;
        }
        String originValue = origin.getDocumentText();
        if (originValue != null && !originValue.equals(getDocumentText())) {
            browser.executeJavaScript("window.SciNotesMonacoAdoptSharedContent("
                    + quoteJs(getMonacoDocumentId()) + ", " + quoteJs(originValue) + ");", browser.getURL(), 1);
        }
    }

    /**
     * Tells the page whether this model's undo history is shared with other windows; ignored until
     * the model exists.
     */
    private void setSharedDocument(boolean shared) {
        if (browserReady && monacoDocumentCreated && !browserDisposed) {
            browser.executeJavaScript("window.SciNotesMonacoSetSharedDocument("
                    + quoteJs(getMonacoDocumentId()) + ", " + shared + ");", browser.getURL(), 1);
        }
    }

    /**
     * Marks every other tracked pane of the file saved.
     */
    public void acknowledgeSharedSave(File file) {
        String key = getSharedDocumentKey();
        if (key == null || file == null) {
            return;
        }
        // The digest is computed from this pane's text, so each other pane's Monaco model is
        // marked saved at the version matching what was written.
        long savedModification = file.lastModified();
        String digest = contentDigest(getDocumentText());
        for (MonacoEditorPane pane : getPanesForFile(key)) {
            if (pane != this) {
                pane.acknowledgeSave(savedModification, digest);
            }
        }
    }

    /**
     * Whether the document is currently open in another Monaco pane.
     *
     * @param considerOtherBrowsersOnly ignore panes of the same Monaco browser instance
     *        and consider only other browser instances
     * @return {@code true} if another pane of the file was found
     */
    public boolean isOpenInAnotherPane(boolean considerOtherBrowsersOnly) {
        // An untitled pane has a null key and gets an empty list, so it returns false.
        for (MonacoEditorPane pane : getPanesForFile(getSharedDocumentKey())) {
            if (pane != this && (!considerOtherBrowsersOnly || pane.sharedBrowser != sharedBrowser)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the saved timestamp as both modification times, clears the modified flag, refreshes
     * the title and marks the Monaco version with the given digest as saved.
     */
    private void acknowledgeSave(long savedModification, String digest) {
        setLastModified(savedModification);
        lastMonacoExternalModification = savedModification;
        Document document = getDocument();
        if (document instanceof ScilabDocument && ((ScilabDocument) document).isContentModified()) {
            ((ScilabDocument) document).setContentModified(false);
        }
        updateTitle();
        markMonacoSaved(digest);
    }

    /**
     * Forwards a history change from this page to the pane of the same file in each other window.
     * If at least one pane received it, this pane is recorded as the file's last origin for
     * repairs; if none did, this model is marked unshared and the origin entry is removed.
     */
    private void relaySharedHistory(String change) {
        String key = getSharedDocumentKey();
        if (key == null || browserDisposed) {
            return;
        }
        boolean relayed = false;
        for (SharedBrowser browser : getOtherSharedBrowsers()) {
            MonacoEditorPane otherPane = browser.getSharedDocumentPane(key);
            if (otherPane != null) {
                otherPane.browser.executeJavaScript("window.SciNotesMonacoApplySharedHistory("
                        + quoteJs(otherPane.getMonacoDocumentId()) + ", " + quoteJs(change) + ");", otherPane.browser.getURL(), 1);
                relayed = true;
            }
        }
        if (relayed) {
            SHARED_HISTORY_ORIGINS.put(key, this);
        } else {
            setSharedDocument(false);
            SHARED_HISTORY_ORIGINS.remove(key);
        }
    }

    /**
     * Logs the divergence, then resets this model to the text of the pane that last relayed
     * history for the file. Nothing is sent when there is no origin, when this pane is the origin,
     * or when the origin is disposed.
     */
    private void repairSharedDocument(String reason) {
        String key = getSharedDocumentKey();
        System.err.println("SciNotes: undo history of " + key + " diverged between windows: " + reason);
        MonacoEditorPane origin = key == null ? null : SHARED_HISTORY_ORIGINS.get(key);
        if (origin == null || origin == this || origin.browserDisposed || !browserReady || !monacoDocumentCreated) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoRepairSharedDocument("
                + quoteJs(getMonacoDocumentId()) + ", " + quoteJs(origin.getDocumentText()) + ");",
                browser.getURL(), 1);
    }

    /**
     * Keeps the language server's index in step with this pane. A non-Scilab name gives a null
     * URI, which removes the previous entry and indexes nothing: renaming a.sce to a.txt removes
     * a.sce's URI. Each reindex sends the next version number, 1, 2, 3 and so on.
     */
    private void indexDocument() {
        if (getDocument() == null || getUUID() == null || SciNotesLspManager.getOrStartEndpoint() == null) {
            return;
        }

        String documentUri = isScilabDocument() ? getDocumentUri() : null;
        if (indexedDocumentUri != null && !indexedDocumentUri.equals(documentUri)) {
            SciNotesLspJNI.removeIndexedDocument(indexedDocumentUri);
        }
        indexedDocumentUri = documentUri;
        if (documentUri != null) {
            SciNotesLspJNI.indexDocument(documentUri, getDocumentText(), ++indexedDocumentVersion);
        }
    }

    /**
     * Untitled documents count as Scilab. Otherwise the lower-cased name is tested for a suffix
     * from SciNotes.getScilabExtensions, so A.SCE matches when .sce is in that list.
     */
    private boolean isScilabDocument() {
        String name = getName();
        if (name == null || name.isEmpty()) {
            return true;
        }

        String lowerCaseName = name.toLowerCase();
        for (String extension : SciNotes.getScilabExtensions()) {
            if (lowerCaseName.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private void disableReplicaUndoManager(Document document) {
        if (document instanceof ScilabDocument) {
            ((ScilabDocument) document).disableUndoManager();
        }
    }

    /**
     * Acts only for the pane whose component is the selected tab. It activates this pane in the
     * browser, makes its document and editor current, refreshes the view if another pane was
     * active, checks for a disk change and asks the page for the undo state.
     */
    @Override
    public void updateInfosWhenFocused() {
        SciNotes editor = getEditor();
        if (browserDisposed || editor == null || editor.getInfoBar() == null) {
            return;
        }
        if (getSelectedEditorComponentIndex(editor) < 0) {
            return;
        }

        boolean wasActiveBrowserPane = sharedBrowser.getActivePane() == this;
        sharedBrowser.activate(this);
        // The cast requires the pane's document to be a ScilabDocument at this point.
        ScilabDocument document = (ScilabDocument) getDocument();
        document.setFocused(true);
        SciNotes.setEditor(editor);
        document.getUndoManager().enableUndoRedoButtons();
        if (!wasActiveBrowserPane) {
            refreshMonacoView();
        }
        handleExternalModification(editor);
        updateUndoRedoState();
    }

    /**
     * Forces a full repaint and layout of the browser view.
     */
    private void refreshMonacoView() {
        if (browserDisposed) {
            return;
        }
        browserHost.revalidate();
        browserHost.repaint();
        cefPanel.revalidate();
        cefPanel.repaint();
        browser.getUIComponent().revalidate();
        browser.getUIComponent().repaint();
        // The page's own layout is run a turn later, after Swing has laid out the host, and only
        // while the panel is showing.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (!browserReady || browserDisposed || !cefPanel.isShowing()) {
                    return;
                }
                browser.executeJavaScript("window.SciNotesMonacoLayout();", browser.getURL(), 1);
            }
        });
    }

    /**
     * Returns the tab index only when this pane's component is the selected tab; otherwise, or
     * when there is no tab pane, it returns -1.
     */
    private int getSelectedEditorComponentIndex(SciNotes editor) {
        if (editor.getTabPane() == null || getEditorComponent() == null) {
            return -1;
        }
        int editorIndex = editor.getTabPane().indexOfComponent(getEditorComponent());
        if (editorIndex < 0 || editor.getTabPane().getSelectedComponent() != getEditorComponent()) {
            return -1;
        }
        return editorIndex;
    }

    /**
     * Without a disk change newer than the one already handled, the info bar shows the normal
     * text. Otherwise it shows the external-modification notice and, unless a prompt is already
     * open, asks whether to reload. The timestamp is recorded whatever the answer, so each change
     * prompts once.
     */
    private void handleExternalModification(SciNotes editor) {
        long lastModification = getLastModification();
        if (!checkExternalModif() || lastMonacoExternalModification >= lastModification) {
            editor.getInfoBar().setText(getInfoBarText());
            return;
        }
        editor.getInfoBar().setText(SciNotesMessages.EXTERNAL_MODIFICATION_INFO);
        if (externalReloadPromptActive) {
            return;
        }

        externalReloadPromptActive = true;
        try {
            ScilabModalDialog.AnswerOption answer = ScilabModalDialog.show(editor, String.format(SciNotesMessages.ASK_TO_RELOAD, getShortName()),
                                                         SciNotesMessages.RELOAD, ScilabModalDialog.IconType.QUESTION_ICON, ScilabModalDialog.ButtonType.YES_NO);
            if (answer == ScilabModalDialog.AnswerOption.YES_OPTION) {
                int editorIndex = editor.getTabPane().indexOfComponent(getEditorComponent());
                if (editorIndex >= 0) {
                    editor.reload(editorIndex);
                }
            }
            lastMonacoExternalModification = lastModification;
        } finally {
            externalReloadPromptActive = false;
        }
    }

    private void updateUndoRedoButtons(boolean undoAvailable, boolean redoAvailable) {
        SciNotes editor = getEditor();
        if (editor != null) {
            editor.enableUndoButton(undoAvailable);
            editor.enableRedoButton(redoAvailable);
        }
    }

    /**
     * Mirrors the new read-only state into the Monaco model.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        updateReadOnlyState();
    }

    /**
     * Reloads every pane of the file, or only this pane when none is found for its key. It fails
     * without touching any pane when the file is missing or unreadable.
     */
    boolean reloadFileInPlace() {
        String name = getName();
        if (name == null) {
            return false;
        }
        File file = new File(name);
        if (!file.exists() || !file.canRead()) {
            return false;
        }
        List<MonacoEditorPane> panes = getPanesForFile(getSharedDocumentKey());
        if (panes.isEmpty()) {
            panes.add(this);
        }
        return reloadFromDisk(file, panes);
    }

    @Override
    public void resetFont() {
        super.resetFont();
        applyDisplayOptions();
    }

    /**
     * Display-related changes resend the Monaco options. A keymap change rebuilds both the page's
     * shortcut table and the Swing window bindings.
     */
    @Override
    public void configurationChanged(SciNotesConfiguration.Conf conf) {
        super.configurationChanged(conf);
        if (conf.display || conf.font || conf.colors || conf.systemfont) {
            applyDisplayOptions();
        }
        if (conf.keymap) {
            configureShortcuts();
            installWindowShortcuts();
        }
    }

    @Override
    public void activateHelpOnTyping() {
        super.activateHelpOnTyping();
        // Monaco applies the autocomplete configuration settings through its options.
        applyDisplayOptions();
    }

    /**
     * The reveal is queued and is dropped if another reveal was counted in between. For example,
     * revealRequests is 4 when the task is queued; if scrollTextToLineNumber runs first, the
     * counter becomes 5 and the task does nothing.
     */
    @Override
    public void init(final int pos) {
        super.init(pos);
        final int requests = revealRequests;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (revealRequests == requests) {
                    revealLine(pos);
                }
            }
        });
    }

    /**
     * Swing focus goes to the host first. The Monaco focus request is then recorded, and carried
     * out at once if the pane is ready and selected, otherwise later.
     */
    @Override
    public void requestFocus() {
        super.requestFocus();
        browserHost.requestFocus();
        updateInfosWhenFocused();
        focusRequested = true;
        focusMonacoIfRequested();
    }

    /**
     * Success is reported when either the base request or the host request succeeded.
     */
    @Override
    public boolean requestFocusInWindow() {
        boolean swingFocused = super.requestFocusInWindow();
        boolean browserFocused = browserHost.requestFocusInWindow();
        updateInfosWhenFocused();
        focusRequested = true;
        focusMonacoIfRequested();
        return browserFocused || swingFocused;
    }

    /**
     * Every line-number scroll variant below reveals the line in Monaco and ignores its extra
     * flags and file name.
     */
    @Override
    public void scrollTextToLineNumber(int lineNumber, boolean interactive) {
        revealLineNumber(lineNumber);
    }

    @Override
    public void scrollTextToLineNumber(int lineNumber, boolean applyViewportDimensionLimit, boolean justify, boolean interactive) {
        revealLineNumber(lineNumber);
    }

    @Override
    public void scrollTextToLineNumberInWhereami(int lineNumber, String fileName, boolean interactive) {
        revealLineNumber(lineNumber);
    }

    @Override
    public void scrollTextToLineNumberInWhereami(int lineNumber, String fileName, boolean applyViewportDimensionLimit, boolean justify, boolean interactive) {
        revealLineNumber(lineNumber);
    }

    @Override
    public void scrollTextToPos(int pos) {
        scrollTextToPos(pos, true, false);
    }

    /**
     * With restrainedToLineLayout set, the Swing caret moves as well; the Monaco cursor is moved
     * to the offset in both cases.
     */
    @Override
    public void scrollTextToPos(int pos, boolean restrainedToLineLayout, boolean allowsInsets) {
        if (restrainedToLineLayout) {
            setCaretPosition(pos);
        }
        setMonacoPosition(pos);
    }

    /**
     * URL and mail tokens from the lexer are kept. Otherwise, a URL or mail address found by
     * scanning the plain text around pos replaces the lexer's answer.
     */
    @Override
    public KeywordEvent getKeywordEvent(int pos) {
        KeywordEvent keywordEvent = super.getKeywordEvent(pos);
        // 20: URL, 21: mail
        if (keywordEvent.getType() == ScilabLexerConstants.URL || keywordEvent.getType() == ScilabLexerConstants.MAIL) {
            return keywordEvent;
        }

        KeywordEvent urlKeywordEvent = getUrlKeywordEvent(pos);
        if (urlKeywordEvent != null) {
            return urlKeywordEvent;
        }
        return keywordEvent;
    }

    /**
     * Always passes true for allowPrevious, whatever the caller asked for.
     */
    @Override
    public KeywordEvent getKeywordEvent(boolean allowPrevious, boolean matchAtStart) {
        return super.getKeywordEvent(true, matchAtStart);
    }

    /**
     * Always passes true to the base method, whatever inContextMenu is.
     */
    @Override
    public String getHelpableKeyword(boolean inContextMenu) {
        return super.getHelpableKeyword(true);
    }

    /**
     * Blank lines at the start and end of the code to execute are removed; see trimBlankEdgeLines.
     */
    @Override
    public String getCodeToExecute() {
        return trimBlankEdgeLines(super.getCodeToExecute());
    }

    /**
     * When the base class returns no rectangle, a 1 by 16 rectangle at the last context-menu point
     * is returned, so callers that place popups still get a position.
     */
    @Override
    public Rectangle2D modelToView2D(int pos) throws BadLocationException {
        Rectangle2D view2D = super.modelToView2D(pos);
        if (view2D != null) {
            return view2D;
        }
        Point mousePoint = lastContextMenuPoint == null ? new Point() : lastContextMenuPoint;
        return new Rectangle(mousePoint.x, mousePoint.y, 1, 16);
    }

    @Override
    public Point getMousePoint() {
        return new Point(lastContextMenuPoint);
    }

    /**
     * Order of cleanup: the definition origin is taken first; then the index entry, document
     * listener and file watch are removed, this pane is dropped as a history origin, its browser
     * registration is released and the base pane closes. A turn later, the origin tab is selected
     * again if it is still in the window.
     */
    @Override
    public void close() {
        SciNotes activeEditor = getEditor();
        ScilabEditorPane origin = definitionOrigin;
        definitionOrigin = null;
        if (indexedDocumentUri != null) {
            SciNotesLspJNI.removeIndexedDocument(indexedDocumentUri);
            indexedDocumentUri = null;
        }
        detachDocumentListener(getDocument());
        if (watchedFile != null) {
            SciNotesFileWatcher.unwatch(watchedFile);
            watchedFile = null;
        }
        // The iterator is needed because one pane can be recorded under several file keys, for
        // example after a rename.
        for (Iterator<MonacoEditorPane> iterator = SHARED_HISTORY_ORIGINS.values().iterator(); iterator.hasNext();) {
            if (iterator.next() == this) {
                iterator.remove();
            }
        }
        disposeBrowser();
        super.close();
        if (activeEditor != null && origin != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    int editorIndex = activeEditor.getTabPane().indexOfComponent(origin.getEditorComponent());
                    if (editorIndex >= 0) {
                        activeEditor.getTabPane().setSelectedIndex(editorIndex);
                    }
                }
            });
        }
    }

    @Override
    public void destroy() {
        close();
    }

    /**
     * Runs once. Clearing browserReady first makes later calls that talk to the page return early.
     * A split secondary leaves the split before unregistering; unregistering closes its model and,
     * for the last pane, disposes the browser.
     */
    private void disposeBrowser() {
        if (browserDisposed) {
            return;
        }
        browserDisposed = true;
        browserReady = false;
        if (splitPrimary != null) {
            exitSplitView();
        }
        sharedBrowser.unregister(this);
    }

    /**
     * Returns the primary pane of the split session this pane belongs to, or null.
     */
    private MonacoEditorPane splitPrimaryPane() {
        if (splitPrimary != null) {
            return splitPrimary;
        }
        // This pane is the primary when its split partner is a Monaco secondary pointing to it.
        return splitSecondaryPane() != null ? this : null;
    }

    /**
     * Returns the secondary pane of the split session this pane belongs to, or null.
     */
    private MonacoEditorPane splitSecondaryPane() {
        if (splitPrimary != null) {
            return this;
        }
        // A primary counts as such only when the other pane of the split is a Monaco pane whose
        // splitPrimary points back to this one.
        ScilabEditorPane other = getOtherPaneInSplit();
        return (other instanceof MonacoEditorPane && ((MonacoEditorPane) other).splitPrimary == this)
            ? (MonacoEditorPane) other : null;
    }

    /**
     * Used when a pane must be shown without going through the focus path; disposed panes are
     * ignored.
     */
    void activateInSharedBrowser() {
        if (!browserDisposed) {
            sharedBrowser.activate(this);
        }
    }

    /**
     * The secondary drops its own model, because both halves of the split show the primary's
     * model; the browser then switches to split mode.
     */
    void enterSplitView(MonacoEditorPane primary) {
        splitPrimary = primary;
        if (monacoDocumentCreated) {
            closeMonacoDocument();
        }
        sharedBrowser.activateSplit(primary, this);
    }

    /**
     * Collapses the split and makes the primary the active pane again, then forgets the link.
     */
    private void exitSplitView() {
        sharedBrowser.deactivateSplit(splitPrimary);
        splitPrimary = null;
    }

    /**
     * Handlers that touch Swing are queued on the event thread. A DAP execution end is handled at
     * once, an openUrl goes to openInUserBrowser, which queues itself, and a zoom step is parsed
     * before queuing, so a malformed number is dropped. The prefix tests do not overlap:
     * openUrlAt: does not start with openUrl:, nor historyMismatch: with history:.
     */
    private void handleMessage(String message) {
        if (message == null) {
            return;
        }
        if (message.startsWith(APPLY_EDIT_MESSAGE_PREFIX)) {
            final String payload = message.substring(APPLY_EDIT_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    applyEditFromMonaco(payload);
                }
            });
        } else if (message.startsWith(SHARED_HISTORY_MESSAGE_PREFIX)) {
            final String history = message.substring(SHARED_HISTORY_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    relaySharedHistory(history);
                }
            });
        } else if (message.startsWith(SHARED_HISTORY_MISMATCH_MESSAGE_PREFIX)) {
            final String reason = message.substring(SHARED_HISTORY_MISMATCH_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    repairSharedDocument(reason);
                }
            });
        } else if (message.startsWith(UNDO_STATE_MESSAGE_PREFIX)) {
            final String state = message.substring(UNDO_STATE_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateUndoRedoStateFromMonaco(state);
                }
            });
        } else if (message.startsWith(MODIFIED_STATE_MESSAGE_PREFIX)) {
            // Parsed with Boolean.parseBoolean, so anything other than true, in any case, means
            // clean. The flag and the title change only when the state actually differs.
            final boolean isDirty = Boolean.parseBoolean(message.substring(MODIFIED_STATE_MESSAGE_PREFIX.length()));
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Document document = getDocument();
                    if (document instanceof ScilabDocument && ((ScilabDocument) document).isContentModified() != isDirty) {
                        ((ScilabDocument) document).setContentModified(isDirty);
                        updateTitle();
                    }
                }
            });
        } else if (message.startsWith(DAP_BREAKPOINTS_MESSAGE_PREFIX)) {
            final String payload = message.substring(DAP_BREAKPOINTS_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    persistBreakpointsFromMonaco(payload);
                }
            });
        } else if (DAP_EXECUTION_ENDED_MESSAGE_PREFIX.equals(message)) {
            // Runs on the calling thread, without being queued.
            ScilabInterpreterManagement.releaseAbortedScilabExecs();
        } else if (message.startsWith(CONTEXT_MENU_MESSAGE_PREFIX)) {
            final String payload = message.substring(CONTEXT_MENU_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showContextMenuFromMonaco(payload);
                }
            });
        } else if (message.startsWith(SPLIT_SIZE_MESSAGE_PREFIX)) {
            final String payload = message.substring(SPLIT_SIZE_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    resizeSplitFromMonaco(payload);
                }
            });
        } else if (CONTEXT_MENU_CLOSE_MESSAGE.equals(message)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    hideActiveContextMenu();
                }
            });
        } else if (message.startsWith(COPY_HTML_WITH_LINE_NUMBERS_MESSAGE_PREFIX)) {
            final String html = message.substring(COPY_HTML_WITH_LINE_NUMBERS_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    copyAsHtmlWithLineNumbers(html);
                }
            });
        } else if (message.startsWith(OPEN_URL_MESSAGE_PREFIX)) {
            openInUserBrowser(message.substring(OPEN_URL_MESSAGE_PREFIX.length()));
        } else if (message.startsWith(OPEN_URL_AT_MESSAGE_PREFIX)) {
            final String offset = message.substring(OPEN_URL_AT_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    openUrlAt(offset);
                }
            });
        } else if (message.startsWith(DAP_STOPPED_MESSAGE_PREFIX)) {
            final String payload = message.substring(DAP_STOPPED_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    revealStoppedSource(payload);
                }
            });
        } else if (message.startsWith(OPEN_DEFINITION_MESSAGE_PREFIX)) {
            final String payload = message.substring(OPEN_DEFINITION_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    openDefinition(payload);
                }
            });
        } else if (DROP_FILES_MESSAGE.equals(message)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    openDroppedFiles();
                }
            });
        } else if (message.startsWith(SHORTCUT_MESSAGE_PREFIX)) {
            final String bridge = message.substring(SHORTCUT_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dispatchShortcut(bridge);
                }
            });
        } else if (FOCUS_IN_MESSAGE.equals(message)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    focusBrowserFromMonaco();
                }
            });
        } else if (message.startsWith(SELECTION_MESSAGE_PREFIX)) {
            final String selection = message.substring(SELECTION_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateSelectionFromMonaco(selection);
                }
            });
        } else if (message.startsWith(ZOOM_MESSAGE_PREFIX)) {
            final int step;
            try {
                step = Integer.parseInt(message.substring(ZOOM_MESSAGE_PREFIX.length()));
            } catch (NumberFormatException ignored) {
                return;
            }
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    SciNotes.updateFontSize(step);
                }
            });
        } else if (message.startsWith(INFO_BAR_MESSAGE_PREFIX)) {
            // Status notice sent by the Monaco editor.
            final String text = message.substring(INFO_BAR_MESSAGE_PREFIX.length());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    SciNotes editor = getEditor();
                    if (editor != null && editor.getInfoBar() != null) {
                        editor.getInfoBar().setText(text);
                    }
                }
            });
        } else if (message.startsWith(SYNC_MISMATCH_MESSAGE_PREFIX)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    syncDocumentToMonaco();
                }
            });
        } else if (MONACO_READY_MESSAGE.equals(message)) {
            // Queued like the others, so the documents are read on the Swing thread;
            // SharedBrowser.onMonacoReady ignores all but the first call.
            SwingUtilities.invokeLater(sharedBrowser::onMonacoReady);
        }
    }

    /**
     * Takes and resets the recorded drag paths under the lock, then opens each existing file at
     * position 0. Null, empty and missing entries are skipped.
     */
    private void openDroppedFiles() {
        List<String> filePaths;
        synchronized (droppedFilesLock) {
            filePaths = draggedFilePaths;
            draggedFilePaths = new ArrayList<>();
        }
        SciNotes editor = getEditor();
        if (editor == null) {
            return;
        }
        for (String filePath : filePaths) {
            if (filePath == null || filePath.isEmpty()) {
                continue;
            }
            File file = toDroppedFile(filePath);
            if (file.exists()) {
                editor.openFile(file.getPath(), 0, null);
            }
        }
    }

    private static File toDroppedFile(String filePath) {
        String path = filePath.trim();
        try {
            URI uri = new URI(path);
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                String authority = uri.getAuthority();
                if (authority != null && !authority.isEmpty() && File.separatorChar == '\\') {
                    return new File("\\\\" + authority + uri.getPath().replace('/', '\\'));
                }
                return new File(uri);
            }
        } catch (IllegalArgumentException | URISyntaxException ignored) {
        }
        if (File.separatorChar == '\\' && path.length() >= 3 && path.charAt(0) == '/'
            && Character.isLetter(path.charAt(1)) && path.charAt(2) == ':') {
            path = path.substring(1);
        }
        return new File(path);
    }

    /**
     * Handles the page's report that it gained focus: the shared panel reclaims Swing focus and
     * this pane becomes the current one.
     */
    private void focusBrowserFromMonaco() {
        if (!browserReady || browserDisposed) {
            return;
        }
        cefPanel.reclaimSwingFocus();
        updateInfosWhenFocused();
    }

    /**
     * The payload is two booleans, undo then redo, separated by a colon: true:false enables undo
     * and disables redo. Text without a colon is ignored.
     */
    private void updateUndoRedoStateFromMonaco(String message) {
        String[] states = message.split(":", 2);
        if (states.length != 2) {
            return;
        }
        updateUndoRedoButtons(Boolean.parseBoolean(states[0]), Boolean.parseBoolean(states[1]));
    }

    /**
     * This helper and those that follow run the matching SciNotes action against this pane's
     * editor; each does nothing when the pane has no editor.
     */
    private void newFile() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new NewAction(SciNotesMessages.NEW, editor).doAction();
        }
    }

    private void openFileChooser() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new OpenAction(SciNotesMessages.OPEN, editor).doAction();
        }
    }

    private void saveCurrentTab() {
        SciNotes editor = getEditor();
        if (editor == null) {
            return;
        }

        // Saves the selected tab of the window; a failure is reported in a dialog, a cancelled Save dialog is none.
        String name = editor.getTextPane().getName();
        // The selected tab's name decides which path is taken: a null or empty name uses
        // saveAs(null), any other name uses save on the selected index.
        if (name == null || name.isEmpty() ? !editor.saveAs(null) : !editor.save(editor.getTabPane().getSelectedIndex(), true)) {
            ScilabModalDialog.show(editor, SciNotesMessages.COULD_NOT_SAVE_FILE,
                                   SciNotesMessages.SCINOTES_ERROR, ScilabModalDialog.IconType.ERROR_ICON);
        }
    }

    private void printCurrentTab() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new PrintAction(SciNotesMessages.PRINT, editor).doAction();
        }
    }

    private void openSearchFiles() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new SearchFilesAction("", editor).doAction();
        }
    }

    private void openSearchWordInFiles() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new SearchWordInFilesAction("", editor).doAction();
        }
    }

    private void openSciNotesHelp() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new HelpAction("", editor).doAction();
        }
    }

    private void openHelpOnKeyword() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new HelpOnKeywordAction("", editor).doAction();
        }
    }

    private void openAboutDialog() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new AboutAction("", editor).doAction();
        }
    }

    private void openCodeNavigator() {
        SciNotes editor = getEditor();
        if (editor != null) {
            editor.addNavigator();
        }
    }

    /**
     * After the action changes the anchors, they are sent to Monaco again.
     */
    private void setAnchor() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new SetAnchorAction("", editor).doAction();
            updateAnchorDecorations();
        }
    }

    /**
     * Clears the anchor of the caret's line, then refreshes the line numbers, the navigator and
     * Monaco's anchor decorations.
     */
    public void removeAnchor() {
        ScilabDocument scilabDocument = getScilabDocument();
        if (scilabDocument == null) {
            return;
        }

        Element paragraphs = scilabDocument.getDefaultRootElement();
        int index = paragraphs.getElementIndex(getCaretPosition());
        ScilabDocument.ScilabLeafElement line = (ScilabDocument.ScilabLeafElement) paragraphs.getElement(index);
        line.setAnchor(null);

        repaintLineNumbers();
        updateNavigator();
        updateAnchorDecorations();
    }

    public void nextAnchor() {
        navigateAnchor(true);
    }

    public void previousAnchor() {
        navigateAnchor(false);
    }

    /**
     * Moves both the Swing caret and the Monaco cursor to the start of the next or previous
     * anchored line. nextAnchorFrom and previousAnchorFrom return a negative line when there is
     * none, and then nothing moves.
     */
    private void navigateAnchor(boolean forward) {
        ScilabDocument scilabDocument = getScilabDocument();
        if (scilabDocument == null) {
            return;
        }

        Element paragraphs = scilabDocument.getDefaultRootElement();
        int currentLine = paragraphs.getElementIndex(getCaretPosition());
        int targetLine = forward ? scilabDocument.nextAnchorFrom(currentLine) : scilabDocument.previousAnchorFrom(currentLine);
        if (targetLine < 0) {
            return;
        }

        int offset = paragraphs.getElement(targetLine).getStartOffset();
        setCaretPosition(offset);
        setMonacoPosition(offset);
    }

    private ScilabDocument getScilabDocument() {
        Document document = getDocument();
        if (document instanceof ScilabDocument) {
            return (ScilabDocument) document;
        }
        return null;
    }

    private void repaintLineNumbers() {
        if (getXln() != null) {
            getXln().repaint();
        }
    }

    private void updateNavigator() {
        SciNotes editor = getEditor();
        if (editor != null && editor.getNavigator() != null) {
            editor.getNavigator().update();
        }
    }

    private void cloneTabInNewWindow() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new OpenTabInNewWindowAction("", editor).doAction();
        }
    }

    private void detachTabInNewWindow() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new CCloseTabInNewWindowAction("", editor).doAction();
        }
    }

    /**
     * Skipped when the window has no tabs.
     */
    private void nextTab() {
        SciNotes editor = getEditor();
        if (editor != null && editor.getTabPane().getTabCount() > 0) {
            new NextTabAction("", editor).doAction();
        }
    }

    private void previousTab() {
        SciNotes editor = getEditor();
        if (editor != null && editor.getTabPane().getTabCount() > 0) {
            new PreviousTabAction("", editor).doAction();
        }
    }

    /**
     * The action moves the Swing caret of the window's current pane, and that caret is then copied
     * to the same pane's Monaco cursor.
     */
    private void nextParagraph() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new NextParagraphAction("", editor).doAction();
            syncCurrentMonacoCaret(editor);
        }
    }

    private void previousParagraph() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new PreviousParagraphAction("", editor).doAction();
            syncCurrentMonacoCaret(editor);
        }
    }

    /**
     * Applies to the window's current text pane, which need not be this one, and only when it is a
     * Monaco pane.
     */
    private void syncCurrentMonacoCaret(SciNotes editor) {
        if (editor.getTextPane() instanceof MonacoEditorPane) {
            MonacoEditorPane pane = (MonacoEditorPane) editor.getTextPane();
            pane.setMonacoPosition(pane.getCaretPosition());
        }
    }

    /**
     * Runs the bridge names that come from browser shortcuts, window bindings and page messages;
     * when called off the event thread, it requeues itself. Unknown names do nothing.
     * incrementalSearch runs findNext, the same as findNext does.
     */
    private void dispatchShortcut(final String bridge) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dispatchShortcut(bridge);
                }
            });
            return;
        }

        if ("new".equals(bridge)) {
            newFile();
        } else if ("open".equals(bridge)) {
            openFileChooser();
        } else if ("save".equals(bridge)) {
            saveCurrentTab();
        } else if ("saveAs".equals(bridge)) {
            saveCurrentTabAs();
        } else if ("reload".equals(bridge)) {
            reloadCurrentTab();
        } else if ("printPreview".equals(bridge)) {
            printPreviewCurrentTab();
        } else if ("print".equals(bridge)) {
            printCurrentTab();
        } else if ("close".equals(bridge)) {
            closeCurrentTab();
        } else if ("exit".equals(bridge)) {
            exitSciNotes();
        } else if ("find".equals(bridge)) {
            openReplace();
        } else if ("toggleAutoCompleteOpeners".equals(bridge)) {
            // Toggles opener auto-completion, then calls SciNotes.activateHelpOnTyping, which
            // reaches activateHelpOnTyping here and resends the Monaco options.
            final HelpOnTypingManager helpOnTypingManager = HelpOnTypingManager.getInstance();
            helpOnTypingManager.enableOpeners(!helpOnTypingManager.isOpenersActive());
            SciNotes.activateHelpOnTyping();
        } else if ("toggleAutoCompleteKeywords".equals(bridge)) {
            final HelpOnTypingManager helpOnTypingManager = HelpOnTypingManager.getInstance();
            helpOnTypingManager.enableKeywords(!helpOnTypingManager.isKeywordsActive());
            SciNotes.activateHelpOnTyping();
        } else if ("undo".equals(bridge)) {
            undo();
        } else if ("redo".equals(bridge)) {
            redo();
        } else if ("cut".equals(bridge)) {
            cut();
        } else if ("copy".equals(bridge)) {
            copy();
        } else if ("copyHtmlWithLineNumbers".equals(bridge)) {
            copyAsHtmlWithLineNumbers();
        } else if ("paste".equals(bridge)) {
            paste();
        } else if ("pasteColumn".equals(bridge)) {
            pasteColumn();
        } else if ("repeatSelectionOnColumn".equals(bridge)) {
            repeatSelectionOnColumn();
        } else if ("delete".equals(bridge)) {
            delete();
        } else if ("selectAll".equals(bridge)) {
            selectAll();
        } else if ("selectBlock".equals(bridge)) {
            selectBlock();
        } else if ("findNext".equals(bridge)) {
            findNext();
        } else if ("findPrevious".equals(bridge)) {
            findPrevious();
        } else if ("incrementalSearch".equals(bridge)) {
            findNext();
        } else if ("searchFiles".equals(bridge)) {
            openSearchFiles();
        } else if ("searchWordInFiles".equals(bridge)) {
            openSearchWordInFiles();
        } else if ("nextTab".equals(bridge)) {
            nextTab();
        } else if ("previousTab".equals(bridge)) {
            previousTab();
        } else if ("nextParagraph".equals(bridge)) {
            nextParagraph();
        } else if ("previousParagraph".equals(bridge)) {
            previousParagraph();
        } else if ("help".equals(bridge)) {
            openSciNotesHelp();
        } else if ("helpOnKeyword".equals(bridge)) {
            openHelpOnKeyword();
        } else if ("about".equals(bridge)) {
            openAboutDialog();
        } else if ("openUrl".equals(bridge)) {
            openUrl();
        } else if ("codeNavigator".equals(bridge)) {
            openCodeNavigator();
        } else if ("setAnchor".equals(bridge)) {
            setAnchor();
        } else if ("removeAnchor".equals(bridge)) {
            removeAnchor();
        } else if ("nextAnchor".equals(bridge)) {
            nextAnchor();
        } else if ("previousAnchor".equals(bridge)) {
            previousAnchor();
        } else if ("cloneTabInNewWindow".equals(bridge)) {
            cloneTabInNewWindow();
        } else if ("detachTabInNewWindow".equals(bridge)) {
            detachTabInNewWindow();
        } else if ("commentSelection".equals(bridge)) {
            commentSelection();
        } else if ("uncommentSelection".equals(bridge)) {
            uncommentSelection();
        } else if ("shiftRight".equals(bridge)) {
            shiftRight();
        } else if ("shiftLeft".equals(bridge)) {
            shiftLeft();
        } else if ("correctIndentation".equals(bridge)) {
            correctIndentation();
        } else if ("removeTrailingSpaces".equals(bridge)) {
            removeTrailingSpaces();
        } else if ("generateHelpComments".equals(bridge)) {
            generateHelpComments();
        } else if ("toLowerCase".equals(bridge)) {
            toLowerCase();
        } else if ("toUpperCase".equals(bridge)) {
            toUpperCase();
        } else if ("capitalize".equals(bridge)) {
            capitalize();
        } else if ("doubleQuoteStrings".equals(bridge)) {
            doubleQuoteStrings();
        } else if ("loadIntoScilab".equals(bridge)) {
            loadIntoScilab();
        } else if ("executeFileIntoScilab".equals(bridge)) {
            executeFileIntoScilab();
        } else if ("evaluateSelection".equals(bridge)) {
            evaluateSelection();
        } else if ("saveAndExecuteFile".equals(bridge)) {
            saveAndExecuteFile();
        } else if ("saveAndExecuteAllFiles".equals(bridge)) {
            saveAndExecuteAllFiles();
        } else if ("debugContinue".equals(bridge)) {
            debugOrContinue();
        } else if ("debugPause".equals(bridge)) {
            runDebuggerCommand("pause");
        } else if ("debugStepOver".equals(bridge)) {
            runDebuggerCommand("next");
        } else if ("debugStepIn".equals(bridge)) {
            runDebuggerCommand("stepIn");
        } else if ("debugStepOut".equals(bridge)) {
            runDebuggerCommand("stepOut");
        } else if ("debugDisconnect".equals(bridge)) {
            runDebuggerCommand("disconnect");
        } else if ("debugToggleBreakpoint".equals(bridge)) {
            toggleBreakpointAtCaret();
        } else if ("debugRunToCursor".equals(bridge)) {
            runToCursor();
        } else if ("debugEnableAllBreakpoints".equals(bridge)) {
            setAllBreakpointsEnabled(true);
        } else if ("debugDisableAllBreakpoints".equals(bridge)) {
            setAllBreakpointsEnabled(false);
        } else if ("debugRemoveAllBreakpoints".equals(bridge)) {
            removeAllBreakpoints();
        } else if ("openDevTools".equals(bridge)) {
            openDevTools();
        }
    }

    /**
     * Binds every bridged action that has a keystroke, the fixed shortcuts and the Monaco-only
     * shortcuts in the window's root pane, so they fire whichever component of the window has
     * focus. A bridge with a Monaco command runs that command in the page; the others go through
     * dispatchShortcut. Reinstalling reuses the same action names.
     */
    private void installWindowShortcuts() {
        JRootPane rootPane = SwingUtilities.getRootPane(getEditor());
        if (rootPane == null) {
            return;
        }

        for (final Map.Entry<String, String> action : MONACO_BRIDGED_ACTIONS.entrySet()) {
            final String monacoCommand = getMonacoCommandForBridge(action.getValue());
            installWindowShortcut(rootPane, action.getKey(), "monaco-shortcut-" + action.getValue(), new Runnable() {
                @Override
                public void run() {
                    if (monacoCommand != null) {
                        runMonacoCommand(monacoCommand);
                    } else {
                        dispatchShortcut(action.getValue());
                    }
                }
            });
        }

        for (int i = 0; i < MONACO_FIXED_BRIDGED_SHORTCUTS.length; i++) {
            final String[] shortcut = MONACO_FIXED_BRIDGED_SHORTCUTS[i];
            KeyStroke keyStroke = getKeyStrokeFromShortcut(shortcut);
            if (keyStroke == null) {
                continue;
            }
            installWindowShortcut(rootPane, keyStroke, "monaco-shortcut-" + shortcut[4], new Runnable() {
                @Override
                public void run() {
                    dispatchShortcut(shortcut[4]);
                }
            });
        }

        for (int i = 0; i < MONACO_ONLY_SHORTCUTS.length; i++) {
            final String[] shortcut = MONACO_ONLY_SHORTCUTS[i];
            KeyStroke keyStroke = getKeyStrokeFromShortcut(shortcut);
            if (keyStroke == null) {
                continue;
            }
            installWindowShortcut(rootPane, keyStroke, "monaco-command-" + shortcut[4], new Runnable() {
                @Override
                public void run() {
                    runMonacoCommand(shortcut[4]);
                }
            });
        }
    }

    /**
     * An action with no keystroke in the keymap is not bound.
     */
    private void installWindowShortcut(JComponent component, String actionKey, String actionName, final Runnable action) {
        KeyStroke keyStroke = getKeyStrokeForAction(actionKey);
        if (keyStroke == null) {
            return;
        }
        installWindowShortcut(component, keyStroke, actionName, action);
    }

    private void installWindowShortcut(JComponent component, KeyStroke keyStroke, String actionName, final Runnable action) {
        component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, actionName);
        component.getActionMap().put(actionName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    /**
     * Returns true when a shortcut was handled in Java and the page must not see the key.
     * Passthrough bridges (paste, shiftRight and shiftLeft) and bridges with a Monaco command
     * return false, so the page handles the key itself. The first matching entry decides.
     */
    private boolean handleBrowserShortcut(CefKeyboardHandler.CefKeyEvent event) {
        for (Map.Entry<String, String> action : MONACO_BRIDGED_ACTIONS.entrySet()) {
            if (matchesBrowserKeyStroke(event, getKeyStrokeForAction(action.getKey()))) {
                if (isBrowserPassthroughBridge(action.getValue()) || getMonacoCommandForBridge(action.getValue()) != null) {
                    return false;
                }
                dispatchShortcut(action.getValue());
                return true;
            }
        }
        for (int i = 0; i < MONACO_FIXED_BRIDGED_SHORTCUTS.length; i++) {
            String[] shortcut = MONACO_FIXED_BRIDGED_SHORTCUTS[i];
            if (matchesBrowserKeyStroke(event, getKeyStrokeFromShortcut(shortcut))) {
                dispatchShortcut(shortcut[4]);
                return true;
            }
        }
        for (int i = 0; i < MONACO_ONLY_SHORTCUTS.length; i++) {
            String[] shortcut = MONACO_ONLY_SHORTCUTS[i];
            if (matchesBrowserKeyStroke(event, getKeyStrokeFromShortcut(shortcut))) {
                runMonacoCommand(shortcut[4]);
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the key first, then compares each modifier group for equality, with Control and
     * Command treated as one group. A keystroke with Ctrl therefore matches an event with Command
     * down, while an extra Shift in the event prevents a match.
     */
    private boolean matchesBrowserKeyStroke(CefKeyboardHandler.CefKeyEvent event, KeyStroke keyStroke) {
        if (keyStroke == null || !matchesBrowserKeyCode(event, keyStroke.getKeyCode())) {
            return false;
        }
        int modifiers = keyStroke.getModifiers();
        boolean ctrlCmd = hasShortcutModifier(modifiers, InputEvent.CTRL_DOWN_MASK, InputEvent.CTRL_MASK)
                || hasShortcutModifier(modifiers, InputEvent.META_DOWN_MASK, InputEvent.META_MASK);
        boolean shift = hasShortcutModifier(modifiers, InputEvent.SHIFT_DOWN_MASK, InputEvent.SHIFT_MASK);
        boolean alt = hasShortcutModifier(modifiers, InputEvent.ALT_DOWN_MASK, InputEvent.ALT_MASK);
        // CEF event flags: 2 shift, 4 control, 8 alt, 128 command
        boolean eventCtrlCmd = hasEventFlag(event, EventFlags.EVENTFLAG_CONTROL_DOWN) || hasEventFlag(event, EventFlags.EVENTFLAG_COMMAND_DOWN);
        boolean eventShift = hasEventFlag(event, EventFlags.EVENTFLAG_SHIFT_DOWN);
        boolean eventAlt = hasEventFlag(event, EventFlags.EVENTFLAG_ALT_DOWN);
        return ctrlCmd == eventCtrlCmd && shift == eventShift && alt == eventAlt;
    }

    /**
     * Letters and digits are compared by the unmodified character, lower-cased, before falling
     * back to the Windows key code. For example, VK_A is 65, the character A, which becomes a and
     * matches an event whose unmodified character is a.
     */
    private boolean matchesBrowserKeyCode(CefKeyboardHandler.CefKeyEvent event, int keyCode) {
        if ((keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z)
                || (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9)) {
            char expectedCharacter = Character.toLowerCase((char) keyCode);
            if (Character.toLowerCase(event.unmodified_character) == expectedCharacter) {
                return true;
            }
        }
        return event.windows_key_code == keyCode;
    }

    private static boolean hasEventFlag(CefKeyboardHandler.CefKeyEvent event, int flag) {
        return (event.modifiers & flag) == flag;
    }

    /**
     * Save As starts from the current name; a false result from saveAs opens the error dialog.
     */
    private void saveCurrentTabAs() {
        SciNotes editor = getEditor();
        if (editor == null) {
            return;
        }

        if (!editor.saveAs(getName())) {
            ScilabModalDialog.show(editor, SciNotesMessages.COULD_NOT_SAVE_FILE,
                                   SciNotesMessages.SCINOTES_ERROR, ScilabModalDialog.IconType.ERROR_ICON);
        }
    }

    private void reloadCurrentTab() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new ReloadAction("", editor).doAction();
        }
    }

    private void printPreviewCurrentTab() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new PrintPreviewAction("", editor).doAction();
        }
    }

    private void closeCurrentTab() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new CloseAction("", editor).doAction();
        }
    }

    private void exitSciNotes() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new ExitAction("", editor).doAction();
        }
    }

    /**
     * The payload is caret:mark:dot in document offsets, each clamped to the document length.
     * Equal mark and dot just place the caret; otherwise the selection runs from their minimum to
     * their maximum. With a length of 50, 70:30:10 selects 10 to 30. Malformed numbers are
     * ignored.
     */
    private void updateSelectionFromMonaco(String message) {
        if (getCaret() == null || getDocument() == null) {
            return;
        }
        String[] fields = message.split(":", 3);
        if (fields.length != 3) {
            return;
        }
        try {
            int documentLength = getDocument().getLength();
            int caret = clamp(Integer.parseInt(fields[0]), 0, documentLength);
            int mark = clamp(Integer.parseInt(fields[1]), 0, documentLength);
            int dot = clamp(Integer.parseInt(fields[2]), 0, documentLength);
            if (mark == dot) {
                setCaretPosition(caret);
            } else {
                setSelectionStart(Math.min(mark, dot));
                setSelectionEnd(Math.max(mark, dot));
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Limits value to the range minimum to maximum: clamp(70, 0, 50) is 50 and clamp(-3, 0, 50) is
     * 0.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Removes whole lines of spaces and tabs at the start, and trailing newlines with their
     * indentation at the end. For example, a newline, two spaces and a newline, then x = 1 and two
     * newlines, becomes just x = 1. Null or empty input gives an empty string.
     */
    private static String trimBlankEdgeLines(String code) {
        if (code == null || code.isEmpty()) {
            return "";
        }
        return code.replaceFirst("\\A(?:[ \\t]*(?:\\r\\n|\\n|\\r))+", "")
                .replaceFirst("(?:(?:\\r\\n|\\n|\\r)[ \\t]*)+\\z", "");
    }

    /**
     * The payload is caret:x:y or caret:anchor:dot:x:y; other field counts are ignored. Offsets
     * are clamped to the document and coordinates to non-negative values. The selection is applied
     * in Swing before the popup is built, so the menu's actions see the clicked position. The
     * popup is heavyweight and shown relative to the browser component.
     */
    private void showContextMenuFromMonaco(String message) {
        String[] fields = message.split(":");
        if ((fields.length != 3 && fields.length != 5) || getDocument() == null) {
            return;
        }
        try {
            int documentLength = getDocument().getLength();
            int caret = clamp(Integer.parseInt(fields[0]), 0, documentLength);
            int anchor = caret;
            int dot = caret;
            int xIndex = 1;
            int yIndex = 2;
            if (fields.length == 5) {
                anchor = clamp(Integer.parseInt(fields[1]), 0, documentLength);
                dot = clamp(Integer.parseInt(fields[2]), 0, documentLength);
                xIndex = 3;
                yIndex = 4;
            }
            int x = Math.max(0, Integer.parseInt(fields[xIndex]));
            int y = Math.max(0, Integer.parseInt(fields[yIndex]));
            lastContextMenuPoint = new Point(x, y);
            if (anchor == dot) {
                setCaretPosition(caret);
            } else {
                setSelectionStart(Math.min(anchor, dot));
                setSelectionEnd(Math.max(anchor, dot));
            }
            updateInfosWhenFocused();

            final SciNotes editor = getEditor();
            if (editor == null) {
                return;
            }
            final JPopupMenu popup = SciNotesGUI.generateRightClickPopup(editor);
            if (popup == null) {
                return;
            }
            // Any earlier menu is hidden first. The dismiss listener then closes this menu on a
            // mouse press outside it or when the window loses focus or is deactivated.
            hideActiveContextMenu();
            activeContextMenu = popup;
            popup.setLightWeightPopupEnabled(false);
            popup.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                    clearActiveContextMenu(popup);
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent event) {
                    clearActiveContextMenu(popup);
                }
            });
            installContextMenuDismissListener();
            popup.show(browser.getUIComponent(), x, y);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * The payload is the size Monaco wants for the primary half, along the split's orientation.
     * The divider moves by the difference: with a primary host 400 pixels wide and a payload of
     * 450, the divider moves 50 pixels right. An equal size or a malformed number changes nothing.
     */
    private void resizeSplitFromMonaco(String message) {
        final MonacoEditorPane primary = splitPrimaryPane();
        final JSplitPane split = primary == null ? null : primary.getSplitPane();
        if (split == null) {
            return;
        }
        try {
            int size = Integer.parseInt(message);
            // Current size of the primary host along the split orientation.
            boolean horizontal = split.getOrientation() == JSplitPane.HORIZONTAL_SPLIT;
            int currentSize = horizontal ? primary.browserHost.getWidth() : primary.browserHost.getHeight();
            if (size != currentSize) {
                split.setDividerLocation(split.getDividerLocation() + size - currentSize);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Hides the popup, then clears the record through the same path the popup listener uses.
     */
    private void hideActiveContextMenu() {
        if (activeContextMenu != null) {
            activeContextMenu.setVisible(false);
            clearActiveContextMenu(activeContextMenu);
        }
    }

    /**
     * Clears the record only if the given popup is still the active one, so a late event from an
     * older popup does not drop the state of a newer menu.
     */
    private void clearActiveContextMenu(JPopupMenu popup) {
        if (activeContextMenu == popup) {
            activeContextMenu = null;
            uninstallContextMenuDismissListener();
        }
    }

    /**
     * A single global AWT listener for mouse and window events, added while a menu is open and
     * removed with clearActiveContextMenu; a second call while it exists does nothing.
     */
    private void installContextMenuDismissListener() {
        if (contextMenuDismissListener != null) {
            return;
        }
        contextMenuDismissListener = new AWTEventListener() {
            @Override
            public void eventDispatched(AWTEvent event) {
                if (activeContextMenu == null || !activeContextMenu.isVisible()) {
                    return;
                }
                if (event instanceof MouseEvent) {
                    MouseEvent mouse = (MouseEvent) event;
                    if (mouse.getID() != MouseEvent.MOUSE_PRESSED) {
                        return;
                    }
                    // A press inside the popup must not close the menu.
                    Object originalSource = mouse.getSource();
                    if (originalSource instanceof Component
                        && SwingUtilities.isDescendingFrom((Component) originalSource, activeContextMenu)) {
                        return;
                    }
                    hideActiveContextMenu();
                } else if (event instanceof WindowEvent) {
                    WindowEvent window = (WindowEvent) event;
                    if (window.getID() == WindowEvent.WINDOW_LOST_FOCUS || window.getID() == WindowEvent.WINDOW_DEACTIVATED) {
                        hideActiveContextMenu();
                    }
                }
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(contextMenuDismissListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
    }

    private void uninstallContextMenuDismissListener() {
        if (contextMenuDismissListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(contextMenuDismissListener);
            contextMenuDismissListener = null;
        }
    }

    /**
     * The payload is expected:new:offset:length:text. Only the first four colons separate fields,
     * so the replacement may contain colons. With documentRevision 4, the payload 4:5:10:3:a:b
     * removes 3 characters at offset 10, inserts a:b and sets the revision to 5. Any other
     * expected revision triggers a full sync instead.
     */
    private void applyEditFromMonaco(String message) {
        int fieldEnd0 = message.indexOf(':');
        int fieldEnd1 = message.indexOf(':', fieldEnd0 + 1);
        int fieldEnd2 = message.indexOf(':', fieldEnd1 + 1);
        int fieldEnd3 = message.indexOf(':', fieldEnd2 + 1);
        if (fieldEnd0 < 0 || fieldEnd1 < 0 || fieldEnd2 < 0 || fieldEnd3 < 0) {
            return;
        }

        final int expectedRevision;
        final int newRevision;
        final int offset;
        final int length;
        try {
            expectedRevision = Integer.parseInt(message.substring(0, fieldEnd0));
            newRevision = Integer.parseInt(message.substring(fieldEnd0 + 1, fieldEnd1));
            offset = Integer.parseInt(message.substring(fieldEnd1 + 1, fieldEnd2));
            length = Integer.parseInt(message.substring(fieldEnd2 + 1, fieldEnd3));
        } catch (NumberFormatException ignored) {
            return;
        }
        final String replacement = message.substring(fieldEnd3 + 1);

        Document document = getDocument();
        if (document == null) {
            return;
        }
        if (expectedRevision != documentRevision) {
            syncDocumentToMonaco();
            return;
        }

        // updatingFromMonaco blocks the listener echo during the write. The revision is taken from
        // Monaco even when the write fails; the full sync after a failure then increments it again
        // and resends the whole text.
        boolean failed = false;
        updatingFromMonaco = true;
        try {
            if (length > 0) {
                document.remove(offset, length);
            }
            if (!replacement.isEmpty()) {
                document.insertString(offset, replacement, null);
            }
            if (document instanceof ScilabDocument) {
                ((ScilabDocument) document).setContentModified(true);
            }
        } catch (BadLocationException | RuntimeException exception) {
            System.err.println(exception);
            failed = true;
        } finally {
            documentRevision = newRevision;
            updatingFromMonaco = false;
        }
        updateAnchorDecorations();

        if (failed) {
            syncDocumentToMonaco();
        }
    }

    /**
     * Pushes a Swing insert to Monaco. Skipped for edits that come from Monaco, before the page is
     * ready, and for split secondaries.
     */
    private void onDocumentInsert(int offset, int length) {
        if (updatingFromMonaco || !browserReady || splitPrimary != null) {
            return;
        }
        applyEditToMonaco(offset, 0, getDocumentText(offset, length));
        updateAnchorDecorations();
    }

    /**
     * Same rules as onDocumentInsert; a removal is sent as a replacement of length characters by
     * empty text.
     */
    private void onDocumentRemove(int offset, int length) {
        if (updatingFromMonaco || !browserReady || splitPrimary != null) {
            return;
        }
        applyEditToMonaco(offset, length, "");
        updateAnchorDecorations();
    }

    /**
     * Sends the edit with the current revision as its base and the incremented revision as its
     * result; at revision 7 the page is told to go from 7 to 8.
     */
    private void applyEditToMonaco(int offset, int length, String value) {
        int expectedRevision = documentRevision;
        documentRevision++;
        browser.executeJavaScript("window.SciNotesMonacoApplyDocumentEdit("
                + quoteJs(getMonacoDocumentId()) + ", " + expectedRevision + ", " + documentRevision + ", "
                + offset + ", " + length + ", " + quoteJs(value) + ");", browser.getURL(), 1);
    }

    /**
     * A split secondary forwards the call to its primary, whose model it shows.
     */
    public void beginEditGroup() {
        if (splitPrimary != null) {
            splitPrimary.beginEditGroup();
        } else if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoBeginEditGroup("
                    + quoteJs(getMonacoDocumentId()) + ");", browser.getURL(), 1);
        }
    }

    public void endEditGroup() {
        if (splitPrimary != null) {
            splitPrimary.endEditGroup();
        } else if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoEndEditGroup("
                    + quoteJs(getMonacoDocumentId()) + ");", browser.getURL(), 1);
        }
    }

    /**
     * Undo and redo pass no document id to the page.
     */
    public void undo() {
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoUndo();", browser.getURL(), 1);
        }
    }

    public void redo() {
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoRedo();", browser.getURL(), 1);
        }
    }

    @Override
    public void cut() {
        runMonacoCommand("editor.action.clipboardCutAction");
    }

    @Override
    public void copy() {
        runMonacoCommand("editor.action.clipboardCopyAction");
    }

    public void copyAsHtmlWithLineNumbers() {
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoCopyAsHtmlWithLineNumbers();", browser.getURL(), 1);
        }
    }

    public void selectBlock() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new SelectBlockAction("", editor).doAction();
        }
    }

    /**
     * Called after SelectBlockAction. If the selection did not change, the enclosing matchable
     * block around the caret is selected instead; the resulting selection is sent to Monaco in
     * both cases.
     */
    public void finishSelectBlock(int selectionStart, int selectionEnd) {
        if (getSelectionStart() == selectionStart && getSelectionEnd() == selectionEnd) {
            selectEnclosingBlock();
        }
        setMonacoSelection(getSelectionStart(), getSelectionEnd());
    }

    /**
     * Walks back from the caret one offset at a time, looking at each token once by skipping
     * positions whose token start was already seen. The first matchable keyword whose matching
     * block starts at or before the caret and ends at or after it is selected, from its first
     * start to its second end.
     */
    private void selectEnclosingBlock() {
        Document document = getDocument();
        if (document == null) {
            return;
        }
        int caret = clamp(getCaretPosition(), 0, document.getLength());
        MatchingBlockScanner matchingBlockScanner = getMatchingBlockManager(true).getScanner();
        int previousStart = -1;

        for (int position = caret; position >= 0; position--) {
            KeywordEvent keywordEvent = super.getKeywordEvent(position);
            if (keywordEvent.getStart() == previousStart) {
                continue;
            }
            previousStart = keywordEvent.getStart();

            if (!ScilabLexerConstants.isMatchable(keywordEvent.getType())) {
                continue;
            }
            MatchingBlockScanner.MatchingPositions matchingPositions = matchingBlockScanner.getMatchingBlock(keywordEvent.getStart(), true);
            if (matchingPositions != null && matchingPositions.firstB <= caret && caret <= matchingPositions.secondE) {
                setSelectionStart(matchingPositions.firstB);
                setSelectionEnd(matchingPositions.secondE);
                return;
            }
        }
    }

    /**
     * Puts the HTML produced by the page on the system clipboard; null or empty HTML leaves the
     * clipboard untouched.
     */
    private void copyAsHtmlWithLineNumbers(String html) {
        if (html == null || html.isEmpty()) {
            return;
        }
        CopyAsHTMLAction.HTMLSelection selection = new CopyAsHTMLAction.HTMLSelection(this, html, true);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * Tells callers whether a panel is this window's Monaco panel.
     */
    public boolean isMonacoBrowser(ScilabCefPanel browserPanel) {
        return browserPanel == cefPanel;
    }

    /**
     * Reads the clipboard as a string in Java, passes it through the editor kit's reader and
     * replaces Monaco's selection with the resulting content. Nothing happens for a read-only
     * pane, a clipboard without text or empty text.
     */
    @Override
    public void paste() {
        if (!browserReady || !isEditable()) {
            return;
        }

        try {
            Transferable clipboard = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
            if (clipboard == null || !clipboard.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                return;
            }
            Object data = clipboard.getTransferData(DataFlavor.stringFlavor);
            if (!(data instanceof String)) {
                return;
            }
            String clipboardText = (String) data;
            if (clipboardText.isEmpty()) {
                return;
            }

            String normalizedText = ((ScilabEditorKit) getEditorKit()).read(new StringReader(clipboardText)).content;
            browser.executeJavaScript("window.SciNotesMonacoReplaceSelection("
                    + quoteJs(normalizedText) + ");", browser.getURL(), 1);
        } catch (UnsupportedFlavorException ignored) {
        } catch (IOException exception) {
            System.err.println(exception);
        }
    }

    /**
     * Same clipboard path as paste, through getClipboardText; the text is handed to the page's
     * column paste.
     */
    public void pasteColumn() {
        if (!browserReady || !isEditable()) {
            return;
        }
        String clipboardText = getClipboardText();
        if (clipboardText == null || clipboardText.isEmpty()) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoPasteColumn("
                + quoteJs(clipboardText) + ");", browser.getURL(), 1);
    }

    public void repeatSelectionOnColumn() {
        if (!browserReady || !isEditable()) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoRepeatSelectionOnColumn();", browser.getURL(), 1);
    }

    public void delete() {
        runMonacoCommand("deleteRight");
    }

    @Override
    public void selectAll() {
        runMonacoCommand("editor.action.selectAll");
    }

    public void openFind() {
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoOpenFind();", browser.getURL(), 1);
        }
    }

    public void openReplace() {
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoOpenReplace();", browser.getURL(), 1);
        }
    }

    public void findNext() {
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoFindNext();", browser.getURL(), 1);
        }
    }

    public void findPrevious() {
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoFindPrevious();", browser.getURL(), 1);
        }
    }

    public void shiftRight() {
        runMonacoCommand("editor.action.indentLines");
    }

    public void shiftLeft() {
        runMonacoCommand("editor.action.outdentLines");
    }

    public void correctIndentation() {
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoCorrectIndentation();", browser.getURL(), 1);
        }
    }

    /**
     * Trailing-space removal runs in the page; read-only panes and an unready browser skip it.
     */
    public void removeTrailingSpaces() {
        if (!browserReady || !isEditable()) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoRemoveTrailingSpaces();", browser.getURL(), 1);
    }

    /**
     * Works only on a function line of an editable Scilab document. On function [y] = f(a, b), the
     * syntax line becomes // [y] = f(a, b) //, and the parameter lines become // a:, // b: and //
     * y:, each on its own line.
     */
    public void generateHelpComments() {
        if (!isEditable()) {
            return;
        }
        ScilabDocument scilabDocument = getScilabDocument();
        if (scilabDocument == null) {
            return;
        }
        Element paragraphs = scilabDocument.getDefaultRootElement();
        Element paragraph = paragraphs.getElement(paragraphs.getElementIndex(getCaretPosition()));

        if (!(paragraph instanceof ScilabDocument.ScilabLeafElement)) {
            return;
        }
        if (!((ScilabDocument.ScilabLeafElement) paragraph).isFunction()) {
            return;
        }
        FunctionScanner.FunctionInfo functionInfo = ((ScilabDocument.ScilabLeafElement) paragraph).getFunctionInfo();

        String help =
        "//\n" +
        "//\n" +
        "// Syntax\n" +
        "// [returnValues] = functionName(argsValues) // \n" +
        "// Parameters\n" +
        "// argsValuesOnColumn\n" +
        "// returnValuesOnColumn\n" +
        "// \n" +
        "// Description\n" +
        "// \n" +
        "// \n" +
        "// Examples\n" +
        "// \n" +
        "// \n" +
        "// See Also\n" +
        "// \n" +
        "// \n" +
        "// Authors\n" +
        "// \n" +
        "\n";
        help = help.replaceFirst("functionName", functionInfo.functionName);
        help = help.replaceFirst("returnValues", generateHelpList(functionInfo.returnValues, ", ", ""));
        help = help.replaceFirst("argsValues", generateHelpList(functionInfo.argsValues, ", ", ""));
        help = help.replaceFirst("returnValuesOnColumn", generateHelpList(functionInfo.returnValues, ": \n// ", ": "));
        help = help.replaceFirst("argsValuesOnColumn", generateHelpList(functionInfo.argsValues, ": \n// ", ": "));

        try {
            // Inserted at the end offset of the function line, which is the start of the next
            // line; on the last line, which has no newline, at the end after one.
            int end = paragraph.getEndOffset();
            if (end > scilabDocument.getLength()) {
                end = scilabDocument.getLength();
                help = "\n" + help;
            }
            scilabDocument.insertString(end, help, null);
        } catch (BadLocationException ignored) {
        }
    }

    /**
     * Joins the items with separator and adds lastSeparator after the last one: x and y with a
     * comma-space separator and an empty last separator give x, y. An empty list gives an empty
     * string.
     */
    private String generateHelpList(List<String> list, String separator, String lastSeparator) {
        String args = "";
        for (int i = 0; i < list.size() - 1; i++) {
            args += list.get(i) + separator;
        }
        if (list.size() >= 1) {
            args += list.get(list.size() - 1) + lastSeparator;
        }
        return args;
    }

    /**
     * This and the following selection transforms run in the page; read-only panes and an unready
     * browser skip them.
     */
    public void commentSelection() {
        if (!browserReady || !isEditable()) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoCommentSelection();", browser.getURL(), 1);
    }

    public void uncommentSelection() {
        if (!browserReady || !isEditable()) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoUncommentSelection();", browser.getURL(), 1);
    }

    public void toLowerCase() {
        if (!browserReady || !isEditable()) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoTransformSelection(\"lower\");", browser.getURL(), 1);
    }

    public void toUpperCase() {
        if (!browserReady || !isEditable()) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoTransformSelection(\"upper\");", browser.getURL(), 1);
    }

    public void capitalize() {
        if (!browserReady || !isEditable()) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoTransformSelection(\"capitalize\");", browser.getURL(), 1);
    }

    public void doubleQuoteStrings() {
        if (!browserReady || !isEditable()) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoDoubleQuoteStrings();", browser.getURL(), 1);
    }

    /**
     * The execution helpers below each delegate to their SciNotes action on this pane's editor.
     */
    public void loadIntoScilab() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new LoadIntoScilabAction("", editor).doAction();
        }
    }

    public void executeFileIntoScilab() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new ExecuteFileIntoScilabAction("", editor).doAction();
        }
    }

    public void evaluateSelection() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new EvaluateSelectionAction("", editor).doAction();
        }
    }

    public void saveAndExecuteFile() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new SaveAndExecuteFileAction("", editor).doAction();
        }
    }

    public void debugOrContinue() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new DebugContinueAction("", editor).doAction();
        }
    }

    public void saveAndExecuteAllFiles() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new SaveAndExecuteAllFilesAction("", editor).doAction();
        }
    }

    public void openUrl() {
        SciNotes editor = getEditor();
        if (editor != null) {
            new OpenURLAction("", editor).doAction();
        }
    }

    /**
     * Null or empty URLs are ignored; the system browser is opened on a later turn of the event
     * thread.
     */
    private static void openInUserBrowser(final String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                WebBrowser.openUrl(url);
            }
        });
    }

    /**
     * The payload is a document offset. The caret moves to the clamped offset, then the open-URL
     * action runs; malformed numbers are ignored.
     */
    private void openUrlAt(String message) {
        if (getDocument() == null) {
            return;
        }
        try {
            setCaretPosition(clamp(Integer.parseInt(message), 0, getDocument().getLength()));
            openUrl();
        } catch (NumberFormatException ignored) {
        }
    }

    private void revealStoppedSource(String message) {
        if (message == null) {
            return;
        }
        int separatorIndex = message.lastIndexOf(':');
        if (separatorIndex <= 0) {
            return;
        }
        try {
            String encodedPath = message.substring(0, separatorIndex);
            String filePath = URLDecoder.decode(encodedPath, "UTF-8");
            int line = Math.max(1, Integer.parseInt(message.substring(separatorIndex + 1)));
            File file = new File(filePath);
            if (!file.isFile()) {
                // No editable source to reveal.
                return;
            }
            final SciNotes editor = getStoppedSourceEditor(file);
            if (editor != null) {
                // Raise the editor only if it does not already own the focus.
                Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                if (focused == null || !SwingUtilities.isDescendingFrom(focused, editor)) {
                    ScilabGUIUtilities.toFront(editor, SciNotesMessages.SCILAB_EDITOR);
                }
                editor.openFile(file.getPath(), line, null);
            }
        } catch (NumberFormatException | UnsupportedEncodingException ignored) {
        }
    }

    /**
     * Prefers the active window if it has the file, then any window that has it, then the active
     * window.
     */
    private static SciNotes getStoppedSourceEditor(File file) {
        SciNotes activeEditor = SciNotes.getActiveEditor();
        if (activeEditor != null && activeEditor.isFileOpened(file)) {
            return activeEditor;
        }
        for (SciNotes editor : SciNotes.getSciNotesList()) {
            if (editor.isFileOpened(file)) {
                return editor;
            }
        }
        return activeEditor;
    }

    /**
     * Sent only while the page has Monaco ready and the pane is not disposed; a null command is
     * ignored.
     */
    public void runDapCommand(String command) {
        if (browserDisposed || !sharedBrowser.monacoReady || command == null) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoDebugCommand(" + quoteJs(command) + ");", browser.getURL(), 1);
    }

    public void toggleBreakpointAtCaret() {
        if (!browserReady) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoToggleBreakpointAtCaret();", browser.getURL(), 1);
    }

    /**
     * Runs to the caret line: continues a session that can continue, otherwise starts
     * a debug run of the file.
     */
    public void runToCursor() {
        if (browserDisposed || !browserReady || !sharedBrowser.monacoReady) {
            return;
        }
        // A session that can continue is told to run to the caret with true. Otherwise, when a
        // debug run is possible, the page is told with false, then the file is saved and executed
        // through SaveAndExecuteFileAction with its third argument true.
        if (sharedBrowser.dapCanContinue) {
            browser.executeJavaScript("window.SciNotesMonacoRunToCursor(true);", browser.getURL(), 1);
        } else if (sharedBrowser.dapCanDebug) {
            browser.executeJavaScript("window.SciNotesMonacoRunToCursor(false);", browser.getURL(), 1);
            SciNotes editor = getEditor();
            if (editor != null) {
                new SaveAndExecuteFileAction("", editor, true).doAction();
            }
        }
    }

    /**
     * Runs a DAP command while in debug mode; otherwise reports that debug mode is off.
     *
     * @param command the DAP command, see {@link #runDapCommand(String)}
     */
    public void runDebuggerCommand(String command) {
        if (!sharedBrowser.dapDebugMode) {
            sharedBrowser.showDebuggerState(SciNotesMessages.DEBUG_NOT_IN_DEBUG_MODE);
            return;
        }
        runDapCommand(command);
    }

    /**
     * Executes code through the debugger.
     *
     * @param code Scilab code to execute
     * @param clearVars whether the workspace is cleared first
     * @param stopAtFirstInstruction whether the execution is a debug run
     * @return whether the execution has been sent
     */
    public boolean executeFileThroughDap(String code, boolean clearVars, boolean stopAtFirstInstruction) {
        // Debug runs need dapCanDebug and plain runs need dapCanExecute, both taken from the
        // latest dapState message; the session must also be ready and the code non-empty.
        boolean available = stopAtFirstInstruction ? sharedBrowser.dapCanDebug : sharedBrowser.dapCanExecute;
        if (browserDisposed || !sharedBrowser.monacoReady || !sharedBrowser.dapSessionReady
            || !available || code == null || code.isEmpty()) {
            return false;
        }
        browser.executeJavaScript("window.SciNotesMonacoExecuteFile("
            + quoteJs(code) + ", " + clearVars + ", " + stopAtFirstInstruction + ");", browser.getURL(), 1);
        return true;
    }

    /**
     * @return whether a debug session is running or stopped
     */
    public boolean isDebugSessionBusy() {
        String state = sharedBrowser.dapSessionState;
        return !browserDisposed && ("running".equals(state) || "stopped".equals(state));
    }

    /**
     * Resumes execution when the session can continue.
     *
     * @return whether the continue command has been sent
     */
    public boolean continueDapExecution() {
        if (browserDisposed || !sharedBrowser.dapCanContinue) {
            return false;
        }
        runDapCommand("continue");
        return true;
    }

    /**
     * Called from Monaco when the user asks for a definition located in another
     * document.
     *
     * @param message URL-encoded target file URI and line, separated by colons
     */
    private void openDefinition(String message) {
        if (message == null) {
            return;
        }
        String[] fields = message.split(":", 3);
        if (fields.length < 3) {
            return;
        }
        try {
            URI uri = new URI(URLDecoder.decode(fields[0], "UTF-8"));
            if (!"file".equalsIgnoreCase(uri.getScheme())) {
                return;
            }
            int line = Math.max(1, Integer.parseInt(fields[1]));
            SciNotes editor = getEditor();
            if (editor != null) {
                editor.openFile(new File(uri).getPath(), line, null);
                // Remember the origin pane so closing the target returns to it.
                ScilabEditorPane targetPane = editor.getTextPane();
                if (targetPane instanceof MonacoEditorPane && targetPane != this) {
                    ((MonacoEditorPane) targetPane).definitionOrigin = this;
                }
            }
        } catch (IllegalArgumentException | URISyntaxException | UnsupportedEncodingException ignored) {
        }
    }

    /**
     * Runs a Monaco command id in the page; ignored until the browser is ready.
     */
    private void runMonacoCommand(String commandId) {
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoRunCommand(" + quoteJs(commandId) + ");", browser.getURL(), 1);
        }
    }

    private void openDevTools() {
        if (!browserDisposed) {
            browser.openDevTools();
        }
    }

    /**
     * Returns null for unavailable or non-string content and after a read error; otherwise returns
     * the text as read by the editor kit.
     */
    private String getClipboardText() {
        try {
            Transferable clipboard = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
            if (clipboard == null || !clipboard.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                return null;
            }
            Object data = clipboard.getTransferData(DataFlavor.stringFlavor);
            if (!(data instanceof String)) {
                return null;
            }
            return ((ScilabEditorKit) getEditorKit()).read(new StringReader((String) data)).content;
        } catch (UnsupportedFlavorException ignored) {
            return null;
        } catch (IOException exception) {
            System.err.println(exception);
            return null;
        }
    }

    /**
     * Offsets are character positions in the document, the same positions the Swing caret uses.
     */
    private void setMonacoPosition(int offset) {
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoSetPositionAtOffset(" + offset + ");", browser.getURL(), 1);
        }
    }

    private void setMonacoSelection(int selectionStart, int selectionEnd) {
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoSetSelectionAtOffsets("
                    + selectionStart + ", " + selectionEnd + ");", browser.getURL(), 1);
        }
    }

    /**
     * Sends the Swing selection back to Monaco.
     */
    public void restoreTransferredSelection() {
        setMonacoSelection(getSelectionStart(), getSelectionEnd());
    }

    /**
     * Clears any pending focus request. If this pane is active in a ready browser, Monaco is
     * blurred and the panel releases browser focus.
     */
    public void releaseFocusForTransfer() {
        boolean monacoFocused = browserReady && !browserDisposed && sharedBrowser.getActivePane() == this;
        focusRequested = false;
        if (monacoFocused) {
            browser.executeJavaScript("window.SciNotesMonacoBlur();", browser.getURL(), 1);
            cefPanel.releaseBrowserFocus();
        }
    }

    private void updateUndoRedoState() {
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoNotifyUndoState();", browser.getURL(), 1);
        }
    }

    /**
     * Replaces the whole model text under a new revision. With a model, SetDocumentValue targets
     * it by id. Before any model exists, only the active pane fills the page's initial model;
     * other panes send nothing and get their text when their model is created. Skipped entirely
     * while an edit from Monaco is being applied.
     */
    private void syncDocumentToMonaco() {
        if (updatingFromMonaco) {
            return;
        }
        pendingText = getDocumentText();
        if (!browserReady) {
            return;
        }
        documentRevision++;
        boolean cleanDocument = isDocumentClean();
        if (monacoDocumentCreated) {
            browser.executeJavaScript("window.SciNotesMonacoSetDocumentValue("
                    + quoteJs(getMonacoDocumentId()) + ", " + quoteJs(pendingText) + ", "
                    + documentRevision + ", " + cleanDocument + ", " + !isEditable() + ");", browser.getURL(), 1);
        } else if (!sharedBrowser.initialDocumentAdopted && sharedBrowser.getActivePane() == this) {
            browser.executeJavaScript("window.SciNotesMonacoSetValue(" + quoteJs(pendingText)
                    + ", " + documentRevision + ", " + cleanDocument + ");", browser.getURL(), 1);
        }
        pendingText = null;
    }

    /**
     * Sends the inverse of isEditable to this pane's model; ignored until the model exists.
     */
    private void updateReadOnlyState() {
        if (!browserReady || !monacoDocumentCreated) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoSetDocumentReadOnly("
                + quoteJs(getMonacoDocumentId()) + ", " + !isEditable() + ");", browser.getURL(), 1);
    }

    /**
     * Sends the JSON built by getShortcutConfiguration; ignored until the browser is ready.
     */
    private void configureShortcuts() {
        if (!browserReady) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoConfigureShortcuts("
                + getShortcutConfiguration() + ");", browser.getURL(), 1);
    }

    /**
     * Starts the language server endpoint if needed; without an endpoint nothing is sent.
     */
    private void configureLsp() {
        if (!browserReady) {
            return;
        }
        SciNotesLspManager.Endpoint endpoint = SciNotesLspManager.getOrStartEndpoint();
        if (endpoint == null) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoConfigureLsp("
                + getLspConfiguration(endpoint) + ");", browser.getURL(), 1);
    }

    /**
     * Sends the debugger endpoint, session id and labels, then the whole breakpoint store.
     */
    private void configureDap() {
        if (!browserReady) {
            return;
        }
        SciNotesDapManager.Endpoint endpoint = SciNotesDapManager.getOrStartEndpoint();
        if (endpoint == null) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoConfigureDap("
                + getDapConfiguration(endpoint) + ");", browser.getURL(), 1);
        syncDapStore();
    }

    /**
     * Sends this model's URI, its saved path and the stored breakpoints for that path. An untitled
     * or unsaved document has an empty saved path.
     */
    private void syncDapDocument() {
        if (!browserReady || !monacoDocumentCreated || getUUID() == null || SciNotesDapManager.getEndpoint() == null) {
            return;
        }
        String sourcePath = getSavedSourcePath();
        browser.executeJavaScript("window.SciNotesMonacoSetDocumentBreakpoints("
                + quoteJs(getMonacoDocumentId()) + ", " + quoteJs(getDocumentUri()) + ", "
                + quoteJs(sourcePath) + ", "
                + SciNotesBreakpointStore.getInstance().getBreakpointsJson(sourcePath) + ");",
                browser.getURL(), 1);
    }

    /**
     * Re-applies the shared store to every other unmodified open pane of the source,
     * so that breakpoints changed through another document of the same saved source
     * stay visible there.
     *
     * @param sourcePath the breakpoint store key of the source
     */
    private void refreshBreakpointsInOtherPanes(String sourcePath) {
        if (sourcePath == null || sourcePath.isEmpty()) {
            return;
        }
        for (SciNotes editor : SciNotes.getSciNotesList()) {
            for (int i = 0; i < editor.getTabPane().getTabCount(); i++) {
                ScilabEditorPane pane = editor.getTextPane(i);
                if (pane == this || !(pane instanceof MonacoEditorPane)) {
                    continue;
                }
                MonacoEditorPane monacoPane = (MonacoEditorPane) pane;
                // Panes with unsaved changes are skipped.
                if (sourcePath.equals(monacoPane.getSavedSourcePath())
                    && !((ScilabDocument) monacoPane.getDocument()).isContentModified()) {
                    monacoPane.syncDapDocument();
                }
            }
        }
    }

    /**
     * @param sourcePath the breakpoint store key of the source
     * @return whether any open Monaco document saves breakpoints under this source
     */
    private static boolean isSourcePathOpen(String sourcePath) {
        for (SciNotes editor : SciNotes.getSciNotesList()) {
            for (int i = 0; i < editor.getTabPane().getTabCount(); i++) {
                ScilabEditorPane pane = editor.getTextPane(i);
                if (pane instanceof MonacoEditorPane
                    && sourcePath.equals(((MonacoEditorPane) pane).getSavedSourcePath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the full shared breakpoint store to this pane's browser.
     */
    private void syncDapStore() {
        if (!browserReady || getUUID() == null || SciNotesDapManager.getEndpoint() == null) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoSetStoredBreakpoints("
                + SciNotesBreakpointStore.getInstance().getAllBreakpointsJson() + ");", browser.getURL(), 1);
    }

    /**
     * In each window, the first Monaco pane in tab order sends the store.
     */
    private static void syncDapStoreEverywhere() {
        for (SciNotes editor : SciNotes.getSciNotesList()) {
            for (int i = 0; i < editor.getTabPane().getTabCount(); i++) {
                ScilabEditorPane pane = editor.getTextPane(i);
                if (pane instanceof MonacoEditorPane) {
                    ((MonacoEditorPane) pane).syncDapStore();
                    break; // One browser serves all panes of a SciNotes window.
                }
            }
        }
    }

    /**
     * Enables or disables every breakpoint of the store and of every open editor.
     *
     * @param enabled whether the breakpoints should stop execution
     */
    public static void setAllBreakpointsEnabled(boolean enabled) {
        SciNotesBreakpointStore.getInstance().setAllEnabled(enabled);
        runDapScriptEverywhere("window.SciNotesMonacoSetAllBreakpointsEnabled(" + enabled + ");");
        syncDapStoreEverywhere();
    }

    /**
     * Removes every breakpoint of the store and of every open editor.
     */
    public static void removeAllBreakpoints() {
        SciNotesBreakpointStore.getInstance().removeAll();
        runDapScriptEverywhere("window.SciNotesMonacoRemoveAllBreakpoints();");
        syncDapStoreEverywhere();
    }

    /**
     * Runs a DAP helper script in the Monaco browser of every open SciNotes window.
     */
    private static void runDapScriptEverywhere(String script) {
        for (SciNotes editor : SciNotes.getSciNotesList()) {
            for (int i = 0; i < editor.getTabPane().getTabCount(); i++) {
                ScilabEditorPane pane = editor.getTextPane(i);
                if (pane instanceof MonacoEditorPane) {
                    MonacoEditorPane monacoPane = (MonacoEditorPane) pane;
                    if (!monacoPane.browserDisposed && monacoPane.sharedBrowser.monacoReady) {
                        monacoPane.browser.executeJavaScript(script, monacoPane.browser.getURL(), 1);
                    }
                    break; // One browser serves all panes of a SciNotes window.
                }
            }
        }
    }

    /**
     * Asks the page to prepare this model's breakpoints for a save; ignored until the model
     * exists.
     */
    private void prepareDapBreakpointsForSave() {
        if (!browserReady || !monacoDocumentCreated || getUUID() == null) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoPrepareDocumentBreakpointsForSave("
                + quoteJs(getMonacoDocumentId()) + ");", browser.getURL(), 1);
    }

    /**
     * The payload is JSON matching MonacoBreakpointPayload. Entries with a line of 0 or less are
     * dropped, and the store entry for the source is replaced as a whole. Other unmodified panes
     * of the source are then refreshed, and every window receives the new store. Sources no longer
     * open are ignored.
     */
    private void persistBreakpointsFromMonaco(String message) {
        try {
            MonacoBreakpointPayload payload = new Gson().fromJson(message, MonacoBreakpointPayload.class);
            if (payload == null || payload.sourcePath == null || payload.sourcePath.isEmpty()) {
                return;
            }
            if (!isSourcePathOpen(payload.sourcePath)) {
                // Ignore payloads of sources no longer open.
                return;
            }
            List<SciNotesBreakpointStore.Breakpoint> breakpoints = new ArrayList<>();
            if (payload.breakpoints != null) {
                for (MonacoBreakpoint breakpoint : payload.breakpoints) {
                    if (breakpoint != null && breakpoint.line > 0) {
                        breakpoints.add(new SciNotesBreakpointStore.Breakpoint(breakpoint.line, breakpoint.enabled,
                                breakpoint.condition, breakpoint.hitCondition));
                    }
                }
            }
            SciNotesBreakpointStore.getInstance().replaceBreakpoints(payload.sourcePath, breakpoints);
            refreshBreakpointsInOtherPanes(payload.sourcePath);
            syncDapStoreEverywhere();
        } catch (JsonSyntaxException exception) {
            System.err.println("SciNotes DAP: invalid breakpoint payload: " + exception.getMessage());
        }
    }

    /**
     * Needs Monaco ready and a DAP endpoint; otherwise nothing is sent.
     */
    private void removeDapDocument() {
        if (!sharedBrowser.monacoReady || getUUID() == null || SciNotesDapManager.getEndpoint() == null) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoRemoveDocumentBreakpoints("
                + quoteJs(getMonacoDocumentId()) + ");", browser.getURL(), 1);
    }

    /**
     * Sends the options built by getDisplayOptionsConfiguration; ignored until the browser is
     * ready.
     */
    public void applyDisplayOptions() {
        if (!browserReady) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoApplyOptions("
                + getDisplayOptionsConfiguration() + ");", browser.getURL(), 1);
    }

    @Override
    public void contentMarkedUnmodified() {
        // The current Monaco version is the saved one.
        markMonacoSaved(contentDigest(getDocumentText()));
    }

    /**
     * The page prepares the breakpoints for saving, marks the version with the given digest as
     * saved, and then receives the document breakpoints again.
     */
    private void markMonacoSaved(String digest) {
        if (splitPrimary != null) {
            // A split secondary delegates to its primary.
            splitPrimary.markMonacoSaved(digest);
            return;
        }
        if (!browserReady || !monacoDocumentCreated) {
            return;
        }
        prepareDapBreakpointsForSave();
        browser.executeJavaScript("window.SciNotesMonacoMarkDocumentSaved("
                + quoteJs(getMonacoDocumentId()) + ", " + quoteJs(digest) + ");", browser.getURL(), 1);
        syncDapDocument();
    }

    /**
     * Length and a 31-based rolling hash of the characters, joined by a colon: ab gives 31 times
     * 97 plus 98, so the digest is 2:3105. Null counts as empty, which gives 0:0.
     */
    private static String contentDigest(String value) {
        String content = value == null ? "" : value;
        int hash = 0;
        for (int i = 0; i < content.length(); i++) {
            hash = 31 * hash + content.charAt(i);
        }
        return content.length() + ":" + hash;
    }

    /**
     * Resent after each edit only for the active pane, and only when both line numbers and
     * where-am-I numbering are on.
     */
    private void updateLineNumberOptions() {
        if (!browserReady || sharedBrowser.getActivePane() != this) {
            return;
        }
        if (!SciNotesOptions.getSciNotesDisplay().showLineNumbers || !SciNotesOptions.getSciNotesDisplay().whereami) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoApplyLineNumbers("
            + getLineNumberConfiguration() + ");", browser.getURL(), 1);
    }

    /**
     * Only the active pane sends its anchors, since the page shows that pane's model.
     */
    public void updateAnchorDecorations() {
        if (!browserReady || sharedBrowser.getActivePane() != this) {
            return;
        }
        browser.executeJavaScript("window.SciNotesMonacoSetAnchors("
                + getAnchorConfiguration() + ");", browser.getURL(), 1);
    }

    /**
     * Asks Monaco to take focus after a click inside the browser.
     */
    private void focusMonacoFromUserClick() {
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoFocus();", browser.getURL(), 1);
        }
    }

    /**
     * Completes a pending focus request once the page is ready and this pane's tab is selected;
     * until then the request stays pending.
     */
    private void focusMonacoIfRequested() {
        if (!focusRequested || !browserReady || browserDisposed) {
            return;
        }
        SciNotes editor = getEditor();
        if (editor == null || getSelectedEditorComponentIndex(editor) < 0) {
            return;
        }
        if (SciNotes.isTabTransferInProgress()) {
            // Keep the request pending until the tab transfer is over.
            return;
        }
        focusRequested = false;
        cefPanel.requestBrowserFocus();
        browser.executeJavaScript("window.SciNotesMonacoFocus();", browser.getURL(), 1);
    }

    private void revealLine(int pos) {
        revealLineNumber(Math.max(1, getDocument().getDefaultRootElement().getElementIndex(Math.max(0, pos)) + 1));
    }

    /**
     * Counts the request, then reveals at once or keeps the line pending while the page, the model
     * or the activation is missing. A split secondary reveals as soon as the browser is ready.
     */
    private void revealLineNumber(int lineNumber) {
        if (lineNumber <= 0) {
            return;
        }
        revealRequests++;
        if (splitPrimary == null && (!browserReady || !monacoDocumentCreated || sharedBrowser.getActivePane() != this)) {
            pendingRevealLine = lineNumber;
            return;
        }
        pendingRevealLine = 0;
        if (browserReady) {
            browser.executeJavaScript("window.SciNotesMonacoRevealLine(" + lineNumber + ");", browser.getURL(), 1);
        }
    }

    /**
     * Carries out a reveal that was stored while the pane could not show it.
     */
    private void revealPendingLine() {
        if (pendingRevealLine > 0) {
            revealLineNumber(pendingRevealLine);
        }
    }

    private KeywordEvent getUrlKeywordEvent(int pos) {
        if (getDocument() == null) {
            return null;
        }
        String documentText = getDocumentText();
        if (documentText.isEmpty()) {
            return null;
        }

        int offset = clamp(pos, 0, documentText.length());
        int start = offset;
        while (start > 0 && !isUrlBoundary(documentText.charAt(start - 1))) {
            start--;
        }
        int end = offset;
        while (end < documentText.length() && !isUrlBoundary(documentText.charAt(end))) {
            end++;
        }
        while (end > start && isTrailingUrlPunctuation(documentText.charAt(end - 1))) {
            end--;
        }
        if (end <= start) {
            return null;
        }

        int type = getUrlTokenType(documentText.substring(start, end));
        if (type == -1) {
            return null;
        }
        return new KeywordEvent(this, null, type, start, end - start);
    }

    private static boolean isUrlBoundary(char character) {
        return Character.isWhitespace(character) || character == '"' || character == '\'' || character == '<' || character == '>';
    }

    private static boolean isTrailingUrlPunctuation(char character) {
        return character == '.' || character == ',' || character == ';' || character == ':' || character == ')' || character == ']';
    }

    /**
     * @return 20 for a URL, 21 for a mail address, -1 otherwise
     */
    private static int getUrlTokenType(String word) {
        String lowerCaseWord = word.toLowerCase();
        if (lowerCaseWord.startsWith("http://") || lowerCaseWord.startsWith("https://") || lowerCaseWord.startsWith("ftp://")
                || lowerCaseWord.startsWith("file://") || lowerCaseWord.startsWith("www.")) {
            return ScilabLexerConstants.URL;
        }
        if (word.indexOf('@') > 0 && word.indexOf(' ', word.indexOf('@')) == -1) {
            return ScilabLexerConstants.MAIL;
        }
        return -1;
    }

    /**
     * Both attach and detach ignore a null document and a listener not yet created.
     */
    private void attachDocumentListener(Document document) {
        if (document != null && documentListener != null) {
            document.addDocumentListener(documentListener);
        }
    }

    private void detachDocumentListener(Document document) {
        if (document != null && documentListener != null) {
            document.removeDocumentListener(documentListener);
        }
    }

    /**
     * Returns an empty string when there is no document or the range is invalid.
     */
    private String getDocumentText(int offset, int length) {
        Document document = getDocument();
        if (document == null) {
            return "";
        }
        try {
            return document.getText(offset, length);
        } catch (BadLocationException exception) {
            return "";
        }
    }

    private String getDocumentText() {
        Document document = getDocument();
        if (document == null) {
            return "";
        }
        try {
            return document.getText(0, document.getLength());
        } catch (BadLocationException exception) {
            return "";
        }
    }

    /**
     * Builds {shortcuts:[...]} in four passes: disabled combinations, fixed bridges, bridged
     * actions bound in the keymap, then Monaco-only commands. Actions whose keystroke has no
     * Monaco key name are left out. The first flag keeps commas between entries across all passes.
     */
    private String getShortcutConfiguration() {
        StringBuilder configuration = new StringBuilder();
        configuration.append("{\"shortcuts\":[");
        boolean first = true;
        for (int i = 0; i < MONACO_DISABLED_SHORTCUTS.length; i++) {
            if (!first) {
                configuration.append(',');
            }
            first = false;
            String[] shortcut = MONACO_DISABLED_SHORTCUTS[i];
            appendShortcut(configuration, shortcut[0],
                    Boolean.parseBoolean(shortcut[1]),
                    Boolean.parseBoolean(shortcut[2]),
                    Boolean.parseBoolean(shortcut[3]), null, true);
        }
        for (int i = 0; i < MONACO_FIXED_BRIDGED_SHORTCUTS.length; i++) {
            if (!first) {
                configuration.append(',');
            }
            first = false;
            String[] shortcut = MONACO_FIXED_BRIDGED_SHORTCUTS[i];
            appendShortcut(configuration, shortcut[0],
                    Boolean.parseBoolean(shortcut[1]),
                    Boolean.parseBoolean(shortcut[2]),
                    Boolean.parseBoolean(shortcut[3]), shortcut[4], false);
        }
        for (Map.Entry<String, String> action : MONACO_BRIDGED_ACTIONS.entrySet()) {
            KeyStroke keyStroke = getKeyStrokeForAction(action.getKey());
            String keyCode = getMonacoKeyCodeName(keyStroke);
            if (keyCode == null) {
                continue;
            }
            if (!first) {
                configuration.append(',');
            }
            first = false;
            appendShortcut(configuration, keyCode, keyStroke.getModifiers(), action.getValue(), false,
                    getMonacoCommandForBridge(action.getValue()), isNativePassthroughBridge(action.getValue()));
        }
        for (int i = 0; i < MONACO_ONLY_SHORTCUTS.length; i++) {
            if (!first) {
                configuration.append(',');
            }
            first = false;
            String[] shortcut = MONACO_ONLY_SHORTCUTS[i];
            appendShortcut(configuration, shortcut[0],
                    Boolean.parseBoolean(shortcut[1]),
                    Boolean.parseBoolean(shortcut[2]),
                    Boolean.parseBoolean(shortcut[3]), null, false, shortcut[4]);
        }
        configuration.append(']');
        configuration.append('}');
        return configuration.toString();
    }

    /**
     * When the style has no base font, the font family is null and the size falls back to 13. The
     * tab size is at least 1.
     */
    private String getDisplayOptionsConfiguration() {
        SciNotesOptions.Display display = SciNotesOptions.getSciNotesDisplay();
        ScilabContext context = ((ScilabEditorKit) getEditorKit()).getStylePreferences();
        Font font = context.getBaseFont();
        StringBuilder configuration = new StringBuilder();
        configuration.append('{');
        appendJsonProperty(configuration, "fontFamily", font == null ? null : font.getFamily());
        configuration.append(',');
        configuration.append("\"fontSize\":").append(font == null ? 13 : font.getSize());
        configuration.append(',');
        configuration.append("\"highlightCurrentLine\":").append(display.highlightCurrentLine);
        configuration.append(',');
        configuration.append("\"lineNumbers\":").append(getLineNumberConfiguration());
        configuration.append(',');
        configuration.append("\"wordWrap\":").append(quoteJs(display.wrapLines ? "on" : "off"));
        configuration.append(',');
        configuration.append("\"tabSize\":").append(Math.max(1, display.tabSize));
        configuration.append(',');
        configuration.append("\"insertSpaces\":").append(display.useSpaces);
        configuration.append(',');
        configuration.append("\"showWhitespaces\":").append(display.showWhitespaces);
        configuration.append(',');
        configuration.append("\"autoClosingPairs\":").append(display.autoCompleteOpeners);
        configuration.append(',');
        configuration.append("\"snippets\":").append(display.autoCompleteKeywords);
        configuration.append(',');
        configuration.append("\"theme\":");
        appendThemeConfiguration(configuration, display, context);
        configuration.append('}');
        return configuration.toString();
    }

    private String getLineNumberConfiguration() {
        SciNotesOptions.Display display = SciNotesOptions.getSciNotesDisplay();
        // Produces one of three modes: off, local for where-am-I numbering, or absolute.
        if (!display.showLineNumbers) {
            return "{\"mode\":\"off\"}";
        }
        // Whereami numbering applies to Scilab documents only.
        if (display.whereami && (getDocument() instanceof ScilabDocument)) {
            return "{\"mode\":\"local\"}";
        }
        return "{\"mode\":\"absolute\"}";
    }

    /**
     * Both syntax and semantic highlighting follow the keyword colorization option.
     */
    private void appendThemeConfiguration(StringBuilder builder, SciNotesOptions.Display display,
                                          ScilabContext context) {
        builder.append('{');
        builder.append("\"syntaxHighlighting\":").append(display.keywordsColorization);
        builder.append(',');
        builder.append("\"semanticHighlighting\":").append(display.keywordsColorization);
        builder.append(',');
        builder.append("\"ui\":{");
        appendColorProperty(builder, "background", display.backgroundColor, true);
        appendColorProperty(builder, "caret", display.caretColor, false);
        builder.append('}');
        builder.append(',');
        builder.append("\"tokens\":{");
        // Indices are the lexer token types.
        appendTokenStyle(builder, "defaultText", context, ScilabLexerConstants.DEFAULT, true);
        appendTokenStyle(builder, "special", context, 8, false);
        appendTokenStyle(builder, "operator", context, ScilabLexerConstants.OPERATOR, false);
        appendTokenStyle(builder, "primitive", context, 15, false);
        appendTokenStyle(builder, "macro", context, 16, false);
        appendTokenStyle(builder, "macroInFile", context, 17, false);
        appendTokenStyle(builder, "string", context, ScilabLexerConstants.STRING, false);
        appendTokenStyle(builder, "inputOutputArgs", context, 27, false);
        appendTokenStyle(builder, "identifier", context, ScilabLexerConstants.ID, false);
        appendTokenStyle(builder, "comment", context, ScilabLexerConstants.COMMENT, false);
        appendTokenStyle(builder, "field", context, 18, false);
        appendTokenStyle(builder, "functionKeyword", context, ScilabLexerConstants.FKEYWORD, false);
        appendTokenStyle(builder, "url", context, ScilabLexerConstants.URL, false);
        appendTokenStyle(builder, "mail", context, ScilabLexerConstants.MAIL, false);
        appendTokenStyle(builder, "number", context, ScilabLexerConstants.NUMBER, false);
        appendTokenStyle(builder, "control", context, ScilabLexerConstants.CKEYWORD, false);
        appendTokenStyle(builder, "structure", context, ScilabLexerConstants.SKEYWORD, false);
        appendTokenStyle(builder, "constants", context, 5, false);
        appendTokenStyle(builder, "openClose", context, ScilabLexerConstants.OPENCLOSE, false);
        appendTokenStyle(builder, "todo", context, 34, false);
        appendTokenStyle(builder, "author", context, 19, false);
        appendTokenStyle(builder, "latexComment", context, 24, false);
        appendTokenStyle(builder, "latexString", context, 25, false);
        builder.append('}');
        builder.append('}');
    }

    private void appendColorProperty(StringBuilder builder, String name, Color color, boolean first) {
        if (!first) {
            builder.append(',');
        }
        builder.append('\"').append(name).append("\":").append(quoteJs(toHex(color)));
    }

    /**
     * The colour and font style come from the style context's arrays, indexed by token type; the
     * fontStyle key is omitted for plain styles.
     */
    private void appendTokenStyle(StringBuilder builder, String name, ScilabContext context, int type, boolean first) {
        if (!first) {
            builder.append(',');
        }
        builder.append('\"').append(name).append("\":{");
        builder.append("\"foreground\":").append(quoteJs(toHex(context.tokenColors[type])));

        String fontStyle = getMonacoFontStyle(context.tokenFonts[type], context.tokenAttrib[type]);
        if (!fontStyle.isEmpty()) {
            builder.append(',');
            builder.append("\"fontStyle\":").append(quoteJs(fontStyle));
        }
        builder.append('}');
    }

    /**
     * Formats a colour as six uppercase hex digits: red 255, green 128, blue 0 gives FF8000. A
     * null colour gives 000000.
     */
    private static String toHex(Color color) {
        Color sourceColor = color == null ? Color.BLACK : color;
        return String.format("%02X%02X%02X", sourceColor.getRed(), sourceColor.getGreen(), sourceColor.getBlue());
    }

    /**
     * Styles are separated by spaces: a bold italic font with attribute bit 1 gives bold italic
     * underline.
     */
    private static String getMonacoFontStyle(Font font, int attributes) {
        StringBuilder fontStyle = new StringBuilder();
        if (font != null && font.isBold()) {
            fontStyle.append("bold");
        }
        if (font != null && font.isItalic()) {
            appendFontStyle(fontStyle, "italic");
        }
        // Attribute bits: 1 underline, 2 strike-through.
        if ((attributes & 1) != 0) {
            appendFontStyle(fontStyle, "underline");
        }
        if ((attributes & 2) != 0) {
            appendFontStyle(fontStyle, "strikethrough");
        }
        return fontStyle.toString();
    }

    private static void appendFontStyle(StringBuilder builder, String style) {
        if (builder.length() > 0) {
            builder.append(' ');
        }
        builder.append(style);
    }

    /**
     * A null value is written as JSON null; any other value is quoted by quoteJs.
     */
    private static void appendJsonProperty(StringBuilder builder, String name, String value) {
        builder.append('\"').append(name).append("\":");
        if (value == null) {
            builder.append("null");
        } else {
            builder.append(quoteJs(value));
        }
    }

    /**
     * Lookup order: the action name itself, then for completion the SciNotesCompletionAction key,
     * then the mapped action name, then the part after its last dot. For example, a mapped name
     * a.b.FooAction is finally looked up as FooAction.
     */
    private static KeyStroke getKeyStrokeForAction(String actionConfigurationName) {
        Map<String, KeyStroke> actionKeys = SciNotes.getActionKeys();
        KeyStroke keyStroke = actionKeys.get(actionConfigurationName);
        if (keyStroke != null) {
            return keyStroke;
        }
        if ("scinotes-completion".equals(actionConfigurationName)) {
            keyStroke = actionKeys.get("SciNotesCompletionAction");
            if (keyStroke != null) {
                return keyStroke;
            }
        }
        String actionName = SciNotes.getActionName().get(actionConfigurationName);
        if (actionName == null) {
            return null;
        }
        keyStroke = actionKeys.get(actionName);
        if (keyStroke != null) {
            return keyStroke;
        }
        int actionNameSeparator = actionName.lastIndexOf('.');
        if (actionNameSeparator != -1 && actionNameSeparator + 1 < actionName.length()) {
            return actionKeys.get(actionName.substring(actionNameSeparator + 1));
        }
        return null;
    }

    /**
     * These overloads fill in defaults. The int-modifier form derives the three modifier flags and
     * a printable key name; the boolean forms send no key name.
     */
    private void appendShortcut(StringBuilder configuration, String keyCode, int modifiers, String bridge, boolean disable) {
        appendShortcut(configuration, keyCode, modifiers, bridge, disable, null, false);
    }

    private void appendShortcut(StringBuilder configuration, String keyCode, int modifiers, String bridge, boolean disable, String monacoCommand) {
        appendShortcut(configuration, keyCode, modifiers, bridge, disable, monacoCommand, false);
    }

    private void appendShortcut(StringBuilder configuration, String keyCode, int modifiers, String bridge, boolean disable, String monacoCommand, boolean nativePassthrough) {
        boolean ctrlCmd = hasShortcutModifier(modifiers, InputEvent.CTRL_DOWN_MASK, InputEvent.CTRL_MASK)
                || hasShortcutModifier(modifiers, InputEvent.META_DOWN_MASK, InputEvent.META_MASK);
        boolean shift = hasShortcutModifier(modifiers, InputEvent.SHIFT_DOWN_MASK, InputEvent.SHIFT_MASK);
        boolean alt = hasShortcutModifier(modifiers, InputEvent.ALT_DOWN_MASK, InputEvent.ALT_MASK);
        appendShortcut(configuration, keyCode, getMonacoKeyName(keyCode), ctrlCmd, shift, alt, bridge, disable, monacoCommand, nativePassthrough);
    }

    /**
     * Accepts either the extended DOWN mask or the legacy mask, so keystrokes built either way
     * match.
     */
    private static boolean hasShortcutModifier(int modifiers, int downMask, int legacyMask) {
        return (modifiers & downMask) != 0 || (modifiers & legacyMask) != 0;
    }

    private static String getMonacoCommandForBridge(String bridge) {
        if ("completion".equals(bridge)) {
            return "editor.action.triggerSuggest";
        }
        return null;
    }

    /**
     * Only paste is marked nativePassthrough in the page configuration. In handleBrowserShortcut,
     * shiftRight and shiftLeft also pass their keys through to the page.
     */
    private static boolean isNativePassthroughBridge(String bridge) {
        return "paste".equals(bridge);
    }

    private static boolean isBrowserPassthroughBridge(String bridge) {
        return isNativePassthroughBridge(bridge) || "shiftRight".equals(bridge) || "shiftLeft".equals(bridge);
    }

    private void appendShortcut(StringBuilder configuration, String keyCode, boolean ctrlCmd, boolean shift, boolean alt, String bridge, boolean disable) {
        appendShortcut(configuration, keyCode, ctrlCmd, shift, alt, bridge, disable, null);
    }

    private void appendShortcut(StringBuilder configuration, String keyCode, boolean ctrlCmd, boolean shift, boolean alt, String bridge, boolean disable, String monacoCommand) {
        appendShortcut(configuration, keyCode, null, ctrlCmd, shift, alt, bridge, disable, monacoCommand, false);
    }

    /**
     * A keystroke Ctrl+S bridged to save would produce {keyCode:KeyS, key:s, ctrlCmd:true,
     * shift:false, alt:false, disabled:false, bridge:save}, with string values quoted. keyCode and
     * bridge are appended without passing through quoteJs.
     */
    private void appendShortcut(StringBuilder configuration, String keyCode, String key, boolean ctrlCmd, boolean shift, boolean alt, String bridge, boolean disable, String monacoCommand, boolean nativePassthrough) {
        configuration.append('{');
        configuration.append("\"keyCode\":\"").append(keyCode).append("\",");
        if (key != null) {
            configuration.append("\"key\":").append(quoteJs(key)).append(',');
        }
        configuration.append("\"ctrlCmd\":").append(ctrlCmd).append(',');
        configuration.append("\"shift\":").append(shift).append(',');
        configuration.append("\"alt\":").append(alt).append(',');
        configuration.append("\"disabled\":").append(disable);
        if (bridge != null) {
            configuration.append(",\"bridge\":\"").append(bridge).append('\"');
        }
        if (monacoCommand != null) {
            configuration.append(",\"monacoCommand\":").append(quoteJs(monacoCommand));
        }
        if (nativePassthrough) {
            configuration.append(",\"nativePassthrough\":true");
        }
        configuration.append('}');
    }

    /**
     * Needs the five-column form and a known key name; otherwise it returns null. The ctrl column
     * maps to CTRL_DOWN_MASK only, so F3 with only the shift column true gives Shift+F3.
     */
    private static KeyStroke getKeyStrokeFromShortcut(String[] shortcut) {
        if (shortcut == null || shortcut.length < 5) {
            return null;
        }
        int javaKeyCode = getJavaKeyCode(shortcut[0]);
        if (javaKeyCode == -1) {
            return null;
        }

        int modifiers = 0;
        if (Boolean.parseBoolean(shortcut[1])) {
            modifiers |= InputEvent.CTRL_DOWN_MASK;
        }
        if (Boolean.parseBoolean(shortcut[2])) {
            modifiers |= InputEvent.SHIFT_DOWN_MASK;
        }
        if (Boolean.parseBoolean(shortcut[3])) {
            modifiers |= InputEvent.ALT_DOWN_MASK;
        }
        return KeyStroke.getKeyStroke(javaKeyCode, modifiers);
    }

    /**
     * KeyA gives the character A, 65, which equals VK_A; Digit5 gives VK_5. F1 to F12 map from
     * VK_F1 onward. F names outside that range fall through to the fixed names, a non-numeric F
     * name returns -1, and anything unknown gives -1.
     */
    private static int getJavaKeyCode(String monacoKeyCode) {
        if (monacoKeyCode == null) {
            return -1;
        }
        if (monacoKeyCode.startsWith("Key") && monacoKeyCode.length() == 4) {
            return monacoKeyCode.charAt(3);
        }
        if (monacoKeyCode.startsWith("Digit") && monacoKeyCode.length() == 6) {
            return monacoKeyCode.charAt(5);
        }
        if (monacoKeyCode.startsWith("F")) {
            try {
                int functionKey = Integer.parseInt(monacoKeyCode.substring(1));
                if (functionKey >= 1 && functionKey <= 12) {
                    return KeyEvent.VK_F1 + functionKey - 1;
                }
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        if ("Backspace".equals(monacoKeyCode)) {
            return KeyEvent.VK_BACK_SPACE;
        }
        if ("Tab".equals(monacoKeyCode)) {
            return KeyEvent.VK_TAB;
        }
        if ("Enter".equals(monacoKeyCode)) {
            return KeyEvent.VK_ENTER;
        }
        if ("Escape".equals(monacoKeyCode)) {
            return KeyEvent.VK_ESCAPE;
        }
        if ("Space".equals(monacoKeyCode)) {
            return KeyEvent.VK_SPACE;
        }
        if ("PageUp".equals(monacoKeyCode)) {
            return KeyEvent.VK_PAGE_UP;
        }
        if ("PageDown".equals(monacoKeyCode)) {
            return KeyEvent.VK_PAGE_DOWN;
        }
        if ("End".equals(monacoKeyCode)) {
            return KeyEvent.VK_END;
        }
        if ("Home".equals(monacoKeyCode)) {
            return KeyEvent.VK_HOME;
        }
        if ("ArrowLeft".equals(monacoKeyCode)) {
            return KeyEvent.VK_LEFT;
        }
        if ("ArrowUp".equals(monacoKeyCode)) {
            return KeyEvent.VK_UP;
        }
        if ("ArrowRight".equals(monacoKeyCode)) {
            return KeyEvent.VK_RIGHT;
        }
        if ("ArrowDown".equals(monacoKeyCode)) {
            return KeyEvent.VK_DOWN;
        }
        if ("Insert".equals(monacoKeyCode)) {
            return KeyEvent.VK_INSERT;
        }
        if ("Delete".equals(monacoKeyCode)) {
            return KeyEvent.VK_DELETE;
        }
        if ("Less".equals(monacoKeyCode)) {
            return KeyEvent.VK_LESS;
        }
        return -1;
    }

    /**
     * Inverse of getJavaKeyCode for the supported keys: VK_A gives KeyA, VK_5 gives Digit5 and
     * VK_F5 gives F5. Other keys give null, and such actions are left out of the page
     * configuration.
     */
    private static String getMonacoKeyCodeName(KeyStroke keyStroke) {
        if (keyStroke == null) {
            return null;
        }

        int keyCode = keyStroke.getKeyCode();
        if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z) {
            return "Key" + (char) keyCode;
        }
        if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9) {
            return "Digit" + (char) keyCode;
        }
        if (keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12) {
            return "F" + (keyCode - KeyEvent.VK_F1 + 1);
        }

        switch (keyCode) {
            case KeyEvent.VK_BACK_SPACE:
                return "Backspace";
            case KeyEvent.VK_TAB:
                return "Tab";
            case KeyEvent.VK_ENTER:
                return "Enter";
            case KeyEvent.VK_ESCAPE:
                return "Escape";
            case KeyEvent.VK_SPACE:
                return "Space";
            case KeyEvent.VK_PAGE_UP:
                return "PageUp";
            case KeyEvent.VK_PAGE_DOWN:
                return "PageDown";
            case KeyEvent.VK_END:
                return "End";
            case KeyEvent.VK_HOME:
                return "Home";
            case KeyEvent.VK_LEFT:
                return "ArrowLeft";
            case KeyEvent.VK_UP:
                return "ArrowUp";
            case KeyEvent.VK_RIGHT:
                return "ArrowRight";
            case KeyEvent.VK_DOWN:
                return "ArrowDown";
            case KeyEvent.VK_INSERT:
                return "Insert";
            case KeyEvent.VK_DELETE:
                return "Delete";
            case KeyEvent.VK_LESS:
                return "Less";
            default:
                return null;
        }
    }

    /**
     * Printable key sent next to the key code: KeyA gives a, Digit5 gives 5 and Less gives <.
     * Other keys give null.
     */
    private static String getMonacoKeyName(String keyCode) {
        if (keyCode != null && keyCode.startsWith("Key") && keyCode.length() == 4) {
            return keyCode.substring(3).toLowerCase();
        }
        if (keyCode != null && keyCode.startsWith("Digit") && keyCode.length() == 6) {
            return keyCode.substring(5);
        }
        if ("Less".equals(keyCode)) {
            return "<";
        }
        return null;
    }

    /**
     * Lists the anchored lines with 1-based line numbers: an anchor named init on element index 2
     * gives [{line:3, name:init}]. Documents that are not ScilabDocument give an empty array.
     */
    private String getAnchorConfiguration() {
        Document document = getDocument();
        if (!(document instanceof ScilabDocument)) {
            return "[]";
        }

        StringBuilder configuration = new StringBuilder();
        configuration.append('[');
        boolean first = true;
        Element paragraphs = document.getDefaultRootElement();
        for (int i = 0; i < paragraphs.getElementCount(); i++) {
            if (!(paragraphs.getElement(i) instanceof ScilabDocument.ScilabLeafElement)) {
                continue;
            }
            ScilabDocument.ScilabLeafElement line = (ScilabDocument.ScilabLeafElement) paragraphs.getElement(i);
            if (!line.isAnchor()) {
                continue;
            }
            if (!first) {
                configuration.append(',');
            }
            first = false;
            configuration.append("{\"line\":").append(i + 1).append(",\"name\":").append(quoteJs(line.getAnchorName())).append('}');
        }
        configuration.append(']');
        return configuration.toString();
    }

    /**
     * The document URI tells the language server which document this configuration belongs to.
     */
    private String getLspConfiguration(SciNotesLspManager.Endpoint endpoint) {
        StringBuilder configuration = new StringBuilder();
        configuration.append('{');
        configuration.append("\"url\":").append(quoteJs(endpoint.getUrl()));
        configuration.append(',');
        configuration.append("\"documentUri\":").append(quoteJs(getDocumentUri()));
        configuration.append(',');
        configuration.append("\"languageId\":\"scilab\"");
        configuration.append(',');
        configuration.append("\"enableSignatureHelp\":true");
        configuration.append('}');
        return configuration.toString();
    }

    /**
     * Besides the endpoint URL and session id, the page receives the localised labels as a
     * messages object, keyed by the names in the first column.
     */
    private String getDapConfiguration(SciNotesDapManager.Endpoint endpoint) {
        StringBuilder configuration = new StringBuilder();
        configuration.append('{');
        configuration.append("\"url\":").append(quoteJs(endpoint.getUrl()));
        configuration.append(',');
        configuration.append("\"sessionId\":").append(quoteJs(endpoint.getSessionId()));

        // Localized labels for the Monaco debugger UI.
        String[][] messages = {
            {"breakpoint", SciNotesMessages.DEBUG_BREAKPOINT},
            {"breakpointDisabled", SciNotesMessages.DEBUG_BREAKPOINT_DISABLED},
            {"breakpointForeign", SciNotesMessages.DEBUG_BREAKPOINT_FOREIGN},
            {"breakpointNoCode", SciNotesMessages.DEBUG_BREAKPOINT_NO_CODE},
            {"breakpointHitCount", SciNotesMessages.DEBUG_BREAKPOINT_HIT_COUNT},
            {"breakpointNoFile", SciNotesMessages.DEBUG_BREAKPOINT_NO_FILE},
            {"breakpointEnabled", SciNotesMessages.DEBUG_BREAKPOINT_ENABLED},
            {"breakpointCondition", SciNotesMessages.DEBUG_BREAKPOINT_CONDITION},
            {"breakpointHitEvery", SciNotesMessages.DEBUG_BREAKPOINT_HIT_EVERY},
            {"breakpointEditorClose", SciNotesMessages.CLOSE},
            {"stoppedHere", SciNotesMessages.DEBUG_STOPPED_HERE},
            {"stoppedHereOnBreakpoint", SciNotesMessages.DEBUG_STOPPED_HERE_ON_BREAKPOINT},
            {"stopped", SciNotesMessages.DEBUG_STOPPED},
            {"stoppedOnError", SciNotesMessages.DEBUG_STOPPED_ON_ERROR},
            {"pausedOnBreakpoint", SciNotesMessages.DEBUG_PAUSED_ON_BREAKPOINT},
            {"paused", SciNotesMessages.DEBUG_PAUSED},
            {"running", SciNotesMessages.DEBUG_RUNNING},
            {"completed", SciNotesMessages.DEBUG_COMPLETED},
            {"connectionLost", SciNotesMessages.DEBUG_CONNECTION_LOST},
            {"connectionFailed", SciNotesMessages.DEBUG_CONNECTION_FAILED},
            {"noResponse", SciNotesMessages.DEBUG_NO_RESPONSE},
            {"fileChangedSinceRun", SciNotesMessages.DEBUG_FILE_CHANGED_SINCE_RUN},
        };
        configuration.append(',');
        configuration.append("\"messages\":{");
        for (int i = 0; i < messages.length; i++) {
            if (i > 0) {
                configuration.append(',');
            }
            configuration.append(quoteJs(messages[i][0])).append(':').append(quoteJs(messages[i][1]));
        }
        configuration.append('}');
        configuration.append('}');
        return configuration.toString();
    }

    /**
     * Canonical path of an existing file, or empty for untitled panes and names that are not files
     * on disk; it is the key of the breakpoint store.
     */
    private String getSavedSourcePath() {
        String name = getName();
        if (name == null || name.isEmpty()) {
            return "";
        }
        File file = new File(name);
        if (!file.isFile()) {
            return "";
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException exception) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Named panes use their file URI; untitled panes use untitled:scinotes/ followed by their
     * UUID, which must be set at that point.
     */
    private String getDocumentUri() {
        String name = getName();
        if (name != null && !name.isEmpty()) {
            return new File(name).toURI().toString();
        }
        return "untitled:scinotes/" + getUUID().toString();
    }

    /**
     * Returns the page's file URL with the Monaco loader folder as the encoded vs parameter.
     * Outside Windows, a missing web folder is looked for two levels up. A URL or encoding error
     * gives about:blank.
     */
    private static String getMonacoUrl() {
        try {
            String scilabHome = ScilabConstants.SCI.getPath();
            String url = new File(scilabHome, "modules/scinotes/src/web/monaco.html").toURI().toURL().toString();
            String webFolder = scilabHome + "/thirdparty/web";
            if (OS.get() != OS.WINDOWS && !new File(webFolder).exists()) {
                // Fallback location outside Windows.
                webFolder = scilabHome + "/../../thirdparty/web";
            }
            String vsUrl = new File(webFolder, MONACO_VS_PATH).toURI().toURL().toString();
            return url + "?vs=" + URLEncoder.encode(vsUrl, "UTF-8");
        } catch (MalformedURLException | UnsupportedEncodingException exception) {
            return "about:blank";
        }
    }

    /**
     * Escapes a string as a double-quoted JavaScript literal: backslash, quote, newline, carriage
     * return and tab get short escapes, and other control characters get four-digit unicode
     * escapes. For example, a"b followed by a newline becomes "a\"b\n". The value must not be
     * null.
     */
    private static String quoteJs(String value) {
        StringBuilder builder = new StringBuilder(value.length() + 2);
        builder.append('\"');
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            switch (character) {
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\"':
                    builder.append("\\\"");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (character < 0x20) {
                        builder.append(String.format("\\u%04x", (int) character));
                    } else {
                        builder.append(character);
                    }
                    break;
            }
        }
        builder.append('\"');
        return builder.toString();
    }

    /**
     * One browser per SciNotes window, shared by all its Monaco panes. It tracks the active pane,
     * whose model the page shows, routes page messages to panes by document id, follows page
     * loading and readiness, switches split mode and keeps the debugger state reported by the
     * page.
     */
    private static final class SharedBrowser {

        /**
         * Messages of the form document:<id>:<message> target one pane; all other messages go to
         * the active pane.
         */
        private static final String DOCUMENT_MESSAGE_PREFIX = "document:";
        /**
         * Keymap action whose keystroke is shown as the hint for leaving debug mode.
         */
        private static final String DEBUG_STOP_ACTION = "scinotes-debug-disconnect";

        private final SciNotes editor;
        private final ScilabCefPanel cefPanel;
        private final CefClient client;
        private final CefBrowser browser;
        /**
         * Copy-on-write, so loops are not disturbed when panes register or unregister during
         * iteration. The volatile flags are written from CEF callbacks, such as loadStarted, and
         * read on the Swing thread.
         */
        private final List<MonacoEditorPane> panes = new CopyOnWriteArrayList<>();
        private volatile MonacoEditorPane activePane;
        private volatile boolean overlayAttached;
        private volatile boolean splitActive;
        private volatile boolean ready;
        /**
         * Set once per page load by onMonacoReady and cleared by loadStarted. The debugger entry
         * points check it before sending anything.
         */
        private volatile boolean monacoReady;
        /**
         * True once a pane has taken over the page's initial model in the current page load.
         */
        private volatile boolean initialDocumentAdopted;
        private volatile boolean disposed;
        /**
         * Latest debugger capabilities from a dapState message; loadStarted clears them.
         */
        private volatile boolean dapCanContinue;
        private volatile boolean dapCanExecute;
        private volatile boolean dapCanDebug;
        private volatile boolean dapDebugMode;
        private volatile boolean dapStoppedOnError;
        private volatile boolean dapSessionReady;
        private volatile String dapSessionState = "";

        SharedBrowser(final SciNotes editor) {
            this.editor = editor;
            cefPanel = new ScilabCefPanel(getMonacoUrl());
            client = cefPanel.getClient();
            browser = cefPanel.getBrowser();
        }

        boolean isEmpty() {
            return panes.isEmpty();
        }

        /**
         * The first registered pane becomes the active one. A disposed browser accepts no panes.
         */
        void register(MonacoEditorPane pane) {
            if (disposed) {
                return;
            }
            panes.add(pane);
            if (activePane == null) {
                activePane = pane;
            }
        }

        /**
         * If the page is already ready, the pane becomes ready at once: the active pane adopts the
         * initial model if none was adopted yet; otherwise the pane creates its own model and, if
         * active, shows it.
         */
        void paneConstructed(MonacoEditorPane pane) {
            if (disposed) {
                return;
            }
            pane.paneConstructed = true;
            if (monacoReady) {
                pane.browserReady = true;
                if (!initialDocumentAdopted && pane == activePane) {
                    pane.initializeSharedBrowser();
                } else {
                    pane.createMonacoDocument();
                    if (pane == activePane) {
                        pane.selectMonacoDocument();
                    }
                }
            }
        }

        MonacoEditorPane getActivePane() {
            return activePane;
        }

        /**
         * A null, empty or initial id means the active pane. An unknown or disposed id gives null,
         * and routeMessage then drops the message.
         */
        MonacoEditorPane getPane(String documentId) {
            if (documentId == null || documentId.isEmpty() || "initial".equals(documentId)) {
                return activePane;
            }
            for (MonacoEditorPane pane : panes) {
                if (!pane.browserDisposed && documentId.equals(pane.getMonacoDocumentId())) {
                    return pane;
                }
            }
            return null;
        }

        /**
         * Returns a ready pane of this browser showing the given file outside of a
         * split secondary view, or null.
         *
         * @param key the shared document key
         * @return a pane of the file, or null
         */
        MonacoEditorPane getSharedDocumentPane(String key) {
            if (disposed || !monacoReady) {
                return null;
            }
            for (MonacoEditorPane pane : panes) {
                if (!pane.browserDisposed && pane.browserReady && pane.monacoDocumentCreated && pane.splitPrimary == null
                        && key.equals(pane.getSharedDocumentKey())) {
                    return pane;
                }
            }
            return null;
        }

        /**
         * document:<id>:modified:true is delivered to the pane with that id as modified:true. A
         * document prefix without a second colon drops the message. dapState messages are handled
         * by the browser itself, whatever their target.
         */
        void routeMessage(String message) {
            MonacoEditorPane target = activePane;
            if (message != null && message.startsWith(DOCUMENT_MESSAGE_PREFIX)) {
                int separator = message.indexOf(':', DOCUMENT_MESSAGE_PREFIX.length());
                if (separator < 0) {
                    return;
                }
                target = getPane(message.substring(DOCUMENT_MESSAGE_PREFIX.length(), separator));
                message = message.substring(separator + 1);
            }
            if (message != null && message.startsWith(DAP_STATE_MESSAGE_PREFIX)) {
                final String payload = message.substring(DAP_STATE_MESSAGE_PREFIX.length());
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateDapState(payload);
                    }
                });
                return;
            }
            if (target != null && !target.browserDisposed) {
                target.handleMessage(message);
            }
        }

        /**
         * Activating either half of a split activates the whole split. Otherwise any split is
         * collapsed, the browser is moved to this pane's host when the active pane or the split
         * state changed, and the pane's model is shown if the page is ready.
         */
        void activate(MonacoEditorPane pane) {
            if (disposed || pane == null || !panes.contains(pane)) {
                return;
            }
            MonacoEditorPane primary = pane.splitPrimaryPane();
            if (primary != null) {
                // Activating either half of a split session activates the whole session.
                activateSplit(primary, pane.splitSecondaryPane());
                return;
            }
            boolean wasSplit = disablePageSplit(false);
            boolean attachOverlay = activePane != pane || !overlayAttached || wasSplit;
            activePane = pane;
            if (attachOverlay) {
                editor.showMonacoBrowser(cefPanel, pane.browserHost);
                overlayAttached = true;
            }
            if (monacoReady) {
                pane.selectMonacoDocument();
            }
        }

        /** Collapses the page split if any, returning whether there was one. */
        private boolean disablePageSplit(boolean reattachOverlay) {
            if (!splitActive) {
                return false;
            }
            splitActive = false;
            if (monacoReady) {
                browser.executeJavaScript("window.SciNotesMonacoDisableSplit(" + reattachOverlay + ");",
                        browser.getURL(), 1);
            }
            return true;
        }

        /**
         * The primary becomes active. When something changed, the page switches to split mode on
         * the primary's model and the editor lays out both hosts, sending both rectangles to the
         * page on each layout; otherwise only the model is shown again.
         */
        void activateSplit(MonacoEditorPane primary, MonacoEditorPane secondary) {
            if (disposed || primary == null || secondary == null
                    || !panes.contains(primary) || !panes.contains(secondary)) {
                return;
            }
            boolean attachOverlay = activePane != primary || !overlayAttached || !splitActive;
            activePane = primary;
            if (attachOverlay) {
                splitActive = true;
                overlayAttached = true;
                if (monacoReady) {
                    browser.executeJavaScript("window.SciNotesMonacoEnableSplit("
                            + MonacoEditorPane.quoteJs(primary.getMonacoDocumentId()) + ");",
                            browser.getURL(), 1);
                }
                editor.showMonacoBrowserSplit(cefPanel, primary.browserHost, secondary.browserHost,
                        new SciNotesContents.SplitLayoutListener() {
                            @Override
                            public void onSplitLayout(Rectangle primaryBounds, Rectangle secondaryBounds) {
                                if (secondaryBounds == null) {
                                    return;
                                }
                                browser.executeJavaScript("window.SciNotesMonacoLayoutSplit("
                                        + primaryBounds.x + ", " + primaryBounds.y + ", "
                                        + primaryBounds.width + ", " + primaryBounds.height + ", "
                                        + secondaryBounds.x + ", " + secondaryBounds.y + ", "
                                        + secondaryBounds.width + ", " + secondaryBounds.height + ");",
                                        browser.getURL(), 1);
                            }
                        });
            }
            if (monacoReady) {
                primary.selectMonacoDocument();
            }
        }

        /**
         * Collapses the split and moves the browser back to the primary's host when the primary is
         * still registered.
         */
        void deactivateSplit(MonacoEditorPane primary) {
            if (disposed) {
                return;
            }
            disablePageSplit(true);
            if (primary != null && panes.contains(primary)) {
                activePane = primary;
                overlayAttached = true;
                editor.showMonacoBrowser(cefPanel, primary.browserHost);
            }
        }

        /**
         * The payload is JSON matching MonacoDapState; booleans missing from it stay false, and a
         * null state text becomes empty.
         */
        private void updateDapState(String message) {
            MonacoDapState state;
            try {
                state = new Gson().fromJson(message, MonacoDapState.class);
            } catch (JsonSyntaxException exception) {
                System.err.println("SciNotes DAP: invalid state payload: " + exception.getMessage());
                return;
            }
            if (state == null || disposed) {
                return;
            }
            dapCanContinue = state.canContinue;
            dapCanExecute = state.canExecute;
            dapCanDebug = state.canDebug;
            dapSessionReady = state.sessionReady;
            dapSessionState = state.state == null ? "" : state.state;
            // Once the session is neither running nor stopped, replace a stale "session busy"
            // notice by the regular info bar text.
            if (!"running".equals(dapSessionState)
                    && !"stopped".equals(dapSessionState)
                    && editor.getInfoBar() != null && SciNotesMessages.DEBUG_SESSION_BUSY.equals(editor.getInfoBar().getText())) {
                ScilabEditorPane active = editor.getTextPane();
                editor.getInfoBar().setText(active == null ? "" : active.getInfoBarText());
            }
            // Continue is offered when the session can either continue or start debugging.
            DebugCommandAction.updateAvailability(editor, state.canContinue || state.canDebug,
                    state.canPause, state.canStepOver, state.canStepIn, state.canStepOut,
                    state.canDisconnect, state.canExecute);
            dapDebugMode = state.debugMode;
            dapStoppedOnError = state.stoppedOnError;
            showDebuggerState(state.message == null ? "" : state.message.replaceAll("\\s+", " ").trim());
        }

        /**
         * Shows a debugger state message with the debug mode indicator; in debug mode
         * the message includes the shortcut that leaves it.
         *
         * @param message the state text, empty when there is nothing to report
         */
        void showDebuggerState(String message) {
            String displayedMessage = message;
            // The caller has already collapsed whitespace runs in the message. The hint uses the
            // keystroke's key text, with its modifier text and a plus sign in front when it has
            // modifiers; an empty message is replaced by the hint, otherwise the hint is added in
            // parentheses.
            KeyStroke stopKey = dapDebugMode ? SciNotes.getActionKeys().get(DEBUG_STOP_ACTION) : null;
            if (stopKey != null) {
                String keyText = KeyEvent.getKeyText(stopKey.getKeyCode());
                if (stopKey.getModifiers() != 0) {
                    keyText = InputEvent.getModifiersExText(stopKey.getModifiers()) + "+" + keyText;
                }
                String hint = String.format(SciNotesMessages.DEBUG_LEAVE_HINT, keyText);
                displayedMessage = displayedMessage.isEmpty() ? hint : displayedMessage + " (" + hint + ")";
            }
            DebugModeIndicator.show(editor.getInfoBar(), dapDebugMode, dapStoppedOnError, displayedMessage);
        }

        void loadStarted() {
            if (disposed) {
                return;
            }
            ready = false;
            monacoReady = false;
            dapCanContinue = false;
            dapCanExecute = false;
            dapCanDebug = false;
            dapSessionReady = false;
            dapSessionState = "";
            // The new page holds no document: the active pane adopts its model again and the
            // others create theirs.
            initialDocumentAdopted = false;
            for (MonacoEditorPane pane : new ArrayList<>(panes)) {
                pane.browserReady = false;
                pane.monacoDocumentCreated = false;
            }
        }

        /**
         * Marks the page loaded; the models wait for onMonacoReady.
         */
        void loadFinished() {
            if (disposed) {
                return;
            }
            ready = true;
        }

        /**
         * Runs once per page load. Every pane becomes ready, the active pane adopts the initial
         * model and the other constructed panes create their own; panes constructed later are
         * handled by paneConstructed.
         */
        void onMonacoReady() {
            if (disposed || monacoReady) {
                return;
            }
            monacoReady = true;
            registerScilabExtensions();
            for (MonacoEditorPane pane : new ArrayList<>(panes)) {
                pane.browserReady = true;
            }
            MonacoEditorPane active = activePane;
            if (active != null && active.paneConstructed) {
                active.initializeSharedBrowser();
            }
            for (MonacoEditorPane pane : new ArrayList<>(panes)) {
                if (pane != active && pane.paneConstructed) {
                    pane.createMonacoDocument();
                }
            }
            if (active != null) {
                // A focus request may have arrived before Monaco was ready.
                SwingUtilities.invokeLater(() -> active.focusMonacoIfRequested());
            }
        }

        /**
         * Sends the extensions as a JSON array of quoted strings, for example [".sce",".sci"] when
         * those two are listed.
         */
        private void registerScilabExtensions() {
            StringBuilder builder = new StringBuilder("[");
            for (String extension : SciNotes.getScilabExtensions()) {
                if (builder.length() > 1) {
                    builder.append(',');
                }
                builder.append(quoteJs(extension));
            }
            builder.append(']');
            browser.executeJavaScript("window.SciNotesMonacoRegisterScilabExtensions(" + builder + ");",
                    browser.getURL(), 1);
        }

        /**
         * Removing an unknown pane does nothing. When the last pane leaves, the browser is marked
         * disposed and removed from the map at once; the panel is disposed and removed from the
         * window on a later turn, with the dock-in-progress flag set around the removal.
         */
        void unregister(MonacoEditorPane pane) {
            if (!panes.remove(pane)) {
                return;
            }
            pane.closeMonacoDocument();
            if (activePane == pane) {
                activePane = null;
            }
            if (panes.isEmpty()) {
                ready = false;
                disposed = true;
                synchronized (SHARED_BROWSERS) {
                    SHARED_BROWSERS.remove(editor);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        cefPanel.dispose();
                        ScilabCefPanel.setDockInProgress(true);
                        try {
                            editor.removeMonacoBrowser(cefPanel);
                        } finally {
                            ScilabCefPanel.setDockInProgress(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Gson target for dapBreakpoints payloads; field names must match the JSON keys sent by the
     * page.
     */
    private static final class MonacoBreakpointPayload {
        private String sourcePath;
        private List<MonacoBreakpoint> breakpoints;
    }

    /**
     * One breakpoint as sent by the page: a 1-based line, an enabled flag and optional condition
     * and hit-condition strings.
     */
    private static final class MonacoBreakpoint {
        private int line;
        private boolean enabled;
        private String condition;
        private String hitCondition;
    }

    /**
     * Gson target for dapState payloads. The can flags drive the debugger command availability,
     * and state is compared with running and stopped.
     */
    private static final class MonacoDapState {
        private boolean canContinue;
        private boolean canPause;
        private boolean canStepOver;
        private boolean canStepIn;
        private boolean canStepOut;
        private boolean canDisconnect;
        private boolean canExecute;
        private boolean canDebug;
        private boolean debugMode;
        private boolean stoppedOnError;
        private boolean sessionReady;
        private String state;
        private String message;
    }

}
