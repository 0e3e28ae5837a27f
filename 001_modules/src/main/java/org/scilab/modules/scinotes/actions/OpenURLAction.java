package org.scilab.modules.scinotes.actions;

import org.scilab.modules.commons.utils.WebBrowser;
import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;

/** Opens the URL (or mail address) under the caret in the user's browser. */
public class OpenURLAction extends DefaultAction {

    private static final String BOUNDS = "\"'<>()[]{}`";

    public OpenURLAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        String url = pane == null ? null : toUrl(pane.getText(), pane.getCaretPosition());
        if (url != null) {
            WebBrowser.openUrl(url);
        }
    }

    /** The URL of the token around pos in text (mailto: for a mail address, http:// added to www.), or null. */
    static String toUrl(String text, int pos) {
        int start = Math.min(pos, text.length());
        int end = start;
        while (start > 0 && isUrlPart(text.charAt(start - 1))) {
            start--;
        }
        while (end < text.length() && isUrlPart(text.charAt(end))) {
            end++;
        }
        while (end > start && ".,;:!?".indexOf(text.charAt(end - 1)) >= 0) {
            end--;
        }
        String token = text.substring(start, end);
        if (token.matches("(?i)(https?|ftp|file)://.+")) {
            return token;
        }
        if (token.matches("(?i)www\\..+")) {
            return "http://" + token;
        }
        return token.matches("[^@/:]+@[^@/:]+\\.[A-Za-z]+") ? "mailto:" + token : null;
    }

    private static boolean isUrlPart(char c) {
        return !Character.isWhitespace(c) && BOUNDS.indexOf(c) < 0;
    }
}
