package org.scilab.modules.commons.utils;

/** Links of the program's own scheme, {@code scilab:}. */
public final class ScilabLink {

    private static final String SCHEME = "scilab:";

    private ScilabLink() { }

    /** @return whether the URL is a link of the program's scheme (false for null) */
    public static boolean isScilabLink(String url) {
        return url != null && url.regionMatches(true, 0, SCHEME, 0, SCHEME.length());
    }

    /** Hands the link to the program registered for the scheme on this desktop, without blocking. */
    public static void open(String url) {
        WebBrowser.openUrl(url);
    }
}
