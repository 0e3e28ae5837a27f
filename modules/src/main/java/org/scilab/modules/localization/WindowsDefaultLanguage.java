package org.scilab.modules.localization;

public class WindowsDefaultLanguage {

    protected WindowsDefaultLanguage() {
        // Always throws, so the class is reachable only through its static methods, even from a
        // subclass.
        throw new UnsupportedOperationException();
    }

    /**
     * EntryPoint
     * @param langname an ISO standard like "en_US"
     * or "language" or "language_country_variant"
     * Example: "en" "en_US" En_us_myVariant
     */
    public static void setdefaultlanguage(String langname) {
        // The name is passed on unchanged, with no format check on the Java side.
        WindowsDefaultLanguageJNI.setdefaultlanguage(langname);
    }

    /**
     * EntryPoint
     * @return a language friendly name with encoding (if available)
     */
    public static String getdefaultlanguage() {
        return WindowsDefaultLanguageJNI.getdefaultlanguage();
    }

}
