package org.scilab.modules.scinotes;

/**
 * The editor's configuration.
 */
public final class SciNotesConfiguration {

    private SciNotesConfiguration() { }

    /** Which parts of the configuration changed. */
    public static class Conf {
        public boolean display;
        public boolean font;
        public boolean colors;
        public boolean systemfont;
        public boolean keymap;
    }
}
