package org.scilab.modules.scinotes.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class JsonUtilTest {

    @Test
    void escapeAndUnescapeAreInverse() {
        String text = "a \"quoted\" \\ path\nline\ttab\r\u0001 é";
        String escaped = JsonUtil.escape(text);
        assertEquals("a \\\"quoted\\\" \\\\ path\\nline\\ttab\\r\\u0001 é", escaped);
        assertEquals(text, JsonUtil.unescape(escaped));
        assertEquals("", JsonUtil.escape(null));
    }

    @Test
    void extractStringReadsTopLevelValuesAsCallersNeedThem() {
        String request = "{\"jsonrpc\":\"2.0\",\"id\":42,\"method\":\"tools/call\","
                + "\"params\":{\"arguments\":{\"name\":\"x\",\"id\":7},\"name\":\"get_variable\"}}";
        assertEquals("42", JsonUtil.extractString(request, "id"));
        assertEquals("tools/call", JsonUtil.extractString(request, "method"));
        String params = "{\"arguments\":{\"name\":\"x\"},\"name\":\"get_variable\"}";
        assertEquals("get_variable", JsonUtil.extractString(params, "name"));
        String args = "{\"content\":\"a\\n\\\"b\\\"\\u0041\", \"replace_all\": true, \"limit\": 5, \"old_string\": null}";
        assertEquals("a\n\"b\"A", JsonUtil.extractString(args, "content"));
        assertEquals("true", JsonUtil.extractString(args, "replace_all"));
        assertEquals("5", JsonUtil.extractString(args, "limit"));
        assertNull(JsonUtil.extractString(args, "old_string"));
        assertNull(JsonUtil.extractString(args, "missing"));
    }
}
