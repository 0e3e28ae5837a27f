package org.scilab.modules.scinotes.assistant;

/**
 * The small JSON helpers that the assistant's hand-written messages use.
 */
final class JsonUtil {

    private JsonUtil() { }

    /** Escapes a string for use between JSON quotes (the quotes are not added); null gives "". */
    static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 32) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /** The inverse of {@link #escape}: decodes the escapes of a JSON string's content. */
    static String unescape(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (i + 4 < s.length()) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        sb.append("\\u");
                    }
                    break;
                default: sb.append(n); break;
            }
        }
        return sb.toString();
    }

    /**
     * The value of {@code key} among the members of the outermost JSON object: a string's
     * unescaped content, the raw token of a number, boolean or nested value, or null when the key
     * is missing or its value is null.
     */
    static String extractString(String json, String key) {
        if (json == null) {
            return null;
        }
        int i = skipSpace(json, 0);
        if (i >= json.length() || json.charAt(i) != '{') {
            return null;
        }
        i++;
        while (true) {
            i = skipSpace(json, i);
            if (i >= json.length() || json.charAt(i) != '"') {
                return null;
            }
            int keyEnd = endOfString(json, i);
            String name = unescape(json.substring(i + 1, keyEnd - 1));
            i = skipSpace(json, keyEnd);
            if (i >= json.length() || json.charAt(i) != ':') {
                return null;
            }
            int start = skipSpace(json, i + 1);
            int end = endOfValue(json, start);
            if (name.equals(key)) {
                String value = json.substring(start, end).trim();
                if (value.startsWith("\"")) {
                    return unescape(value.substring(1, value.length() - 1));
                }
                return value.isEmpty() || value.equals("null") ? null : value;
            }
            i = skipSpace(json, end);
            if (i >= json.length() || json.charAt(i) != ',') {
                return null;
            }
            i++;
        }
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /** Index just past the closing quote of the string that starts at {@code start}. */
    private static int endOfString(String s, int start) {
        for (int i = start + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '"') {
                return i + 1;
            }
        }
        return s.length();
    }

    /** Index just past the value that starts at {@code start}. */
    static int endOfValue(String s, int start) {
        if (start >= s.length()) {
            return start;
        }
        if (s.charAt(start) == '"') {
            return endOfString(s, start);
        }
        int depth = 0;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                i = endOfString(s, i) - 1;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) {
                    return i;
                }
                depth--;
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
        return s.length();
    }
}
