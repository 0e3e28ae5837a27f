/*
 * Polls watched files once a second on one daemon thread, and when a file's modification time or
 * existence differs from what was last seen, queues MonacoEditorPane.fileChangedOnDisk on the
 * Swing thread. Watches are counted per absolute path, so a file stays polled until each watch has
 * a matching unwatch. The class lock guards the map, and the poller takes it while scanning.
 */
package org.scilab.modules.scinotes;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Watches the files the panes hold, counting the watches of each file, and tells the panes on the
 * Swing thread when a file changes or goes away.
 */
final class SciNotesFileWatcher {

    private static final long PERIOD_MS = 1000;
    private static final Map<File, Watch> WATCHES = new HashMap<>();
    private static Thread poller;

    private SciNotesFileWatcher() { }

    /** What is known of a watched file. */
    private static final class Watch {
        int count;
        long lastModified;
        boolean exists;

        Watch(File file) {
            // Taken at the first watch, so changes made before it are not reported.
            lastModified = file.lastModified();
            exists = file.exists();
        }
    }

    static synchronized void watch(File file) {
        File key = file.getAbsoluteFile();
        WATCHES.computeIfAbsent(key, Watch::new).count++;
        if (poller == null) {
            poller = new Thread(SciNotesFileWatcher::poll, "SciNotesFileWatcher");
            poller.setDaemon(true);
            poller.start();
        }
    }

    static synchronized void unwatch(File file) {
        File key = file.getAbsoluteFile();
        Watch watch = WATCHES.get(key);
        // Unwatching an unknown file does nothing; the entry goes only when its count reaches
        // zero.
        if (watch != null && --watch.count <= 0) {
            WATCHES.remove(key);
        }
    }

    private static void poll() {
        while (true) {
            try {
                Thread.sleep(PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
            // Holding the lock keeps watch and unwatch from changing the map during the loop.
            synchronized (SciNotesFileWatcher.class) {
                for (Map.Entry<File, Watch> entry : WATCHES.entrySet()) {
                    File file = entry.getKey();
                    Watch watch = entry.getValue();
                    long lastModified = file.lastModified();
                    boolean exists = file.exists();
                    // Deleting a file makes exists false and lastModified 0, giving one notice;
                    // storing the new state keeps later polls quiet.
                    if (lastModified != watch.lastModified || exists != watch.exists) {
                        watch.lastModified = lastModified;
                        watch.exists = exists;
                        SwingUtilities.invokeLater(() -> MonacoEditorPane.fileChangedOnDisk(file));
                    }
                }
            }
        }
    }
}
