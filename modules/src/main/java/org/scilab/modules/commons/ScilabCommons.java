package org.scilab.modules.commons;

/** Access to the program's common settings. */
public final class ScilabCommons {

    private ScilabCommons() { }

    /** @return the path of the user's settings folder */
    public static String getSCIHOME() {
        return ScilabConstants.SCIHOME.getPath();
    }
}
