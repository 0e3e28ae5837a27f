package org.scilab.modules.localization;

public class LocaleToLCID {

    protected LocaleToLCID() {
        // Protected, but always throws, so neither this class nor a subclass can be instantiated;
        // only the static method is usable.
        throw new UnsupportedOperationException();
    }

    /**
     * EntryPoint
     * @param locale an ISO locale like "fr_fr"
     * @return a id of this locale
     * or an empty String if the locale is unknown.
     */
    public static String convert(String locale) {
        return LocaleToLCIDJNI.convert(locale);
    }
}
