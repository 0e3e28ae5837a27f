package org.scilab.modules.scinotes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import org.scilab.modules.scinotes.utils.SciNotesMessages;

/**
 * The text pane of a tab. Its name is the path of its file (null when untitled) and its document a
 * ScilabDocument.
 */
public class ScilabEditorPane extends JEditorPane {

    private final SciNotes editor;
    private final UUID uuid = UUID.randomUUID();
    private EditorComponent editorComponent;
    private long lastModified;
    private Point mousePoint = new Point();
    private KeyAdapter helpOnTyping;

    public ScilabEditorPane(SciNotes editor) {
        this.editor = editor;
        setEditorKit(new ScilabEditorKit());
        // Not through the overridable setters: a subclass is not built yet.
        SciNotesOptions.Display display = SciNotesOptions.getSciNotesDisplay();
        setBackground(display.backgroundColor);
        setCaretColor(display.caretColor);
        setFont(((ScilabEditorKit) getEditorKit()).getStylePreferences().getBaseFont());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                mousePoint = e.getPoint();
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                updateInfosWhenFocused();
            }
        });
    }

    /** Shows the editor's context menu on a popup trigger (a right click), at the mouse. */
    private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger() && editor != null) {
            JPopupMenu popup = SciNotesGUI.generateRightClickPopup(editor);
            if (popup != null) {
                popup.show(this, e.getX(), e.getY());
            }
        }
    }

    /** Builds the pane's view (its EditorComponent); called once, after construction. */
    public void init() {
        JPanel host = new JPanel(new BorderLayout());
        host.add(new JScrollPane(this));
        setEditorComponent(new EditorComponent(this, host));
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateTitle();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateTitle();
            }

            @Override
            public void changedUpdate(DocumentEvent e) { }
        });
    }

    /** As init(), with the caret at pos. */
    public void init(int pos) {
        init();
        setCaretPosition(Math.min(pos, getDocument().getLength()));
    }

    public SciNotes getEditor() {
        return editor;
    }

    /** A fixed id of this pane. */
    public UUID getUUID() {
        return uuid;
    }

    public EditorComponent getEditorComponent() {
        return editorComponent;
    }

    public void setEditorComponent(EditorComponent component) {
        editorComponent = component;
    }

    /** The line-number view beside the text, or null: the pane keeps none of its own, the editor page draws the numbers. */
    public Component getXln() {
        return null;
    }

    /** The split of this pane's tab (the first view's component holds it), or null. */
    public JSplitPane getSplitPane() {
        if (editorComponent != null && editorComponent.getComponentCount() > 0 && editorComponent.getComponent(0) instanceof JSplitPane) {
            return (JSplitPane) editorComponent.getComponent(0);
        }
        JSplitPane split = editorComponent == null ? null : (JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class, editorComponent);
        return split != null && split.getParent() instanceof EditorComponent ? split : null;
    }

    /** The pane on the other side of the split, or null. */
    public ScilabEditorPane getOtherPaneInSplit() {
        JSplitPane split = getSplitPane();
        if (split == null) {
            return null;
        }
        // The first view's tab holds the split, whose right side is the second view's component.
        Component other = split.getParent() == editorComponent ? split.getRightComponent() : split.getParent();
        return other instanceof EditorComponent ? ((EditorComponent) other).getEditorPane() : null;
    }

    /** The file name without its folder, or the untitled name. */
    public String getShortName() {
        String name = getName();
        return name == null || name.isEmpty() ? SciNotesMessages.UNTITLED : new File(name).getName();
    }

    /** Sets the tab title to the short name, marked with '*' while modified, and its tip to the path. */
    public void updateTitle() {
        JTabbedPane tabs = editor == null ? null : editor.getTabPane();
        int index = tabs == null || editorComponent == null ? -1 : tabs.indexOfComponent(editorComponent);
        if (index >= 0) {
            boolean modified = ((ScilabDocument) getDocument()).isContentModified();
            tabs.setTitleAt(index, (modified ? "*" : "") + getShortName());
            tabs.setToolTipTextAt(index, getName());
        }
    }

    /** The info bar's text for this pane: its path, read-only and binary marks. */
    public String getInfoBarText() {
        String text = getName() == null || getName().isEmpty() ? getShortName() : getName();
        if (!isEditable()) {
            text += " [" + SciNotesMessages.READ_ONLY + "]";
        }
        if (((ScilabDocument) getDocument()).getBinary()) {
            text += " [" + SciNotesMessages.BINARY + "]";
        }
        return text;
    }

    /** Called when the pane's tab is shown: makes it the one whose state the window shows. */
    public void updateInfosWhenFocused() {
        if (editor == null) {
            return;
        }
        SciNotes.setEditor(editor);
        ScilabDocument document = (ScilabDocument) getDocument();
        document.setFocused(true);
        document.getUndoManager().enableUndoRedoButtons();
        editor.getInfoBar().setText(getInfoBarText());
    }

    /** The time of the file when it was last read or saved. */
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long time) {
        lastModified = time;
    }

    /** The modification time of the file on disk now (0 when there is none). */
    public long getLastModification() {
        return getName() == null || getName().isEmpty() ? 0 : new File(getName()).lastModified();
    }

    /** True when the file on disk changed since it was last read or saved. */
    public boolean checkExternalModif() {
        long time = getLastModification();
        return time != 0 && time != lastModified;
    }

    public void setBinary(boolean binary) {
        ((ScilabDocument) getDocument()).setBinary(binary);
    }

    public void setReadOnly(boolean readOnly) {
        setEditable(!readOnly);
    }

    /** Applies the base font of the styles. */
    public void resetFont() {
        setFont(((ScilabEditorKit) getEditorKit()).getStylePreferences().getBaseFont());
    }

    /** Applies the changed options. */
    public void configurationChanged(SciNotesConfiguration.Conf conf) {
        SciNotesOptions.Display display = SciNotesOptions.getSciNotesDisplay();
        setBackground(display.backgroundColor);
        setCaretColor(display.caretColor);
        resetFont();
    }

    /** Called when the document became the saved version of the file. */
    public void contentMarkedUnmodified() {
        updateTitle();
    }

    public void undo() {
        ScilabDocument.SciUndoManager undo = ((ScilabDocument) getDocument()).getUndoManager();
        if (undo.canUndo()) {
            undo.undo();
        }
        undo.enableUndoRedoButtons();
    }

    public void redo() {
        ScilabDocument.SciUndoManager undo = ((ScilabDocument) getDocument()).getUndoManager();
        if (undo.canRedo()) {
            undo.redo();
        }
        undo.enableUndoRedoButtons();
    }

    /** Moves the caret to the start of the 1-based line and shows it. */
    public void scrollTextToLineNumber(int lineNumber, boolean interactive) {
        Element root = getDocument().getDefaultRootElement();
        int line = Math.max(0, Math.min(lineNumber - 1, root.getElementCount() - 1));
        scrollTextToPos(root.getElement(line).getStartOffset());
    }

    public void scrollTextToLineNumber(int lineNumber, boolean applyViewportDimensionLimit, boolean justify, boolean interactive) {
        scrollTextToLineNumber(lineNumber, interactive);
    }

    /** As scrollTextToLineNumber, the line counted from the line defining function fileName (if found). */
    public void scrollTextToLineNumberInWhereami(int lineNumber, String fileName, boolean interactive) {
        Element root = getDocument().getDefaultRootElement();
        Pattern definition = Pattern.compile("^\\s*function\\b.*\\b" + Pattern.quote(fileName) + "\\s*(\\(.*)?$");
        for (int i = 0; i < root.getElementCount(); i++) {
            Element line = root.getElement(i);
            try {
                if (definition.matcher(getText(line.getStartOffset(), line.getEndOffset() - line.getStartOffset()).trim()).matches()) {
                    scrollTextToLineNumber(i + lineNumber, interactive);
                    return;
                }
            } catch (BadLocationException e) {
                break;
            }
        }
        scrollTextToLineNumber(lineNumber, interactive);
    }

    public void scrollTextToLineNumberInWhereami(int lineNumber, String fileName, boolean applyViewportDimensionLimit, boolean justify, boolean interactive) {
        scrollTextToLineNumberInWhereami(lineNumber, fileName, interactive);
    }

    /** Moves the caret to pos and shows it. */
    public void scrollTextToPos(int pos) {
        scrollTextToPos(pos, true, false);
    }

    public void scrollTextToPos(int pos, boolean restrainedToLineLayout, boolean allowsInsets) {
        setCaretPosition(pos);
        try {
            Rectangle2D r = modelToView2D(pos);
            if (r != null) {
                scrollRectToVisible(r.getBounds());
            }
        } catch (BadLocationException e) {
            // The position was just set, so it exists.
        }
    }

    /** The selected text, else the identifier at the caret ("" when none). */
    public String getHelpableKeyword(boolean inContextMenu) {
        String selected = getSelectedText();
        if (selected != null && !selected.isBlank()) {
            return selected.trim();
        }
        String text = getText();
        int start = Math.min(getCaretPosition(), text.length());
        int end = start;
        while (start > 0 && isKeywordPart(text.charAt(start - 1))) {
            start--;
        }
        while (end < text.length() && isKeywordPart(text.charAt(end))) {
            end++;
        }
        return text.substring(start, end);
    }

    private static boolean isKeywordPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '%' || c == '#' || c == '!' || c == '$' || c == '?';
    }

    /** The code to run: the selection, else the whole text. */
    public String getCodeToExecute() {
        String selected = getSelectedText();
        return selected != null && !selected.isEmpty() ? selected : getText();
    }

    /** The token at pos (a blank token at the end of the text). */
    public KeywordEvent getKeywordEvent(int pos) {
        Element line = getDocument().getDefaultRootElement().getElement(getDocument().getDefaultRootElement().getElementIndex(pos));
        try {
            int start = line.getStartOffset();
            for (int[] t : ScilabLexerConstants.tokens(getText(start, Math.min(line.getEndOffset(), getDocument().getLength()) - start), start)) {
                if (t[1] <= pos && pos < t[2]) {
                    return new KeywordEvent(this, line, t[0], t[1], t[2] - t[1]);
                }
            }
        } catch (BadLocationException e) {
            // The line is in the document.
        }
        return new KeywordEvent(this, line, ScilabLexerConstants.DEFAULT, pos, 0);
    }

    /**
     * The token at the caret. With allowPrevious, the token ending at the caret when the caret is on a
     * blank, or at the start of a token and not matchAtStart.
     */
    public KeywordEvent getKeywordEvent(boolean allowPrevious, boolean matchAtStart) {
        int pos = getCaretPosition();
        KeywordEvent e = getKeywordEvent(pos);
        if (allowPrevious && pos > 0 && (e.getType() == ScilabLexerConstants.DEFAULT || !matchAtStart && e.getStart() == pos)) {
            KeywordEvent previous = getKeywordEvent(pos - 1);
            return previous.getType() == ScilabLexerConstants.DEFAULT ? e : previous;
        }
        return e;
    }

    /** The matching of block keywords (true) or of brackets (false) in this pane. */
    public MatchingBlockManager getMatchingBlockManager(boolean keywords) {
        return new MatchingBlockManager(new MatchingBlockScanner(getDocument(), keywords));
    }

    /** Holds the scanner matching blocks in a pane. */
    public static class MatchingBlockManager {

        private final MatchingBlockScanner scanner;

        MatchingBlockManager(MatchingBlockScanner scanner) {
            this.scanner = scanner;
        }

        public MatchingBlockScanner getScanner() {
            return scanner;
        }
    }

    /**
     * Called by the select-block action with the selection it found: when the action left it
     * unchanged, selects the innermost keyword block around the caret.
     */
    public void finishSelectBlock(int selectionStart, int selectionEnd) {
        if (getSelectionStart() != selectionStart || getSelectionEnd() != selectionEnd) {
            return;
        }
        int caret = getCaretPosition();
        MatchingBlockScanner scanner = getMatchingBlockManager(true).getScanner();
        try {
            List<int[]> tokens = ScilabLexerConstants.tokens(getText(0, getDocument().getLength()), 0);
            for (int i = tokens.size() - 1; i >= 0; i--) {
                int[] t = tokens.get(i);
                MatchingBlockScanner.MatchingPositions block = t[1] > caret || !ScilabLexerConstants.isMatchable(t[0]) ? null : scanner.getMatchingBlock(t[1], true);
                if (block != null && block.firstB <= caret && caret <= block.secondE) {
                    select(block.firstB, block.secondE);
                    return;
                }
            }
        } catch (BadLocationException e) {
            // The whole text exists.
        }
    }

    /** Applies the help-on-typing switches of HelpOnTypingManager to typing in this pane. */
    public void activateHelpOnTyping() {
        if (helpOnTyping == null) {
            helpOnTyping = new KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent e) {
                    helpOnTyping(e);
                }
            };
        }
        HelpOnTypingManager manager = HelpOnTypingManager.getInstance();
        removeKeyListener(helpOnTyping);
        if (manager.isOpenersActive() || manager.isKeywordsActive()) {
            addKeyListener(helpOnTyping);
        }
    }

    /** Types the closer of an opener; after Enter on a line opening an unclosed block, adds its end. */
    private void helpOnTyping(KeyEvent e) {
        HelpOnTypingManager manager = HelpOnTypingManager.getInstance();
        int closer = "([{\"'".indexOf(e.getKeyChar());
        if (manager.isOpenersActive() && closer >= 0 && isEditable()) {
            replaceSelection(e.getKeyChar() + ")]}\"'".substring(closer, closer + 1));
            setCaretPosition(getCaretPosition() - 1);
            e.consume();
        } else if (manager.isKeywordsActive() && e.getKeyChar() == '\n' && isEditable() && getCaretPosition() > 0) {
            Element root = getDocument().getDefaultRootElement();
            Element line = root.getElement(root.getElementIndex(getCaretPosition() - 1));
            KeywordEvent first = getKeywordEvent(line.getStartOffset());
            if (first.getType() == ScilabLexerConstants.DEFAULT) {
                first = getKeywordEvent(first.getStart() + first.getLength());
            }
            try {
                String word = getText(first.getStart(), first.getLength());
                if (ScilabLexerConstants.isMatchable(first.getType()) && ScilabLexerConstants.OPENERS.contains(word) && first.getStart() < getCaretPosition()
                        && getMatchingBlockManager(true).getScanner().getMatchingBlock(first.getStart(), true) == null) {
                    int caret = getCaretPosition();
                    String indent = getText(line.getStartOffset(), first.getStart() - line.getStartOffset());
                    replaceSelection("\n" + indent + ("function".equals(word) ? "endfunction" : "end"));
                    setCaretPosition(caret);
                }
            } catch (BadLocationException x) {
                // The token is in the text.
            }
        }
    }

    /** Where the mouse was last pressed in the pane. */
    public Point getMousePoint() {
        return mousePoint;
    }

    /** Called when the tab is closed. */
    public void close() {
        ((ScilabDocument) getDocument()).setFocused(false);
    }

    /** Closes the pane for good. */
    public void destroy() {
        close();
    }
}
