// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit;

public enum Material {
    GRAY_DYE, RED_DYE, LIME_DYE, WRITABLE_BOOK, BOOK, PAPER, ARROW, COMPASS, LEVER, CLOCK, COMPARATOR,
    OAK_SIGN, ENCHANTING_TABLE, IRON_BARS, EMERALD;

    // Null for a name that is not a material here, such as the legacy ones.
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
