package org.scilab.modules.scinotes;

import java.util.UUID;

import org.scilab.modules.debugger.DapServer;

/** Starts the interpreter's debug adapter on first use, on loopback, and gives its endpoint to the pages. */
public final class SciNotesDapManager {
    private static Endpoint endpoint;

    private SciNotesDapManager() { }

    /** Where the page connects its DAP client: a WebSocket URL and the session it opens. */
    public static final class Endpoint {
        private final String url;
        private final String sessionId;

        Endpoint(String url, String sessionId) {
            this.url = url;
            this.sessionId = sessionId;
        }

        public String getUrl() {
            return url;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    /** @return the endpoint, starting the adapter when it is not running; null when it cannot start */
    public static synchronized Endpoint getOrStartEndpoint() {
        if (endpoint == null) {
            String sessionId = UUID.randomUUID().toString();
            try {
                int port = DapServer.start(sessionId);
                endpoint = new Endpoint("ws://127.0.0.1:" + port + "/" + sessionId, sessionId);
            } catch (Exception e) {
                System.err.println("SciNotes DAP: cannot start the debug adapter: " + e);
            }
        }
        return endpoint;
    }

    /** @return the endpoint once started, else null */
    public static synchronized Endpoint getEndpoint() {
        return endpoint;
    }
}
