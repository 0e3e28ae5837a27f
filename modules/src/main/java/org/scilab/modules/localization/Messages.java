/*
 * Static pass-through: each method forwards its arguments to MessagesJNI and returns the native
 * result unchanged.
 */
package org.scilab.modules.localization;

public class Messages {

    protected Messages() {
        // Throwing here blocks instances, even from subclasses that call this constructor.
        throw new UnsupportedOperationException();
    }

    public static String gettext(String msgid) {
        return MessagesJNI.gettext(msgid);
    }

    public static String dgettext(String domain, String msgid) {
        return MessagesJNI.dgettext(domain, msgid);
    }
}
