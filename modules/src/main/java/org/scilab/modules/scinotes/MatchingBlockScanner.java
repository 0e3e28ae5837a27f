package org.scilab.modules.scinotes;

import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Finds the match of a block keyword (function, if, for, while, select, try and their end or
 * endfunction) or, for a bracket scanner, of a bracket. It reads the text once, on its first use: a
 * scanner serves one look at the text.
 */
public class MatchingBlockScanner {

    private final Document doc;
    private final boolean keywords;
    private List<int[]> tokens;

    /**
     * @param doc the text
     * @param keywords true to match block keywords, false to match brackets
     */
    public MatchingBlockScanner(Document doc, boolean keywords) {
        this.doc = doc;
        this.keywords = keywords;
    }

    /**
     * The block of the token starting at pos (lr true) or ending at pos (lr false).
     * @return its positions in text order, or null when that token has no match
     */
    public MatchingPositions getMatchingBlock(int pos, boolean lr) {
        try {
            tokens = tokens != null ? tokens : ScilabLexerConstants.tokens(doc.getText(0, doc.getLength()), 0);
        } catch (BadLocationException e) {
            return null;
        }
        for (int i = 0; i < tokens.size(); i++) {
            if ((lr ? tokens.get(i)[1] : tokens.get(i)[2]) == pos) {
                int dir = direction(tokens.get(i));
                int depth = 0;
                for (int k = i; dir != 0 && k >= 0 && k < tokens.size(); k += dir) {
                    depth += direction(tokens.get(k));
                    if (depth == 0) {
                        int[] first = tokens.get(Math.min(i, k));
                        int[] second = tokens.get(Math.max(i, k));
                        return new MatchingPositions(first[1], second[2]);
                    }
                }
                return null;
            }
        }
        return null;
    }

    /** 1 for an opener, -1 for a closer (of the kind this scanner matches), else 0. */
    private int direction(int[] token) {
        int type = token[0];
        if (keywords != (type != ScilabLexerConstants.OPENCLOSE) || !ScilabLexerConstants.isMatchable(type)) {
            return 0;
        }
        try {
            String text = doc.getText(token[1], token[2] - token[1]);
            return ScilabLexerConstants.OPENERS.contains(text) || "([{".contains(text) ? 1 : -1;
        } catch (BadLocationException e) {
            return 0;
        }
    }

    /** Where a matched block starts (firstB, at its opener) and ends (secondE, after its closer). */
    public static class MatchingPositions {

        public final int firstB;
        public final int secondE;

        public MatchingPositions(int firstB, int secondE) {
            this.firstB = firstB;
            this.secondE = secondE;
        }
    }
}
