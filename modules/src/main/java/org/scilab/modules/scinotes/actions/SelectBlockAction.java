/*
 * Selects a block bounded by keywords. It saves the current selection, asks the pane for the
 * keyword at the caret and, when that keyword is matchable, uses the pane's matching-block scanner
 * to select the whole block. In every case it then passes the saved selection to
 * finishSelectBlock.
 */
package org.scilab.modules.scinotes.actions;

import org.scilab.modules.scinotes.KeywordEvent;
import org.scilab.modules.scinotes.MatchingBlockScanner;
import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;
import org.scilab.modules.scinotes.ScilabLexerConstants;

/**
 * Selects the block of the keyword at the caret (function … endfunction, if … end, …); elsewhere,
 * the pane's finishSelectBlock selects the innermost block around the caret.
 */
public class SelectBlockAction extends DefaultAction {

    public SelectBlockAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (pane == null) {
            return;
        }
        // These are taken before any select call, so finishSelectBlock receives the selection as
        // it was before this action.
        int oldStart = pane.getSelectionStart();
        int oldEnd = pane.getSelectionEnd();
        KeywordEvent keyword = pane.getKeywordEvent(true, true);
        if (ScilabLexerConstants.isMatchable(keyword.getType())) {
            MatchingBlockScanner.MatchingPositions block = pane.getMatchingBlockManager(true).getScanner().getMatchingBlock(keyword.getStart(), true);
            if (block != null) {
                // The selection runs from block.firstB to block.secondE; a null block leaves the
                // selection unchanged.
                pane.select(block.firstB, block.secondE);
            }
        }
        pane.finishSelectBlock(oldStart, oldEnd);
    }
}
