package com.ixsaren.filegui.file.util;

public class StringUtils {

    /**
     * A leading sign is accepted. Values outside int range and null give false, for example
     * "2147483648".
     */
    public static boolean isInteger(String string) {
        try {
            Integer.parseInt(string);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Only numbers with a decimal point count, since callers test this before isInteger and plain
     * integers must reach that branch.
     */
    public static boolean isDouble(String string) {
        // "1." and ".5" count, while "1", "1e3" and null do not.
        return string != null && string.matches("[-+]?(\\d+\\.\\d*|\\.\\d+)");
    }

}
