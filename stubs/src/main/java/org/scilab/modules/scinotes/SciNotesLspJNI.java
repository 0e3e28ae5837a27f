// Stand-in for the JNI entry points of the program's native language server, which this project
// does not rebuild: the documents given here are the index that ScilabLanguageServer answers from.
package org.scilab.modules.scinotes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Feeds the language server's index with the editor's documents. */
public final class SciNotesLspJNI {
    /** Full text of every indexed document by URI. */
    static final Map<String, String> DOCUMENTS = new ConcurrentHashMap<>();

    private SciNotesLspJNI() {
    }

    /** Indexes (or re-indexes) the full text of a document. */
    public static void indexDocument(String uri, String text, int version) {
        DOCUMENTS.put(uri, text);
    }

    /** Drops a document from the index. */
    public static void removeIndexedDocument(String uri) {
        DOCUMENTS.remove(uri);
    }
}
