package org.scilab.modules.scinotes;

import java.awt.Color;
import java.awt.Font;

/**
 * The editor's styles: the base font, and a colour, font and attributes (1 underline,
 * 2 strike-through) for each lexer token type.
 */
public class ScilabContext {

    /** The number of token types. */
    public static final int NUMBEROFTOKENS = 35;

    public Color[] tokenColors = new Color[NUMBEROFTOKENS];
    public Font[] tokenFonts = new Font[NUMBEROFTOKENS];
    public int[] tokenAttrib = new int[NUMBEROFTOKENS];

    private Font baseFont = new Font(Font.MONOSPACED, Font.PLAIN, 13);

    public ScilabContext() {
        // Index: type; 1 operator, 2 structure, 4 control, 5 constants, 7 number, 8 special,
        // 12 string, 13 comment, 14 function keyword, 15 primitive, 16 macro, 18 field,
        // 19 author, 20 url, 21 mail, 27 input/output arguments, 34 todo.
        int[] colors = {0x000000, 0x01a801, 0xa020f0, 0x000000, 0xa020f0, 0xda70d6, 0x000000, 0xbc8f8f,
                        0xff8c00, 0x000000, 0x000000, 0x4a55db, 0xbc8f8f, 0x01a801, 0xb01813, 0x32b9b9,
                        0xae5cb0, 0xae5cb0, 0x6e6e6e, 0x01a801, 0x0000ff, 0x0000ff, 0x000000, 0x000000,
                        0x01a801, 0xbc8f8f, 0x000000, 0x834310, 0x000000, 0x000000, 0x000000, 0x000000,
                        0x000000, 0x000000, 0xff0000};
        for (int i = 0; i < NUMBEROFTOKENS; i++) {
            tokenColors[i] = new Color(colors[i]);
        }
        setBaseFont(baseFont);
        tokenAttrib[20] = 1;
        tokenAttrib[21] = 1;
    }

    /** The base font of the text. */
    public Font getBaseFont() {
        return baseFont;
    }

    /** Sets the base font; comments and todo marks get its italic and bold forms. */
    public void setBaseFont(Font font) {
        baseFont = font;
        for (int i = 0; i < NUMBEROFTOKENS; i++) {
            tokenFonts[i] = font.deriveFont(i == 13 ? Font.ITALIC : i == 34 || i == 14 ? Font.BOLD : Font.PLAIN);
        }
    }
}
