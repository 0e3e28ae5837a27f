package org.scilab.modules.scinotes.assistant;

import java.util.List;

/** Per-request parameters passed from {@code start()} into the
 *  {@link AcpClient}'s turn. */
final class AskContext {
	String prompt;
	String model = "";
	String effort = "";
	/** MCP SciNotes connection info: SSE endpoint, Streamable-HTTP endpoint,
	 *  empty when not running. */
	String mcpSseUrl = "";
	String mcpHttpUrl = "";
	String systemPrompt;
	int maxTurns;
	/**
	 * start() overwrites this default with the caller's value, which may be null.
	 */
	String resumeSessionId = "";
	List<String> images;
	String workingDir;
	/** Serialized chat transcript passed along with the request; may be null. */
	String history;
}
