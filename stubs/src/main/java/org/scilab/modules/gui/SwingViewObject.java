// Stand-in for the figure GUI: the Swing view of a graphic object (a figure's panel here).
package org.scilab.modules.gui;

/** A Swing view registered under its graphic object's UID. */
public interface SwingViewObject {
}
