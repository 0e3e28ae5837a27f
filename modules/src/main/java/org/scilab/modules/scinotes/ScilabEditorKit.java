package org.scilab.modules.scinotes;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.PlainView;
import javax.swing.text.ViewFactory;

/**
 * Reads files into ScilabDocuments and holds the editor's styles.
 */
public class ScilabEditorKit extends DefaultEditorKit {

    private static final ScilabContext PREFERENCES = new ScilabContext();

    /** A text read with its line ends made "\n". */
    public static final class ReadResult {
        /** The normalised text. */
        public final String content;
        /** The end of line the text used ("\n" when it had none). */
        public final String eol;

        ReadResult(String content, String eol) {
            this.content = content;
            this.eol = eol;
        }
    }

    @Override
    public String getContentType() {
        return "text/scilab";
    }

    @Override
    public ViewFactory getViewFactory() {
        return PlainView::new;
    }

    @Override
    public Document createDefaultDocument() {
        return new ScilabDocument(true);
    }

    /** The styles shared by all panes. */
    public ScilabContext getStylePreferences() {
        return PREFERENCES;
    }

    /** Reads a text and gives it with its line ends made "\n". */
    public ReadResult read(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) != -1;) {
            text.append(buffer, 0, n);
        }
        String s = text.toString();
        String eol = s.contains("\r\n") ? "\r\n" : s.indexOf('\r') >= 0 ? "\r" : "\n";
        return new ReadResult(s.replace("\r\n", "\n").replace('\r', '\n'), eol);
    }

    /**
     * Inserts the file's text into doc at pos and records its encoding (UTF-8, else ISO-8859-1), end
     * of line and binary flag. A file holding NUL bytes is binary: kept byte for byte.
     */
    public void read(SciNotes editor, File file, ScilabDocument doc, int pos) throws IOException, BadLocationException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        boolean binary = false;
        for (byte b : bytes) {
            binary |= b == 0;
        }
        String text;
        String encoding = "UTF-8";
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            encoding = "ISO-8859-1";
            text = new String(bytes, StandardCharsets.ISO_8859_1);
        }
        if (binary) {
            encoding = "ISO-8859-1";
            text = new String(bytes, StandardCharsets.ISO_8859_1);
            doc.setEOL("\n");
        } else {
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            ReadResult result = read(new StringReader(text));
            text = result.content;
            doc.setEOL(result.eol);
        }
        doc.setEncoding(encoding);
        doc.setBinary(binary);
        doc.insertString(pos, text, null);
    }
}
