package org.scilab.modules.scinotes.actions;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;

/**
 * Moves the caret to the start of the next paragraph (a non-blank line after a blank one), or to the
 * end of the text.
 */
public class NextParagraphAction extends DefaultAction {

    public NextParagraphAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (pane != null) {
            pane.scrollTextToPos(paragraphStart(pane, true));
        }
    }

    /** The start of the next paragraph after the caret (or the text's end), or of the last one before it (or 0). */
    static int paragraphStart(ScilabEditorPane pane, boolean next) {
        Element root = pane.getDocument().getDefaultRootElement();
        int caret = pane.getCaretPosition();
        int count = root.getElementCount();
        for (int i = next ? root.getElementIndex(caret) + 1 : root.getElementIndex(caret); next ? i < count : i > 0; i += next ? 1 : -1) {
            int start = root.getElement(i).getStartOffset();
            if (!isBlank(root.getElement(i)) && isBlank(root.getElement(i - 1)) && (next || start < caret)) {
                return start;
            }
        }
        return next ? pane.getDocument().getLength() : 0;
    }

    private static boolean isBlank(Element line) {
        try {
            return line.getDocument().getText(line.getStartOffset(), line.getEndOffset() - line.getStartOffset()).isBlank();
        } catch (BadLocationException e) {
            return true;
        }
    }
}
