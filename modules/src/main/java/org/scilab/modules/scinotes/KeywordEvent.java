package org.scilab.modules.scinotes;

import java.util.EventObject;

import javax.swing.text.Element;

/**
 * A token of the text: its lexer type (a ScilabLexerConstants value), where it starts and its length.
 */
public class KeywordEvent extends EventObject {

    private final int type;
    private final int start;
    private final int length;

    /**
     * @param source the pane the token is in
     * @param elem the line holding the token, may be null (not kept)
     * @param type the lexer type
     * @param start the offset of the token
     * @param length its length
     */
    public KeywordEvent(Object source, Element elem, int type, int start, int length) {
        super(source);
        this.type = type;
        this.start = start;
        this.length = length;
    }

    public int getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }
}
