/*
 * Keeps two matching lists: the entries shown and, in lines, the document line of each entry.
 * update rebuilds both from the current pane's lines that define a function or hold an anchor.
 * Selecting an entry scrolls the pane to the start of its line. update also runs again whenever
 * the window's selected tab changes.
 */
package org.scilab.modules.scinotes;

import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;

/**
 * The code navigator of a window: lists the functions and anchors of the current pane; choosing one
 * moves the pane's caret to its line.
 */
public class NavigatorWindow extends JDialog {

    private final SciNotes editor;
    private final DefaultListModel<String> entries = new DefaultListModel<>();
    private final JList<String> list = new JList<>(entries);
    /**
     * lines[i] is the root-element index of entry i; it stays empty until the first update.
     */
    private int[] lines = new int[0];

    public NavigatorWindow(SciNotes editor) {
        super(SwingUtilities.getWindowAncestor(editor), "Navigator");
        this.editor = editor;
        list.addListSelectionListener(e -> {
            ScilabEditorPane pane = editor.getTextPane();
            int index = list.getSelectedIndex();
            // Adjusting events from a drag are skipped, and the bounds check drops a selection
            // that lines no longer covers.
            if (!e.getValueIsAdjusting() && pane != null && index >= 0 && index < lines.length) {
                pane.scrollTextToPos(pane.getDocument().getDefaultRootElement().getElement(lines[index]).getStartOffset());
            }
        });
        editor.getTabPane().addChangeListener(e -> update());
        add(new JScrollPane(list));
        setPreferredSize(new Dimension(300, 400));
        pack();
    }

    /** Lists again the functions and anchors of the current pane. */
    public void update() {
        ScilabEditorPane pane = editor.getTextPane();
        Element root = pane == null ? null : pane.getDocument().getDefaultRootElement();
        int count = root == null ? 0 : root.getElementCount();
        int[] found = new int[count];
        int n = 0;
        entries.clear();
        for (int i = 0; i < count; i++) {
            ScilabDocument.ScilabLeafElement line = (ScilabDocument.ScilabLeafElement) root.getElement(i);
            FunctionScanner.FunctionInfo info = line.getFunctionInfo();
            if (info != null || line.isAnchor()) {
                // A function shows as, for example, "function foo(a, b)"; an anchor shows as "@ "
                // followed by its name.
                entries.addElement(info != null ? "function " + info.functionName + "(" + String.join(", ", info.argsValues) + ")" : "@ " + line.getAnchorName());
                found[n++] = i;
            }
        }
        lines = Arrays.copyOf(found, n);
    }
}
