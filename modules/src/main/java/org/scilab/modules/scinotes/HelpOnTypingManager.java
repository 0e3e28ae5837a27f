package org.scilab.modules.scinotes;

/**
 * The two switches of help on typing: closing the openers ( [ { " ' as they are typed, and
 * closing a block keyword's line with its end. They are display options, which the panes apply.
 */
public final class HelpOnTypingManager {

    private static final HelpOnTypingManager INSTANCE = new HelpOnTypingManager();

    private HelpOnTypingManager() { }

    public static HelpOnTypingManager getInstance() {
        return INSTANCE;
    }

    public void enableOpeners(boolean enabled) {
        SciNotesOptions.getSciNotesDisplay().autoCompleteOpeners = enabled;
    }

    public boolean isOpenersActive() {
        return SciNotesOptions.getSciNotesDisplay().autoCompleteOpeners;
    }

    public void enableKeywords(boolean enabled) {
        SciNotesOptions.getSciNotesDisplay().autoCompleteKeywords = enabled;
    }

    public boolean isKeywordsActive() {
        return SciNotesOptions.getSciNotesDisplay().autoCompleteKeywords;
    }
}
