package org.scilab.modules.commons;

import java.util.Locale;

/**
 * The operating system this program runs on. {@link #get()} reads only a system property, so it
 * works while any other class is being initialised.
 */
public enum OS {
    WINDOWS, MAC, UNIX;

    /** @return the operating system of this machine */
    public static OS get() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return WINDOWS;
        }
        if (name.startsWith("mac")) {
            return MAC;
        }
        return UNIX;
    }
}
