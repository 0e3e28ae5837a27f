package org.scilab.modules.scinotes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The lexer's token types (the indices of the ScilabContext styles) and the lexer itself: it cuts a
 * text into tokens, each an int[] {type, start, end}.
 */
public final class ScilabLexerConstants {

    public static final int DEFAULT = 0;
    public static final int OPERATOR = 1;
    /** then, else, elseif, case, do, catch, break, continue, return. */
    public static final int SKEYWORD = 2;
    /** The block keywords if, for, while, select, try and end. */
    public static final int CKEYWORD = 4;
    public static final int ID = 6;
    public static final int NUMBER = 7;
    public static final int OPENCLOSE = 11;
    public static final int STRING = 12;
    public static final int COMMENT = 13;
    /** function and endfunction. */
    public static final int FKEYWORD = 14;
    public static final int URL = 20;
    public static final int MAIL = 21;

    /** The words opening a block, closed by end (or endfunction). */
    static final Set<String> OPENERS = Set.of("function", "if", "for", "while", "select", "try");
    static final Set<String> CLOSERS = Set.of("end", "endfunction");
    private static final Set<String> STRUCTURE = Set.of("then", "else", "elseif", "case", "do", "catch", "break", "continue", "return");

    private ScilabLexerConstants() { }

    /** True for the tokens that have a match: block keywords and brackets. */
    public static boolean isMatchable(int type) {
        return type == CKEYWORD || type == FKEYWORD || type == OPENCLOSE;
    }

    /**
     * The tokens of text, their offsets shifted by offset. Keywords inside brackets (x(end)) and after
     * a dot (s.end) are identifiers; a quote after an operand is the transpose operator.
     */
    static List<int[]> tokens(String text, int offset) {
        List<int[]> out = new ArrayList<>();
        int depth = 0;
        int n = text.length();
        for (int i = 0; i < n;) {
            char c = text.charAt(i);
            char prev = i > 0 ? text.charAt(i - 1) : ' ';
            int j = i + 1;
            int type = OPERATOR;
            if (text.startsWith("//", i)) {
                while (j < n && text.charAt(j) != '\n') {
                    j++;
                }
                type = COMMENT;
            } else if (c == '"' || c == '\'' && !(isIdPart(prev) || ")]}.'".indexOf(prev) >= 0)) {
                while (j < n && text.charAt(j) != '\n') {
                    char d = text.charAt(j++);
                    if (d == '"' || d == '\'') {
                        if (j < n && text.charAt(j) == d) {
                            j++;
                        } else {
                            break;
                        }
                    }
                }
                type = STRING;
            } else if (Character.isDigit(c) || c == '.' && j < n && Character.isDigit(text.charAt(j))) {
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '.' && !text.startsWith("..", j))) {
                    j++;
                }
                type = NUMBER;
            } else if (isIdPart(c)) {
                while (j < n && isIdPart(text.charAt(j))) {
                    j++;
                }
                String word = text.substring(i, j);
                boolean keyword = depth == 0 && prev != '.';
                type = !keyword ? ID : word.equals("function") || word.equals("endfunction") ? FKEYWORD
                    : OPENERS.contains(word) || word.equals("end") ? CKEYWORD : STRUCTURE.contains(word) ? SKEYWORD : ID;
            } else if ("([{".indexOf(c) >= 0 || ")]}".indexOf(c) >= 0) {
                depth = Math.max(0, depth + ("([{".indexOf(c) >= 0 ? 1 : -1));
                type = OPENCLOSE;
            } else if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(text.charAt(j))) {
                    j++;
                }
                type = DEFAULT;
            }
            out.add(new int[] {type, offset + i, offset + j});
            i = j;
        }
        return out;
    }

    private static boolean isIdPart(char c) {
        return Character.isLetterOrDigit(c) || "_%#!$?".indexOf(c) >= 0;
    }
}
