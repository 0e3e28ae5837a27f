// Stand-in for the interpreter's named signals (the code's notify('name') releases wait(name)).
package org.scilab.modules.action_binding.utils;

import java.util.HashSet;
import java.util.Set;

/** Named signals: wait(name) blocks until notify(name); a notify that comes first is kept. */
public final class Signal {
    private static final Set<String> NOTIFIED = new HashSet<>();

    private Signal() { }

    /** Block until {@code name} is notified (returns at once if it already was), consuming it. */
    public static void wait(String name) {
        synchronized (NOTIFIED) {
            while (!NOTIFIED.remove(name)) {
                try {
                    NOTIFIED.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Release the wait on {@code name}, now or when it starts. */
    public static void notify(String name) {
        synchronized (NOTIFIED) {
            NOTIFIED.add(name);
            NOTIFIED.notifyAll();
        }
    }
}
