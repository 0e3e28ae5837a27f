// Stand-in for the graphics export: paints a figure's panel into an image file.
package org.scilab.modules.graphic_export;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.scilab.modules.gui.SwingView;

/** Export of figures to files. */
public final class FileExporter {
    private FileExporter() { }

    /**
     * Paint the figure {@code figureUID} into {@code filePath} as {@code exportType} (an ImageIO
     * format name), before returning; scale and orientation are not used.
     * @return null on success, else the error message
     */
    public static String fileExport(int figureUID, String filePath, String exportType, float scale, int orientation) {
        if (!(SwingView.getFromId(figureUID) instanceof Component)) {
            return "no figure with UID " + figureUID;
        }
        Component c = (Component) SwingView.getFromId(figureUID);
        String[] error = new String[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                Dimension d = c.getWidth() > 0 ? c.getSize() : c.getPreferredSize();
                c.setSize(d);
                BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                c.paint(g);
                g.dispose();
                try {
                    if (!ImageIO.write(img, exportType, new File(filePath))) {
                        error[0] = "unknown export type " + exportType;
                    }
                } catch (java.io.IOException e) {
                    error[0] = e.getMessage();
                }
            });
        } catch (Exception e) {
            return e.toString();
        }
        return error[0];
    }
}
