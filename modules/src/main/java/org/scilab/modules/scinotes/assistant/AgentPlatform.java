package org.scilab.modules.scinotes.assistant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.scilab.modules.commons.ScilabConstants;

/**
 * What differs between platforms when launching an agent.
 *
 * <p>Only the command line, the environment and the locations of programs
 * engage the platform.</p>
 */
final class AgentPlatform {

    private AgentPlatform() {
    }

    static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    static String userHome() {
        String home = System.getenv(isWindows() ? "USERPROFILE" : "HOME");
        // Falls back when the variable is unset or empty.
        return home != null && !home.isEmpty() ? home : ScilabConstants.USERHOME;
    }

    /** The first of {@code names} found as a file in a directory of the PATH, or null. */
    static String findOnPath(String... names) {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        // Empty entries are skipped. Only isFile is tested here, not canExecute as in findUnix.
        for (String dir : path.split(File.pathSeparator)) {
            if (dir.isEmpty()) {
                continue;
            }
            for (String name : names) {
                File candidate = new File(dir, name);
                if (candidate.isFile()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Where tools are found on a Unix, beyond the PATH.
     *
     * <p>A Scilab launched from an icon or a menu does not inherit the PATH of
     * a shell.  Hence the list: the common user and system bin directories,
     * then the bin directories of the node versions installed with nvm.</p>
     */
    static List<String> unixBinDirs() {
        String home = userHome();
        List<String> dirs = new ArrayList<>(Arrays.asList(
                home + "/.local/bin",
                "/opt/homebrew/bin",
                "/usr/local/bin",
                home + "/.npm-global/bin",
                home + "/.volta/bin",
                home + "/.bun/bin"));

        // nvm: the versions in descending name order.
        File nvm = new File(home, ".nvm/versions/node");
        File[] versions = nvm.listFiles(File::isDirectory);
        if (versions != null) {
            // Compared as strings, so "v9.0.0" sorts before "v18.0.0".
            Arrays.sort(versions, (a, b) -> b.getName().compareTo(a.getName()));
            for (File version : versions) {
                dirs.add(new File(version, "bin").getPath());
            }
        }
        return dirs;
    }

    static String findUnix(String... names) {
        // The extra directories are searched before the PATH. The first directory wins, then the
        // first name within it.
        for (String dir : unixBinDirs()) {
            for (String name : names) {
                File candidate = new File(dir, name);
                if (candidate.isFile() && candidate.canExecute()) {
                    return candidate.getPath();
                }
            }
        }
        return findOnPath(names);
    }

    /** Forcibly stop {@code process} and its descendants. */
    static void killTree(Process process) {
        if (process == null) {
            return;
        }
        try {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
        } catch (Exception ignored) {
            // the descendants cannot be enumerated: the process itself settles.
        }
        process.destroyForcibly();
    }

    /**
     * Complete the environment of an agent launched from a Scilab window.
     *
     * <p>On a Unix, the PATH becomes the directory of {@code program}, then the
     * directories of {@link #unixBinDirs}, then the inherited PATH.  The loader
     * search variables are cleaned of the directories of the Scilab
     * installation, and removed when nothing is left.</p>
     */
    static void adaptUnixEnvironment(ProcessBuilder builder, String program) {
        if (isWindows()) {
            return;
        }
        Map<String, String> env = builder.environment();

        LinkedHashSet<String> dirs = new LinkedHashSet<>();
        if (program != null) {
            // A bare name such as "node" resolves against the JVM's working directory, which then
            // leads the PATH.
            File bin = new File(program).getAbsoluteFile().getParentFile();
            if (bin != null) {
                dirs.add(bin.getPath());
            }
        }
        dirs.addAll(AgentPlatform.unixBinDirs());

        String existing = env.get("PATH");
        if (existing != null) {
            // The LinkedHashSet keeps each directory at its first position, so inherited
            // duplicates of earlier entries drop out.
            dirs.addAll(Arrays.asList(existing.split(File.pathSeparator)));
        }
        // An empty entry would mean the current directory.
        dirs.remove("");
        env.put("PATH", String.join(File.pathSeparator, dirs));

        // The search path of the loader, cleaned of whatever points to Scilab.
        List<File> installation = scilabRoots();
        for (String variable : new String[]{
                "LD_LIBRARY_PATH", "DYLD_LIBRARY_PATH", "DYLD_FALLBACK_LIBRARY_PATH"}) {
            String value = env.get(variable);
            if (value == null) {
                continue;
            }
            List<String> kept = new ArrayList<>();
            for (String dir : value.split(File.pathSeparator)) {
                // Empty and "." entries are dropped along with Scilab's directories.
                if (!dir.isEmpty() && !dir.equals(".")
                        && !isInsideAny(dir, installation)) {
                    kept.add(dir);
                }
            }
            if (kept.isEmpty()) {
                // Removed rather than set empty.
                env.remove(variable);
            } else {
                env.put(variable, String.join(File.pathSeparator, kept));
            }
        }
    }

    /**
     * The installation tree of Scilab, as the GUI process sees it.
     *
     * <p>When {@code SCI} lies under a {@code share} directory, the parent of
     * that directory is added too, since the libraries lie higher.</p>
     */
    private static List<File> scilabRoots() {
        List<File> roots = new ArrayList<>();
        File sci = ScilabConstants.SCI;
        if (sci != null) {
            roots.add(sci);
            File share = sci.getParentFile();
            // Example: SCI /opt/scilab/share/scilab also adds /opt/scilab.
            if (share != null && "share".equals(share.getName()) && share.getParentFile() != null) {
                roots.add(share.getParentFile());
            }
        }
        return roots;
    }

    private static boolean isInsideAny(String dir, List<File> roots) {
        try {
            // The trailing separator keeps /opt/scilab2 from matching /opt/scilab. A path that
            // cannot be resolved counts as outside and is kept.
            String probe = new File(dir).getCanonicalPath() + File.separator;
            for (File root : roots) {
                if (probe.startsWith(root.getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }
}
