package org.scilab.modules.scinotes.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class OpenURLActionTest {

    @Test
    void findsTheUrlAroundTheCaretWithoutTrailingPunctuation() {
        String text = "see (https://example.org/a?b=1). or www.example.org, mail me@example.org; x = 1";
        assertEquals("https://example.org/a?b=1", OpenURLAction.toUrl(text, 12));
        assertEquals("http://www.example.org", OpenURLAction.toUrl(text, 40));
        assertEquals("mailto:me@example.org", OpenURLAction.toUrl(text, 60));
        assertNull(OpenURLAction.toUrl(text, text.length() - 1));
    }
}
