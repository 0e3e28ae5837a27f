package org.scilab.modules.scinotes;

import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * The text of a tab: the model that saving reads. It knows whether it differs from the file, the
 * file's encoding and end of line, and keeps the undo history; its lines are ScilabLeafElements.
 */
public class ScilabDocument extends PlainDocument {

    private boolean contentModified;
    private boolean binary;
    private boolean focused;
    private String encoding = "UTF-8";
    private String eol = "\n";
    private final SciUndoManager undo = new SciUndoManager();

    /**
     * @param undoable false for a document that records no undo history (a scratch document)
     */
    public ScilabDocument(boolean undoable) {
        if (undoable) {
            addUndoableEditListener(undo);
        }
    }

    /** True when the text differs from the saved file. */
    public boolean isContentModified() {
        return contentModified;
    }

    public void setContentModified(boolean modified) {
        contentModified = modified;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** The end of line written on save ("\n", "\r\n" or "\r"); the text itself holds "\n". */
    public String getEOL() {
        return eol;
    }

    public void setEOL(String eol) {
        this.eol = eol;
    }

    /** True when the file was read as binary: saved byte for byte, without end-of-line conversion. */
    public boolean getBinary() {
        return binary;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    /** Tells whether this document is the one the user works on: its edits drive the Undo/Redo buttons. */
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public SciUndoManager getUndoManager() {
        return undo;
    }

    /** Stops recording undo history (another editor keeps it). */
    public void disableUndoManager() {
        removeUndoableEditListener(undo);
        undo.discardAllEdits();
        undo.disabled = true;
    }

    /** The index of the first anchored line after line, or -1. */
    public int nextAnchorFrom(int line) {
        Element root = getDefaultRootElement();
        for (int i = line + 1; i < root.getElementCount(); i++) {
            if (((ScilabLeafElement) root.getElement(i)).isAnchor()) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the last anchored line before line, or -1. */
    public int previousAnchorFrom(int line) {
        Element root = getDefaultRootElement();
        for (int i = Math.min(line, root.getElementCount()) - 1; i >= 0; i--) {
            if (((ScilabLeafElement) root.getElement(i)).isAnchor()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected Element createLeafElement(Element parent, AttributeSet a, int p0, int p1) {
        return new ScilabLeafElement(parent, a, p0, p1);
    }

    @Override
    protected void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr) {
        contentModified = true;
        super.insertUpdate(chng, attr);
    }

    @Override
    protected void removeUpdate(DefaultDocumentEvent chng) {
        contentModified = true;
        super.removeUpdate(chng);
    }

    /**
     * A line of the document, which may carry a named anchor.
     */
    public class ScilabLeafElement extends LeafElement {

        private String anchor;

        public ScilabLeafElement(Element parent, AttributeSet a, int p0, int p1) {
            super(parent, a, p0, p1);
        }

        /** Names an anchor on this line; null removes it. */
        public void setAnchor(String name) {
            anchor = name;
        }

        public boolean isAnchor() {
            return anchor != null;
        }

        public String getAnchorName() {
            return anchor;
        }

        /** True when this line defines a function. */
        public boolean isFunction() {
            return getFunctionInfo() != null;
        }

        /** The function this line defines, or null. */
        public FunctionScanner.FunctionInfo getFunctionInfo() {
            try {
                return FunctionScanner.getFunctionInfo(getText(getStartOffset(), getEndOffset() - getStartOffset()));
            } catch (BadLocationException e) {
                return null;
            }
        }
    }

    /**
     * The undo history; the edits made between startCompoundEdit and endCompoundEdit are one step.
     */
    public class SciUndoManager extends UndoManager {

        private CompoundEdit compound;
        private boolean disabled;

        public void startCompoundEdit() {
            compound = new CompoundEdit();
        }

        public void endCompoundEdit() {
            CompoundEdit edit = compound;
            compound = null;
            if (edit != null && !disabled) {
                edit.end();
                addEdit(edit);
                enableUndoRedoButtons();
            }
        }

        @Override
        public void undoableEditHappened(UndoableEditEvent e) {
            if (compound != null) {
                compound.addEdit(e.getEdit());
            } else {
                addEdit(e.getEdit());
                enableUndoRedoButtons();
            }
        }

        /** Sets the active window's Undo and Redo buttons from this history, when it is the focused one. */
        public void enableUndoRedoButtons() {
            SciNotes editor = SciNotes.getActiveEditor();
            if (!disabled && focused && editor != null) {
                editor.enableUndoButton(canUndo());
                editor.enableRedoButton(canRedo());
            }
        }
    }
}
