package org.scilab.modules.commons;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The program's folders: {@code SCI} holds its runtime tree, {@code SCIHOME} the user's settings,
 * {@code TMPDIR} the temporary files of this run.
 */
public final class ScilabConstants {

    /** The user's home folder. */
    public static final String USERHOME = System.getProperty("user.home");

    /** The runtime tree, from the SCI system property or environment variable; null when unset. */
    public static final File SCI = folder("SCI");

    /** The user's settings folder (SCIHOME, else a per-user folder); created when missing. */
    public static final File SCIHOME = createSciHome();

    /** A folder for this run's temporary files. */
    public static final File TMPDIR = createTmpDir();

    private ScilabConstants() { }

    private static File folder(String name) {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty()) {
            value = System.getenv(name);
        }
        return value == null || value.isEmpty() ? null : new File(value).getAbsoluteFile();
    }

    private static File createSciHome() {
        File home = folder("SCIHOME");
        if (home == null) {
            home = new File(USERHOME, ".Scilab");
        }
        home.mkdirs();
        return home;
    }

    private static File createTmpDir() {
        try {
            File dir = Files.createTempDirectory("SCI_TMP_").toFile();
            dir.deleteOnExit();
            return dir;
        } catch (IOException e) {
            return new File(System.getProperty("java.io.tmpdir"));
        }
    }
}
