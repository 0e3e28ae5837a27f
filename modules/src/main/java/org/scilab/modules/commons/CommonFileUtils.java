package org.scilab.modules.commons;

/** File helpers shared by the modules. */
public final class CommonFileUtils {

    private CommonFileUtils() { }

    /** @return the interpreter's current directory */
    public static String getCWD() {
        return System.getProperty("user.dir");
    }
}
