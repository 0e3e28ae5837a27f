// Stand-in for the figure GUI and renderer: a figure's panel shows its number and the statement that drew it.
package org.scilab.modules.gui.bridge.tab;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.scilab.modules.gui.SwingViewObject;
import org.scilab.modules.gui.bridge.window.SwingScilabWindow;

/** The content of a figure window. */
public class SwingScilabPanel extends JPanel implements SwingViewObject {
    private final int number;
    private volatile String statement;

    /** The panel of figure {@code number}, drawn by {@code statement}. */
    public SwingScilabPanel(int number, String statement) {
        this.number = number;
        this.statement = statement;
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(480, 360));
    }

    /** Show {@code statement} as the one that drew the figure. */
    public void setStatement(String statement) {
        this.statement = statement;
        repaint();
    }

    /** The window holding this panel, or null. */
    public SwingScilabWindow getParentWindow() {
        return (SwingScilabWindow) SwingUtilities.getAncestorOfClass(SwingScilabWindow.class, this);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(new Color(0x3060A0));
        g.fillRect(0, 0, getWidth(), 32);
        g.setColor(Color.WHITE);
        g.drawString("Figure " + number, 10, 21);
        g.setColor(Color.BLACK);
        g.drawString(statement, 10, 60);
    }
}
