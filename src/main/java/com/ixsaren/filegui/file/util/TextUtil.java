package com.ixsaren.filegui.file.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class TextUtil {

    // Cross-server values travel as Base64, so separators inside a value cannot split it.
    public static String encode(String string) {
        return Base64.getEncoder().encodeToString(string.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String string) {
        // Input that is not Base64 throws IllegalArgumentException.
        return new String(Base64.getDecoder().decode(string), StandardCharsets.UTF_8);
    }

    public static String join(String[] array, String separator) {
        return String.join(separator, array);
    }

    /**
     * Strips the colour codes, each a section sign and the character after it.
     */
    public static String unescape(String string) {
        return string.replaceAll("\u00a7.", "");
    }

    /**
     * "name#1234" gives {"name", "1234"}; anything else with a "#" gives null.
     */
    public static String[] parseDiscordTag(String string) {
        // Without a "#" the index is -1, so the name is empty and the result is null too.
        int index = string.lastIndexOf('#');
        String name = string.substring(0, Math.max(index, 0));
        String discriminator = string.substring(index + 1);

        // The name must be 2 to 32 characters and the discriminator exactly four digits, so
        // "Steve#12" gives null.
        if (name.length() < 2 || name.length() > 32 || name.contains("#") || !discriminator.matches("\\d{4}")) {
            return null;
        }
        return new String[]{name, discriminator};
    }

}
