// Stand-in for the graphics core: the open figures, their numbers, UIDs and the current one.
package org.scilab.modules.graphic_objects;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import org.scilab.modules.gui.SwingView;
import org.scilab.modules.gui.bridge.tab.SwingScilabPanel;
import org.scilab.modules.gui.bridge.window.SwingScilabWindow;

/** The figures: number to UID, and the current figure. */
public final class ScilabNativeView {
    private static final Map<Integer, Integer> FIGURES = new TreeMap<>();
    private static int current = -1;
    private static int lastUid;

    private ScilabNativeView() { }

    /** UID of the figure numbered {@code figureIndex}, 0 when there is none. */
    public static synchronized int ScilabNativeView__getFigureFromIndex(int figureIndex) {
        return FIGURES.getOrDefault(figureIndex, 0);
    }

    /** Numbers of the open figures, in order. */
    public static synchronized int[] winsid() {
        return FIGURES.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    /** Number of the current figure, -1 when none is open. */
    public static synchronized int current() {
        return current;
    }

    /**
     * Make figure {@code number} current (-1: the current one, else 0), opening its window when
     * needed, and show {@code statement} as the one that drew it.
     * @return the figure's UID
     */
    public static int draw(int number, String statement) {
        final int n;
        final int id;
        synchronized (ScilabNativeView.class) {
            n = number >= 0 ? number : Math.max(current, 0);
            current = n;
            id = FIGURES.computeIfAbsent(n, k -> ++lastUid);
        }
        try {
            SwingUtilities.invokeAndWait(() -> {
                SwingScilabPanel panel = (SwingScilabPanel) SwingView.getFromId(id);
                if (panel != null) {
                    panel.setStatement(statement);
                    return;
                }
                panel = new SwingScilabPanel(n, statement);
                SwingView.register(id, panel);
                if (!GraphicsEnvironment.isHeadless()) {
                    SwingScilabWindow win = new SwingScilabWindow("Figure n°" + n);
                    win.setContentPane(panel);
                    win.pack();
                    win.setVisible(true);
                }
            });
        } catch (InterruptedException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }
}
