/*
 * Renders each page of the selected pane's Printable into a white image of the default page size,
 * stacks the images vertically and shows them in a scrollable dialog over the editor. The pages
 * are built first and the dialog is opened only once rendering ends without a printer error.
 */
package org.scilab.modules.scinotes.actions;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;
import org.scilab.modules.scinotes.utils.SciNotesMessages;

/** Shows the pages the current tab's text prints on in a dialog. */
public class PrintPreviewAction extends DefaultAction {

    public PrintPreviewAction(String label, SciNotes editor) {
        super(label, editor);
    }

    @Override
    public void doAction() {
        ScilabEditorPane pane = getEditor().getTextPane();
        if (pane == null) {
            return;
        }
        // Same header and footer as PrintAction, so the preview shows what printing would produce.
        Printable printable = pane.getPrintable(new MessageFormat(pane.getShortName()), new MessageFormat("{0}"));
        // The default page of a printer job gives the page size; its width and height, cast to
        // int, become the image size in pixels.
        PageFormat format = PrinterJob.getPrinterJob().defaultPage();
        Box pages = Box.createVerticalBox();
        try {
            // The loop has no bound of its own and ends only when the Printable reports that the
            // page does not exist.
            for (int i = 0;; i++) {
                BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = page.createGraphics();
                // A TYPE_INT_RGB image starts black, so it is painted white before the page is
                // drawn on it.
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, page.getWidth(), page.getHeight());
                int result = printable.print(g, format, i);
                g.dispose();
                // The last call renders into an image that is then discarded, because print
                // returned something other than PAGE_EXISTS.
                if (result != Printable.PAGE_EXISTS) {
                    break;
                }
                JLabel label = new JLabel(new ImageIcon(page));
                label.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
                pages.add(label);
            }
        } catch (PrinterException e) {
            // A printer error ends the action without any dialog, and pages already rendered are
            // dropped.
            return;
        }
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(getEditor()), SciNotesMessages.PRINT_PREVIEW + " - " + pane.getShortName());
        dialog.add(new JScrollPane(pages));
        // The size is fixed, and the scroll pane handles pages that do not fit.
        dialog.setSize(700, 800);
        dialog.setLocationRelativeTo(getEditor());
        dialog.setVisible(true);
    }
}
