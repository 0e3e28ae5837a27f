package org.scilab.modules.scinotes;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The component of a tab: it shows the pane's view, the host panel.
 */
public class EditorComponent extends JPanel {

    private final ScilabEditorPane pane;

    public EditorComponent(ScilabEditorPane pane, JPanel host) {
        super(new BorderLayout());
        this.pane = pane;
        add(host, BorderLayout.CENTER);
    }

    /** The pane this component shows. */
    public ScilabEditorPane getEditorPane() {
        return pane;
    }
}
