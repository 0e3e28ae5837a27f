// Stand-in for the figure GUI: the window that holds a figure.
package org.scilab.modules.gui.bridge.window;

import javax.swing.JFrame;

/** A figure window. */
public class SwingScilabWindow extends JFrame {
    /** A window titled {@code title}. */
    public SwingScilabWindow(String title) {
        super(title);
    }
}
