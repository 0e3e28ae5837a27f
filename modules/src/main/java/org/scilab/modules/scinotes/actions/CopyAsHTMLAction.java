package org.scilab.modules.scinotes.actions;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;

/**
 * Copies the current tab's code to execute (its selection, else its text) to the clipboard as HTML.
 */
public class CopyAsHTMLAction extends DefaultAction {

    public CopyAsHTMLAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (pane != null) {
            String code = pane.getCodeToExecute().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            HTMLSelection selection = new HTMLSelection(pane, "<html><body><pre>" + code + "</pre></body></html>", false);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        }
    }

    /**
     * Clipboard content with an HTML and a plain text form.
     */
    public static class HTMLSelection implements Transferable, ClipboardOwner {

        private static final DataFlavor HTML = new DataFlavor("text/html;class=java.lang.String", "HTML");

        private final String html;
        private final String text;

        /**
         * @param pane the pane the code comes from
         * @param html the code as HTML
         * @param textFromHtml true when the plain form is the HTML's text (as when it shows line
         *        numbers), false when it is the pane's code to execute
         */
        public HTMLSelection(ScilabEditorPane pane, String html, boolean textFromHtml) {
            this.html = html;
            this.text = textFromHtml ? html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&") : pane.getCodeToExecute();
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {HTML, DataFlavor.stringFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return HTML.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return HTML.equals(flavor) ? html : text;
        }

        @Override
        public void lostOwnership(Clipboard clipboard, Transferable contents) { }
    }
}
