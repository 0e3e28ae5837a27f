package org.scilab.modules.gui.utils;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.UIManager;

/** Shows the debugger's state in an info bar: the message, bold in debug mode, red when stopped on an error. */
public final class DebugModeIndicator {

    private static final Color DEBUG_COLOR = new Color(0, 90, 170);
    private static final Color ERROR_COLOR = new Color(190, 0, 0);

    private DebugModeIndicator() { }

    public static void show(JLabel infoBar, boolean debugMode, boolean stoppedOnError, String message) {
        if (infoBar == null) {
            return;
        }
        infoBar.setText(message == null || message.isEmpty() ? " " : message);
        infoBar.setFont(infoBar.getFont().deriveFont(debugMode ? Font.BOLD : Font.PLAIN));
        infoBar.setForeground(stoppedOnError ? ERROR_COLOR : debugMode ? DEBUG_COLOR : UIManager.getColor("Label.foreground"));
    }
}
