package org.scilab.modules.commons.gui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/** Window helpers. */
public final class ScilabGUIUtilities {

    private ScilabGUIUtilities() { }

    /**
     * Brings the window holding the component to the front, restoring it when iconified; without
     * a component, the first window whose title is the one given.
     */
    public static void toFront(Component component, String title) {
        Window window = component == null ? null : SwingUtilities.getWindowAncestor(component);
        for (Frame frame : Frame.getFrames()) {
            if (window == null && frame.isShowing() && title != null && title.equals(frame.getTitle())) {
                window = frame;
            }
        }
        if (window == null) {
            return;
        }
        if (window instanceof Frame && ((Frame) window).getState() == Frame.ICONIFIED) {
            ((Frame) window).setState(Frame.NORMAL);
        }
        window.setVisible(true);
        window.toFront();
        window.requestFocus();
    }
}
