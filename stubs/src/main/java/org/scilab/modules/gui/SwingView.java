// Stand-in for the figure GUI: the registry of Swing views by graphic object UID.
package org.scilab.modules.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Swing views of the graphic objects, by UID. */
public final class SwingView {
    private static final Map<Integer, SwingViewObject> VIEWS = new ConcurrentHashMap<>();

    private SwingView() { }

    /** The view of the object {@code uid}, or null. */
    public static SwingViewObject getFromId(int uid) {
        return VIEWS.get(uid);
    }

    /** Register the view of the object {@code uid}. */
    public static void register(int uid, SwingViewObject view) {
        VIEWS.put(uid, view);
    }
}
