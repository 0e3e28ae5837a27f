/*
 * Checks that a notification sent before the matching wait still releases that wait.
 */
package org.scilab.modules.action_binding.utils;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class SignalTest {

    @Test
    void notifyBeforeWaitIsNotLost() {
        Signal.notify("early");
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> Signal.wait("early"));
    }
}
