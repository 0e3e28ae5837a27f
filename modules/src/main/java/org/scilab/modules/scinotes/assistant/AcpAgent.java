package org.scilab.modules.scinotes.assistant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One agent of the catalogue ({@link AgentConfig}): its id, its label, where its program is and
 * how it is launched. Built afresh from the catalogue, so edits to agents.json show at once.
 */
final class AcpAgent {

    /** Suffixes of the Windows launchers an npm install leaves. */
    private static final String[] WINDOWS_SUFFIXES = {".exe", ".cmd", ".bat"};

    final String id;
    final String name;

    private AcpAgent(String id) {
        this.id = id;
        String label = AgentConfig.string(id, "name");
        this.name = label != null && !label.isEmpty() ? label : id;
    }

    /** Every agent, in catalogue order: the first is the default. */
    static List<AcpAgent> all() {
        List<AcpAgent> agents = new ArrayList<>();
        for (String id : AgentConfig.ids()) {
            agents.add(new AcpAgent(id));
        }
        return agents;
    }

    /** The agent of that id, or null for a null or unknown id. */
    static AcpAgent find(String id) {
        return id != null && AgentConfig.ids().contains(id) ? new AcpAgent(id) : null;
    }

    /** The program path the user pinned, or null. */
    String customPath() {
        return AssistantSettings.getString("acp_path." + id);
    }

    /** The program: the pinned file, else the first command name found in dirs or by search; null if none. */
    String binary() {
        String custom = customPath();
        if (custom != null && new File(custom).isFile()) {
            return custom;
        }
        List<String> names = new ArrayList<>();
        for (String command : AgentConfig.stringList(id, "command")) {
            names.add(command);
            if (AgentPlatform.isWindows()) {
                for (String suffix : WINDOWS_SUFFIXES) {
                    names.add(command + suffix);
                }
            }
        }
        if (names.isEmpty()) {
            return null;
        }
        for (String dir : AgentConfig.stringList(id, "dirs")) {
            for (String candidate : names) {
                File file = new File(dir, candidate);
                if (file.isFile()) {
                    return file.getAbsolutePath();
                }
            }
        }
        String[] all = names.toArray(new String[0]);
        return AgentPlatform.isWindows() ? AgentPlatform.findOnPath(all) : AgentPlatform.findUnix(all);
    }

    /** The launch line: the program then the entry's args; null without a program. */
    List<String> commandLine(String binary) {
        if (binary == null) {
            return null;
        }
        List<String> line = new ArrayList<>();
        line.add(binary);
        line.addAll(AgentConfig.stringList(id, "args"));
        return line;
    }
}
