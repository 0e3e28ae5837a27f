/*
 * Checks that isScilabLink accepts the program's own scheme written in capitals, rejects an https
 * link that only contains "scilab:", and returns false for null.
 */
package org.scilab.modules.commons.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ScilabLinkTest {

    @Test
    void onlyTheProgramsSchemeIsALink() {
        assertTrue(ScilabLink.isScilabLink("SCILAB://help/disp"));
        assertFalse(ScilabLink.isScilabLink("https://example.org/scilab:"));
        assertFalse(ScilabLink.isScilabLink(null));
    }
}
