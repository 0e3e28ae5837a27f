package org.scilab.modules.scinotes.assistant;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Base64;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.scilab.modules.gui.SwingView;
import org.scilab.modules.gui.SwingViewObject;
import org.scilab.modules.gui.bridge.tab.SwingScilabPanel;
import org.scilab.modules.gui.bridge.window.SwingScilabWindow;

/**
 * Captures a figure (graphic) window as a base64 PNG, for the AI assistant.
 *
 * The real figure window is brought to the front and its screen region is
 * grabbed with {@code Robot}, so the result is exactly what the user sees.
 *
 * Side effect: the figure is raised above the other windows, then the
 * previous window state is restored. The call blocks until the image is ready.
 */
final class FigureScreenCapture {
    private FigureScreenCapture() { }

    private static final Logger LOG = Logger.getLogger(FigureScreenCapture.class.getName());

    /** Time to let the window manager repaint the raised figure before grabbing. */
    private static final long REPAINT_DELAY_MS = 400;

    /**
     * Capture the figure {@code figureUID} to a base64 PNG data-URL markdown image.
     *
     * @param figureUID the figure identifier looked up in {@code SwingView}
     * @return a {@code ![figure](data:image/png;base64,...)} markdown image,
     *         or {@code null} when no capture could be taken
     */
    static String capture(int figureUID) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        Saved saved = null;
        try {
            saved = bringToFront(figureUID);
            if (saved == null) {
                return null;
            }
            Thread.sleep(REPAINT_DELAY_MS);

            final Rectangle bounds = onScreenArea(saved.panel);
            if (bounds == null) {
                return null;
            }
            final BufferedImage image = grab(bounds);
            if (image == null || isBlank(image)) {
                return null;
            }

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            String b64 = Base64.getEncoder().encodeToString(png.toByteArray());
            return "![figure](data:image/png;base64," + b64 + ")";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (AWTException | IOException | InvocationTargetException | RuntimeException e) {
            LOG.warning("Figure screen capture failed: " + e);
            return null;
        } finally {
            if (saved != null) {
                restore(saved);
            }
        }
    }

    /**
     * Find the figure panel and raise its window (de-iconifying it first if
     * iconified, showing it if hidden), on the EDT.
     *
     * The previous state is recorded so that {@link #restore} can put it back.
     */
    private static Saved bringToFront(final int figureUID)
            throws InterruptedException, InvocationTargetException {
        final Saved[] out = new Saved[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                SwingViewObject view = SwingView.getFromId(figureUID);
                if (!(view instanceof SwingScilabPanel)
                        || !(view instanceof Component)) {
                    return;
                }
                SwingScilabWindow win = ((SwingScilabPanel) view).getParentWindow();
                if (win == null) {
                    return;
                }
                Saved s = new Saved();
                s.window = win;
                s.panel = (Component) view;
                s.visible = win.isVisible();
                s.extendedState = win.getExtendedState();
                s.alwaysOnTop = win.isAlwaysOnTop();
                s.previousActive = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .getActiveWindow();

                if (!s.visible) {
                    win.setVisible(true);
                }
                if ((s.extendedState & Frame.ICONIFIED) != 0) {
                    win.setExtendedState(s.extendedState & ~Frame.ICONIFIED);
                }
                // Keep the figure above the other windows until the grab is done
                // (restored to its previous state afterwards).
                win.setAlwaysOnTop(true);
                win.toFront();
                out[0] = s;
            }
        });
        return out[0];
    }

    /**
     * Visible screen rectangle (in screen coordinates) of {@code panel},
     * or {@code null} if it is not currently visible enough to grab.
     */
    private static Rectangle onScreenArea(final Component panel)
            throws InterruptedException, InvocationTargetException {
        final Rectangle[] out = new Rectangle[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (!panel.isShowing() || panel.getWidth() <= 0 || panel.getHeight() <= 0) {
                    return;
                }
                Point origin = panel.getLocationOnScreen();
                Rectangle r = new Rectangle(origin.x, origin.y,
                        panel.getWidth(), panel.getHeight());
                // Clip to the union of the screens so that the parts of the
                // window lying off-screen are not grabbed.
                Rectangle allScreens = new Rectangle();
                for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getScreenDevices()) {
                    allScreens = allScreens.union(gd.getDefaultConfiguration().getBounds());
                }
                Rectangle clipped = r.intersection(allScreens);
                if (!clipped.isEmpty()) {
                    out[0] = clipped;
                }
            }
        });
        return out[0];
    }

    /** Grab {@code bounds} from the screen, keeping the last resolution variant. */
    private static BufferedImage grab(Rectangle bounds) throws AWTException {
        Robot robot = new Robot();
        MultiResolutionImage mri = robot.createMultiResolutionScreenCapture(bounds);
        List<Image> variants = mri.getResolutionVariants();
        Image img = variants.get(variants.size() - 1);
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }
        BufferedImage bi = new BufferedImage(
            img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        bi.getGraphics().drawImage(img, 0, 0, null);
        return bi;
    }

    /** True when every sampled pixel is the same colour (uniform image). */
    private static boolean isBlank(BufferedImage image) {
        int first = image.getRGB(0, 0);
        int stepX = Math.max(1, image.getWidth() / 20);
        int stepY = Math.max(1, image.getHeight() / 20);
        for (int y = 0; y < image.getHeight(); y += stepY) {
            for (int x = 0; x < image.getWidth(); x += stepX) {
                if (image.getRGB(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Put the pre-capture window state back (always-on-top, minimized, hidden, focus). */
    private static void restore(final Saved s) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    s.window.setAlwaysOnTop(s.alwaysOnTop);
                    if ((s.extendedState & Frame.ICONIFIED) != 0) {
                        s.window.setExtendedState(s.extendedState);
                    }
                    if (!s.visible) {
                        s.window.setVisible(false);
                    }
                    if (s.previousActive != null
                            && s.previousActive != s.window
                            && s.previousActive.isDisplayable()) {
                        s.previousActive.toFront();
                        s.previousActive.requestFocus();
                    }
                } catch (RuntimeException e) {
                    LOG.warning("Figure window restore failed: " + e);
                }
            }
        });
    }

    /** Window state to restore. */
    private static final class Saved {
        SwingScilabWindow window;
        Component panel;
        boolean visible;
        int extendedState;
        boolean alwaysOnTop;
        Window previousActive;
    }
}
