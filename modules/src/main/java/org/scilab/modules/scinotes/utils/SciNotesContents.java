package org.scilab.modules.scinotes.utils;

import java.awt.Rectangle;

/** Types shared by the editor window's contents. */
public final class SciNotesContents {

    private SciNotesContents() { }

    /** Told where the two halves of a split editor lie, in the coordinates of the shared browser view. */
    public interface SplitLayoutListener {
        /** @param secondaryBounds null when the secondary half is not laid out */
        void onSplitLayout(Rectangle primaryBounds, Rectangle secondaryBounds);
    }
}
