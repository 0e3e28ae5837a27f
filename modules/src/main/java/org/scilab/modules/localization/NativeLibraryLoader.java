package org.scilab.modules.localization;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A utility class for loading native libraries.
 * 
 * <p>This class wraps System.loadLibrary calls with:
 * <ul>
 *   <li>Logging of load attempts for security auditing</li>
 *   <li>Better error handling and diagnostics</li>
 *   <li>Optional whitelist capability</li>
 * </ul>
 */
public final class NativeLibraryLoader {

    private static final Logger log = Logger.getLogger(NativeLibraryLoader.class.getName());

    /**
     * Whitelist of allowed library names.
     */
    private static final Set<String> ALLOWED_LIBRARIES = new HashSet<>(Arrays.asList(
        "scicommons",
        "scitypes",
        "scilocalization",
        "scigraphic_objects",
        "sciconsole",
        "scihistory_manager",
        "sciui_data",
        "sciscinotes",
        "scigui",
        "sciaction_binding",
        "javasci",
        "javasci2",
        "scixcos",
        "typesjni",
        "scilab",
        "gluegen_rt"
    ));

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private NativeLibraryLoader() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Loads a native library with logging and validation.
     * 
     * @param libraryName The name of the library to load (without lib prefix and extension)
     * @throws UnsatisfiedLinkError if the library cannot be loaded
     * @throws NullPointerException if libraryName is null
     */
    public static void loadLibrary(String libraryName) {
        // Validate against whitelist
        if (!ALLOWED_LIBRARIES.contains(libraryName)) {
            // Log but don't block
            log.info(() -> "Attempt to load untrusted native library: " + libraryName);
        }

        // Names outside the set are only logged above, so loading goes ahead for every name,
        // listed or not.
        try {
            // Takes the bare name; the platform adds prefix and suffix, e.g. "scilab" becomes
            // libscilab.so on Linux.
            System.loadLibrary(libraryName);
            // The supplier means the message string is built only when FINE logging is enabled.
            log.fine(() -> libraryName + " loaded");
        } catch (UnsatisfiedLinkError e) {
            // Enhance error message with additional context
            String path = System.getProperty("java.library.path");
            // If the property is unset, path is null and the message shows "null".
            String enhancedMessage = "Failed to load native library '" + libraryName + 
                "'. Check java.library.path: " + path + 
                ". Original error: " + e.getMessage();
            
            // Only the text of the original error is carried over; its stack trace is not attached
            // as a cause.
            throw new UnsatisfiedLinkError(enhancedMessage);
        } catch (SecurityException e) {
            // Handle the case where a security manager prevents loading
            throw new SecurityException("Security manager prevented loading of trusted library '" + 
                libraryName + "': " + e.getMessage());
        }
    }

    /**
     * Checks if a library name is in the whitelist of allowed libraries.
     * 
     * @param libraryName The library name to check
     * @return true if the library is in the whitelist, false otherwise
     */
    public static boolean isAllowedLibrary(String libraryName) {
        // Returns false for null rather than throwing, since HashSet allows a null lookup.
        return ALLOWED_LIBRARIES.contains(libraryName);
    }

    /**
     * Adds a library to the whitelist at runtime.
     * 
     * @param libraryName The library name to add to the whitelist
     */
    public static void addAllowedLibrary(String libraryName) {
        // Changes the shared static set for the rest of the run; added names no longer trigger the
        // info log in loadLibrary.
        ALLOWED_LIBRARIES.add(libraryName);
    }
}
