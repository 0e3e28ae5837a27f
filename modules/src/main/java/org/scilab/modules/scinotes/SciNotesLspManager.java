package org.scilab.modules.scinotes;

/** Starts the language server on first use and tells where the editor page reaches it. */
public final class SciNotesLspManager {
    private static Endpoint endpoint;

    private SciNotesLspManager() {
    }

    /** Returns the server's endpoint, starting the server on loopback first; null if it cannot start. */
    public static synchronized Endpoint getOrStartEndpoint() {
        if (endpoint == null) {
            try {
                endpoint = new Endpoint(ScilabLanguageServer.startOnLoopback().getUrl());
            } catch (Exception e) {
                System.err.println("SciNotes: the language server did not start: " + e);
            }
        }
        return endpoint;
    }

    /** Where the language server listens. */
    public static final class Endpoint {
        private final String url;

        Endpoint(String url) {
            this.url = url;
        }

        /** WebSocket URL of the server. */
        public String getUrl() {
            return url;
        }
    }
}
