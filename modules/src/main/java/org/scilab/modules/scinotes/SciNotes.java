package org.scilab.modules.scinotes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;

import com.google.gson.JsonObject;
import org.cef.handler.CefDialogHandler;

import org.scilab.modules.commons.ScilabConstants;
import org.scilab.modules.commons.gui.ScilabCefPanel;
import org.scilab.modules.gui.messagebox.ScilabModalDialog.AnswerOption;
import org.scilab.modules.gui.messagebox.ScilabModalDialog;
import org.scilab.modules.scinotes.actions.DefaultAction;
import org.scilab.modules.scinotes.assistant.AssistantPanel;
import org.scilab.modules.scinotes.utils.SciNotesContents;
import org.scilab.modules.scinotes.utils.SciNotesMessages;

/**
 * The editor: a window holding a tab per file (each tab the EditorComponent of a pane), Save, Undo
 * and Redo buttons and an info bar. The program starts here: main opens one window with the files
 * given, or one empty tab.
 */
public class SciNotes extends JPanel {

    private static final List<SciNotes> EDITORS = new ArrayList<>();
    private static final List<String> EXTENSIONS = List.of(".sce", ".sci", ".tst", ".dem", ".start", ".quit");
    private static SciNotes activeEditor;
    private static boolean tabTransferInProgress;
    private static final Map<String, KeyStroke> ACTION_KEYS = new HashMap<>();
    private static final Map<String, String> ACTION_NAMES = new HashMap<>();

    private final JFrame window = new JFrame(SciNotesMessages.SCILAB_EDITOR);
    private final JTabbedPane tabPane = new JTabbedPane();
    private final JLabel infoBar = new JLabel(" ");
    private final JButton undoButton = new JButton(SciNotesMessages.UNDO);
    private final JButton redoButton = new JButton(SciNotesMessages.REDO);
    private AssistantPanel assistant;
    private ScilabCefPanel overlay;
    private JPanel overlayHost;
    private JPanel overlaySecondaryHost;
    private SciNotesContents.SplitLayoutListener overlayListener;
    private final ComponentAdapter overlayLayout = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
            SwingUtilities.invokeLater(SciNotes.this::layoutOverlay);
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            SwingUtilities.invokeLater(SciNotes.this::layoutOverlay);
        }

        @Override
        public void componentShown(ComponentEvent e) {
            SwingUtilities.invokeLater(SciNotes.this::layoutOverlay);
        }
    };
    private final HierarchyBoundsAdapter overlayAncestorLayout = new HierarchyBoundsAdapter() {
        @Override
        public void ancestorMoved(HierarchyEvent e) {
            SwingUtilities.invokeLater(SciNotes.this::layoutOverlay);
        }

        @Override
        public void ancestorResized(HierarchyEvent e) {
            SwingUtilities.invokeLater(SciNotes.this::layoutOverlay);
        }
    };

    /** Opens a new editor window, with no tab. */
    public SciNotes() {
        super(new BorderLayout());
        JButton saveButton = new JButton(SciNotesMessages.SAVE);
        saveButton.addActionListener(e -> save(tabPane.getSelectedIndex(), false));
        undoButton.addActionListener(e -> getTextPane().undo());
        redoButton.addActionListener(e -> getTextPane().redo());
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        for (JButton button : new JButton[] {saveButton, undoButton, redoButton}) {
            button.setFocusable(false);
            toolBar.add(button);
        }
        enableUndoButton(false);
        enableRedoButton(false);
        add(toolBar, BorderLayout.NORTH);
        add(AssistantPanel.isOpenWithSciNotes() ? withAssistant() : tabPane, BorderLayout.CENTER);
        add(infoBar, BorderLayout.SOUTH);
        tabPane.addChangeListener(e -> {
            ScilabEditorPane selected = getTextPane();
            for (int i = 0; i < tabPane.getTabCount(); i++) {
                ScilabEditorPane pane = getTextPane(i);
                if (pane != null && pane != selected) {
                    ((ScilabDocument) pane.getDocument()).setFocused(false);
                }
            }
            if (selected instanceof MonacoEditorPane) {
                ((MonacoEditorPane) selected).activateInSharedBrowser();
            }
            sendAssistantContext();
            if (selected != null) {
                selected.updateInfosWhenFocused();
            } else {
                enableUndoButton(false);
                enableRedoButton(false);
                infoBar.setText(" ");
            }
        });
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeSciNotes();
            }

            @Override
            public void windowActivated(WindowEvent e) {
                setEditor(SciNotes.this);
            }
        });
        window.setContentPane(this);
        bindActionKeys();
        window.setSize(900, 650);
        EDITORS.add(this);
        activeEditor = this;
        window.setVisible(true);
    }

    /** Opens a window with each file given in its own tab, or one empty tab. */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            SciNotes editor = new SciNotes();
            for (String file : args) {
                editor.openFile(file, 0, null);
            }
            if (editor.tabPane.getTabCount() == 0) {
                editor.addEmptyTab();
            }
        });
    }

    /** The key map: configuration name to key stroke (names without one are left out). */
    public static Map<String, KeyStroke> getActionKeys() {
        loadKeyMap();
        return ACTION_KEYS;
    }

    /** The key map: configuration name to the qualified class name of its action. */
    public static Map<String, String> getActionName() {
        loadKeyMap();
        return ACTION_NAMES;
    }

    /** Reads SCI/modules/scinotes/etc/keymap.properties once: name = key stroke, class name. */
    private static synchronized void loadKeyMap() {
        if (!ACTION_NAMES.isEmpty() || ScilabConstants.SCI == null) {
            return;
        }
        Properties map = new Properties();
        try (Reader reader = Files.newBufferedReader(new File(ScilabConstants.SCI, "modules/scinotes/etc/keymap.properties").toPath())) {
            map.load(reader);
        } catch (IOException e) {
            return;
        }
        for (String name : map.stringPropertyNames()) {
            String[] value = map.getProperty(name).split(",", 2);
            KeyStroke key = KeyStroke.getKeyStroke(value[0].trim());
            if (key != null) {
                ACTION_KEYS.put(name, key);
            }
            if (value.length > 1) {
                String action = value[1].trim();
                ACTION_NAMES.put(name, action.contains(".") ? action : DefaultAction.class.getPackageName() + "." + action);
            }
        }
    }

    /** Binds each key of the key map whose action class exists to a new instance of it, run with doAction. */
    private void bindActionKeys() {
        JRootPane root = window.getRootPane();
        for (Map.Entry<String, KeyStroke> key : getActionKeys().entrySet()) {
            Constructor<?> constructor;
            try {
                constructor = Class.forName(ACTION_NAMES.get(key.getKey())).asSubclass(DefaultAction.class).getConstructor(String.class, SciNotes.class);
            } catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
                continue;
            }
            root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key.getValue(), key.getKey());
            root.getActionMap().put(key.getKey(), new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        ((DefaultAction) constructor.newInstance("", SciNotes.this)).doAction();
                    } catch (ReflectiveOperationException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            });
        }
    }

    /** Opens a tab showing document, which another tab may share, under the file name name; selects it. */
    public ScilabEditorPane addTab(ScilabDocument document, String name) {
        ScilabEditorPane pane = createPane();
        pane.setDocument(document);
        pane.setName(name);
        // The file is as the document was read from it, so the new view asks for no reload.
        if (name != null) {
            pane.setLastModified(new File(name).lastModified());
        }
        addPane(pane);
        return pane;
    }

    /** All open editor windows. */
    public static Collection<SciNotes> getSciNotesList() {
        return Collections.unmodifiableList(EDITORS);
    }

    /** The last active editor window, or null. */
    public static SciNotes getActiveEditor() {
        return activeEditor;
    }

    /** Makes editor the active one. */
    public static void setEditor(SciNotes editor) {
        activeEditor = editor;
    }

    /** The lowercase file name endings of the program's files. */
    public static Iterable<String> getScilabExtensions() {
        return EXTENSIONS;
    }

    /** True while a tab moves to another window. */
    public static boolean isTabTransferInProgress() {
        return tabTransferInProgress;
    }

    /** Set by the code that moves a tab to another window, around the move. */
    public static void setTabTransferInProgress(boolean inProgress) {
        tabTransferInProgress = inProgress;
    }

    /** Changes the base font size by step points (at least 4) in all panes. */
    public static void updateFontSize(int step) {
        ScilabContext context = new ScilabEditorKit().getStylePreferences();
        Font font = context.getBaseFont();
        context.setBaseFont(font.deriveFont((float) Math.max(4, font.getSize() + step)));
        for (SciNotes editor : EDITORS) {
            for (int i = 0; i < editor.tabPane.getTabCount(); i++) {
                ScilabEditorPane pane = editor.getTextPane(i);
                if (pane != null) {
                    pane.resetFont();
                }
            }
        }
    }

    public JTabbedPane getTabPane() {
        return tabPane;
    }

    public JLabel getInfoBar() {
        return infoBar;
    }

    public void enableUndoButton(boolean enabled) {
        undoButton.setEnabled(enabled);
    }

    public void enableRedoButton(boolean enabled) {
        redoButton.setEnabled(enabled);
    }

    /** The pane of the selected tab, or null. */
    public ScilabEditorPane getTextPane() {
        return getTextPane(tabPane.getSelectedIndex());
    }

    /** The pane of the tab at index, or null. */
    public ScilabEditorPane getTextPane(int index) {
        Component component = index < 0 || index >= tabPane.getTabCount() ? null : tabPane.getComponentAt(index);
        return component instanceof EditorComponent ? ((EditorComponent) component).getEditorPane() : null;
    }

    /** Creates the pane of a new tab. */
    ScilabEditorPane createPane() {
        return new MonacoEditorPane(this);
    }

    /** Adds a tab holding pane, after init, and returns its index. */
    private int addPane(ScilabEditorPane pane) {
        pane.init();
        pane.addCaretListener(e -> sendAssistantContext());
        tabPane.addTab(pane.getShortName(), pane.getEditorComponent());
        int index = tabPane.getTabCount() - 1;
        pane.updateTitle();
        tabPane.setSelectedIndex(index);
        return index;
    }

    /** Opens a new untitled tab and selects it. */
    public ScilabEditorPane addEmptyTab() {
        ScilabEditorPane pane = createPane();
        ((ScilabDocument) pane.getDocument()).setContentModified(false);
        addPane(pane);
        return pane;
    }

    /** True when a tab of this window holds file. */
    public boolean isFileOpened(File file) {
        return indexOfFile(file) >= 0;
    }

    private int indexOfFile(File file) {
        String wanted = canonical(file);
        for (int i = 0; i < tabPane.getTabCount(); i++) {
            ScilabEditorPane pane = getTextPane(i);
            if (pane != null && pane.getName() != null && !pane.getName().isEmpty() && wanted.equals(canonical(new File(pane.getName())))) {
                return i;
            }
        }
        return -1;
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Selects the tab holding the file, or opens it in a new tab (empty when it does not exist yet),
     * and goes to line when it is positive.
     */
    public void openFile(String filePath, int line, String option) {
        File file = new File(filePath).getAbsoluteFile();
        int index = indexOfFile(file);
        if (index < 0) {
            ScilabEditorPane pane = createPane();
            ScilabDocument document = (ScilabDocument) pane.getDocument();
            if (file.exists()) {
                try {
                    ((ScilabEditorKit) pane.getEditorKit()).read(this, file, document, 0);
                } catch (IOException | BadLocationException e) {
                    ScilabModalDialog.show(this, String.format(SciNotesMessages.COULD_NOT_OPEN_FILE, file), SciNotesMessages.SCINOTES_ERROR,
                                           ScilabModalDialog.IconType.ERROR_ICON);
                    return;
                }
                pane.setCaretPosition(0);
                pane.setLastModified(file.lastModified());
                pane.setReadOnly(!file.canWrite());
            }
            document.setContentModified(false);
            document.getUndoManager().discardAllEdits();
            pane.setName(file.getPath());
            index = addPane(pane);
        }
        tabPane.setSelectedIndex(index);
        if (line > 0) {
            getTextPane(index).scrollTextToLineNumber(line, true);
        }
    }

    /** Reads the file of the tab at index again, replacing its text. */
    public void reload(int index) {
        ScilabEditorPane pane = getTextPane(index);
        if (pane == null || pane.getName() == null || pane.getName().isEmpty()) {
            return;
        }
        if (pane instanceof MonacoEditorPane) {
            ((MonacoEditorPane) pane).reloadFileInPlace();
            return;
        }
        File file = new File(pane.getName());
        ScilabDocument read = new ScilabDocument(false);
        ScilabDocument document = (ScilabDocument) pane.getDocument();
        try {
            ((ScilabEditorKit) pane.getEditorKit()).read(this, file, read, 0);
            int caret = pane.getCaretPosition();
            document.replace(0, document.getLength(), read.getText(0, read.getLength()), null);
            pane.setCaretPosition(Math.min(caret, document.getLength()));
        } catch (IOException | BadLocationException e) {
            return;
        }
        document.setEncoding(read.getEncoding());
        document.setEOL(read.getEOL());
        document.setBinary(read.getBinary());
        document.setContentModified(false);
        document.getUndoManager().discardAllEdits();
        document.getUndoManager().enableUndoRedoButtons();
        pane.setLastModified(file.lastModified());
        pane.setReadOnly(!file.canWrite());
        pane.updateTitle();
    }

    /**
     * Saves the tab at index to its file (asking for a file when untitled). Unless force, a file
     * without changes is not written again. False when nothing was saved.
     */
    public boolean save(int index, boolean force) {
        ScilabEditorPane pane = getTextPane(index);
        if (pane == null) {
            return false;
        }
        if (pane.getName() == null || pane.getName().isEmpty()) {
            return Boolean.TRUE.equals(saveAs(pane, null));
        }
        return !force && !((ScilabDocument) pane.getDocument()).isContentModified() || write(pane, new File(pane.getName()));
    }

    /** Saves the selected tab to a file the user picks; false only when writing failed. */
    public boolean saveAs(String currentName) {
        ScilabEditorPane pane = getTextPane();
        return pane == null || saveAs(pane, currentName) != Boolean.FALSE;
    }

    /** Null when the user cancelled. */
    private Boolean saveAs(ScilabEditorPane pane, String currentName) {
        JFileChooser chooser = new JFileChooser();
        if (currentName != null && !currentName.isEmpty()) {
            chooser.setSelectedFile(new File(currentName));
        }
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile().getAbsoluteFile();
        if (!write(pane, file)) {
            return false;
        }
        pane.setName(file.getPath());
        pane.updateTitle();
        infoBar.setText(pane.getInfoBarText());
        sendAssistantContext();
        return true;
    }

    /** Writes the pane's text with its document's encoding and end of line, and marks it saved. */
    private static boolean write(ScilabEditorPane pane, File file) {
        ScilabDocument document = (ScilabDocument) pane.getDocument();
        try {
            String text = document.getText(0, document.getLength());
            if (!document.getBinary()) {
                text = text.replace("\n", document.getEOL());
            }
            Files.write(file.toPath(), text.getBytes(Charset.forName(document.getEncoding())));
        } catch (IOException | BadLocationException e) {
            return false;
        }
        document.setContentModified(false);
        pane.setLastModified(file.lastModified());
        pane.updateTitle();
        pane.contentMarkedUnmodified();
        // Save As writes another file than the one that the panes of the pane's name show.
        if (pane instanceof MonacoEditorPane && file.getPath().equals(pane.getName())) {
            ((MonacoEditorPane) pane).acknowledgeSharedSave(file);
        }
        return true;
    }

    /** Closes the tab at index, first asking to save a modified file; false when the user kept it. */
    public boolean closeTabAt(int index) {
        ScilabEditorPane pane = getTextPane(index);
        // A modified file that another pane still shows keeps its changes there, so nothing is asked.
        boolean shown = pane instanceof MonacoEditorPane && ((MonacoEditorPane) pane).isOpenInAnotherPane(false);
        if (pane != null && !shown && ((ScilabDocument) pane.getDocument()).isContentModified()) {
            tabPane.setSelectedIndex(index);
            AnswerOption answer = ScilabModalDialog.show(this, String.format(SciNotesMessages.MODIFIED, pane.getShortName()), SciNotesMessages.SCILAB_EDITOR,
                                                         ScilabModalDialog.IconType.QUESTION_ICON, ScilabModalDialog.ButtonType.YES_NO_CANCEL);
            if (answer == AnswerOption.YES_OPTION ? !save(index, false) : answer != AnswerOption.NO_OPTION) {
                return false;
            }
        }
        tabPane.removeTabAt(index);
        if (pane != null) {
            unsplit(pane);
            pane.destroy();
        }
        return true;
    }

    /** Splits the tab of pane into two views of its document, side by side, or ends its split. */
    public void toggleSplit(ScilabEditorPane pane) {
        if (!(pane instanceof MonacoEditorPane)) {
            return;
        }
        if (pane.getSplitPane() != null) {
            unsplit(pane);
            return;
        }
        EditorComponent tab = pane.getEditorComponent();
        MonacoEditorPane second = new MonacoEditorPane(this);
        second.setDocument(pane.getDocument());
        second.setName(pane.getName());
        second.init();
        Component host = tab.getComponent(0);
        tab.remove(host);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, host, second.getEditorComponent());
        split.setResizeWeight(0.5);
        tab.add(split, BorderLayout.CENTER);
        tab.revalidate();
        second.enterSplitView((MonacoEditorPane) pane);
    }

    /** Ends the split of pane's tab, if any: the second view goes, the first fills the tab again. */
    private static void unsplit(ScilabEditorPane pane) {
        JSplitPane split = pane.getSplitPane();
        ScilabEditorPane other = pane.getOtherPaneInSplit();
        if (split == null || other == null) {
            return;
        }
        boolean primary = split.getParent() == pane.getEditorComponent();
        EditorComponent tab = (primary ? pane : other).getEditorComponent();
        Component host = split.getLeftComponent();
        tab.remove(split);
        tab.add(host, BorderLayout.CENTER);
        tab.revalidate();
        (primary ? other : pane).destroy();
    }

    /** The tabs beside the assistant panel, at its saved width, which follows the divider; the tabs alone when the panel cannot start. */
    private Component withAssistant() {
        try {
            assistant = new AssistantPanel();
        } catch (IOException e) {
            System.err.println(e);
            return tabPane;
        }
        // The page's file input (the panel's one child is its browser): the browser has no file dialog of its own here.
        ((ScilabCefPanel) assistant.getComponent(0)).getClient().addDialogHandler((browser, mode, title, path, filters, exts, descs, callback) -> {
            SwingUtilities.invokeLater(() -> {
                JFileChooser chooser = new JFileChooser(path);
                chooser.setMultiSelectionEnabled(mode == CefDialogHandler.FileDialogMode.FILE_DIALOG_OPEN_MULTIPLE);
                if (chooser.showOpenDialog(window) != JFileChooser.APPROVE_OPTION) {
                    callback.Cancel();
                    return;
                }
                Vector<String> files = new Vector<>();
                for (File f : chooser.isMultiSelectionEnabled() ? chooser.getSelectedFiles() : new File[] {chooser.getSelectedFile()}) {
                    files.add(f.getPath());
                }
                callback.Continue(files);
            });
            return true;
        });
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabPane, assistant);
        split.setResizeWeight(1);
        int width = AssistantPanel.getSavedWidth();
        assistant.setPreferredSize(new Dimension(width > 0 ? width : 380, 0));
        split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> {
            if (assistant.getWidth() > 0) {
                AssistantPanel.saveWidth(assistant.getWidth());
            }
        });
        return split;
    }

    /** Sends each window's editor snapshot (file name, path, selected text) to its assistant panel. */
    public static void refreshAssistantContext() {
        SwingUtilities.invokeLater(() -> EDITORS.forEach(SciNotes::sendAssistantContext));
    }

    private void sendAssistantContext() {
        ScilabEditorPane pane = getTextPane();
        if (assistant == null || pane == null) {
            return;
        }
        JsonObject context = new JsonObject();
        context.addProperty("file", pane.getShortName());
        context.addProperty("path", pane.getName());
        context.addProperty("selection", pane.getSelectedText());
        assistant.sendEvent(context.toString());
    }

    /** Closes every tab as closeTabAt does, then the window; false when the user kept a tab. */
    public boolean closeSciNotes() {
        for (int i = tabPane.getTabCount() - 1; i >= 0; i--) {
            if (!closeTabAt(i)) {
                return false;
            }
        }
        EDITORS.remove(this);
        if (assistant != null) {
            assistant.dispose();
        }
        if (EDITORS.isEmpty()) {
            AssistantPanel.shutdown();
        }
        if (activeEditor == this) {
            activeEditor = EDITORS.isEmpty() ? null : EDITORS.get(EDITORS.size() - 1);
        }
        window.dispose();
        return true;
    }

    /** Lays the window's shared browser view over host, the view place of the shown pane. */
    public void showMonacoBrowser(ScilabCefPanel panel, JPanel host) {
        showMonacoBrowserSplit(panel, host, null, null);
    }

    /**
     * Lays the shared browser view over both halves of a split tab, telling listener where each
     * half lies in the view whenever the layout changes.
     */
    public void showMonacoBrowserSplit(ScilabCefPanel panel, JPanel primaryHost, JPanel secondaryHost,
                                       SciNotesContents.SplitLayoutListener listener) {
        for (JPanel host : new JPanel[] {overlayHost, overlaySecondaryHost}) {
            if (host != null) {
                host.removeComponentListener(overlayLayout);
                host.removeHierarchyBoundsListener(overlayAncestorLayout);
            }
        }
        JLayeredPane layers = window.getLayeredPane();
        if (overlay != panel) {
            overlay = panel;
            layers.add(panel, JLayeredPane.PALETTE_LAYER);
        }
        overlayHost = primaryHost;
        overlaySecondaryHost = secondaryHost;
        overlayListener = listener;
        for (JPanel host : new JPanel[] {primaryHost, secondaryHost}) {
            if (host != null) {
                host.addComponentListener(overlayLayout);
                host.addHierarchyBoundsListener(overlayAncestorLayout);
            }
        }
        layoutOverlay();
    }

    /** Takes the shared browser view out of the window. */
    public void removeMonacoBrowser(ScilabCefPanel panel) {
        if (overlay == panel) {
            window.getLayeredPane().remove(panel);
            overlay = null;
            window.getLayeredPane().repaint();
        }
    }

    private void layoutOverlay() {
        if (overlay == null || overlayHost == null) {
            return;
        }
        JLayeredPane layers = window.getLayeredPane();
        Rectangle primary = SwingUtilities.convertRectangle(overlayHost, new Rectangle(overlayHost.getSize()), layers);
        Rectangle bounds = new Rectangle(primary);
        Rectangle secondary = null;
        if (overlaySecondaryHost != null && overlaySecondaryHost.isShowing()) {
            secondary = SwingUtilities.convertRectangle(overlaySecondaryHost, new Rectangle(overlaySecondaryHost.getSize()), layers);
            bounds = primary.union(secondary);
            secondary.translate(-bounds.x, -bounds.y);
        }
        primary.translate(-bounds.x, -bounds.y);
        overlay.setBounds(bounds);
        overlay.revalidate();
        if (overlayListener != null) {
            overlayListener.onSplitLayout(primary, secondary);
        }
    }

    private NavigatorWindow navigator;

    /** Applies the help-on-typing switches to every pane of every window. */
    public static void activateHelpOnTyping() {
        for (SciNotes editor : EDITORS) {
            for (int i = 0; i < editor.tabPane.getTabCount(); i++) {
                ScilabEditorPane pane = editor.getTextPane(i);
                if (pane != null) {
                    pane.activateHelpOnTyping();
                }
            }
        }
    }

    /** Shows the code navigator of this window (made on first use), listing the current pane's functions and anchors. */
    public void addNavigator() {
        if (navigator == null) {
            navigator = new NavigatorWindow(this);
        }
        navigator.update();
        navigator.setVisible(true);
        navigator.toFront();
    }

    /** The code navigator, or null when it was never shown. */
    public NavigatorWindow getNavigator() {
        return navigator;
    }
}
