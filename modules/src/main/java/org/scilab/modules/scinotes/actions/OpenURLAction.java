package org.scilab.modules.scinotes.actions;

import javax.swing.text.BadLocationException;

import org.scilab.modules.commons.utils.WebBrowser;
import org.scilab.modules.scinotes.KeywordEvent;
import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;
import org.scilab.modules.scinotes.ScilabLexerConstants;

/** Opens the URL (or mail address) under the caret in the user's browser. */
public class OpenURLAction extends DefaultAction {

    public OpenURLAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        String url = pane == null ? null : urlAtCaret(pane);
        if (url != null) {
            WebBrowser.openUrl(url);
        }
    }

    /** The link the pane's keyword at the caret is (mailto: for a mail address, http:// added to www.), or null. */
    public static String urlAtCaret(ScilabEditorPane pane) {
        KeywordEvent token = pane.getKeywordEvent(pane.getCaretPosition());
        if (token.getType() != ScilabLexerConstants.URL && token.getType() != ScilabLexerConstants.MAIL) {
            return null;
        }
        try {
            String word = pane.getDocument().getText(token.getStart(), token.getLength());
            if (token.getType() == ScilabLexerConstants.MAIL) {
                return "mailto:" + word;
            }
            return word.regionMatches(true, 0, "www.", 0, 4) ? "http://" + word : word;
        } catch (BadLocationException e) {
            return null;
        }
    }
}
