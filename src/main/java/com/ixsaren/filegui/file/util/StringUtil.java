package com.ixsaren.filegui.file.util;

import java.util.concurrent.ThreadLocalRandom;

public class StringUtil {

    private static final String scrambleCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Trims the name and folds runs of white space, so the same name typed twice matches.
     */
    public static String normalize(String string) {
        // "  my   file " gives "my file". Tabs and newlines fold to one space too.
        return string.trim().replaceAll("\\s+", " ");
    }

    /**
     * Labels come back without colour codes, since clicked item names are compared with them.
     */
    public static String formatMessage(String string) {
        return TextUtil.unescape(string);
    }

    /**
     * Random characters of the same length, so a masked value never reaches the menu.
     */
    public static String scramble(String string) {
        StringBuilder builder = new StringBuilder(string.length());

        for (int i = 0; i < string.length(); i++) {
            // Drawn from the 62 letters and digits. The result has the input's length, so "" gives
            // "".
            builder.append(scrambleCharacters.charAt(ThreadLocalRandom.current().nextInt(scrambleCharacters.length())));
        }
        return builder.toString();
    }

}
