package org.scilab.modules.scinotes;

import java.awt.Color;

/**
 * The editor's options.
 */
public final class SciNotesOptions {

    private static final Display DISPLAY = new Display();

    private SciNotesOptions() { }

    /** The display options, shared by all windows. */
    public static Display getSciNotesDisplay() {
        return DISPLAY;
    }

    /** Display options; the defaults are the plain ones. */
    public static class Display {
        public boolean showLineNumbers = true;
        public boolean whereami;
        public boolean highlightCurrentLine;
        public boolean wrapLines;
        public boolean useSpaces = true;
        public boolean showWhitespaces;
        public boolean autoCompleteOpeners;
        public boolean autoCompleteKeywords;
        public boolean keywordsColorization = true;
        public int tabSize = 4;
        public Color backgroundColor = Color.WHITE;
        public Color caretColor = Color.BLACK;
    }
}
