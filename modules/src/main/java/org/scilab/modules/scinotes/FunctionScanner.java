package org.scilab.modules.scinotes;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the head of a function definition: function [a, b] = name(x, y).
 */
public final class FunctionScanner {

    private static final String NAME = "[A-Za-z_%#!$?][\\w%#!$?]*";
    private static final Pattern HEAD = Pattern.compile("^\\s*function\\s+(?:(\\[[^\\]]*\\]|" + NAME + ")\\s*=\\s*)?(" + NAME + ")\\s*(?:\\(([^)]*)\\))?");

    private FunctionScanner() { }

    /** The function defined on line, or null when the line defines none. */
    public static FunctionInfo getFunctionInfo(String line) {
        Matcher m = HEAD.matcher(line);
        return m.find() ? new FunctionInfo(m.group(2), names(m.group(1)), names(m.group(3))) : null;
    }

    private static List<String> names(String list) {
        List<String> names = new ArrayList<>();
        for (String name : (list == null ? "" : list).replaceAll("[\\[\\]]", "").split("[,\\s]+")) {
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    /** A function's name, output and input arguments. */
    public static class FunctionInfo {

        public final String functionName;
        public final List<String> returnValues;
        public final List<String> argsValues;

        public FunctionInfo(String functionName, List<String> returnValues, List<String> argsValues) {
            this.functionName = functionName;
            this.returnValues = returnValues;
            this.argsValues = argsValues;
        }
    }
}
