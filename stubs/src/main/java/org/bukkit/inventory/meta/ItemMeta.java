// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta extends Cloneable {
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasDisplayName();
    List<String> getLore(); // a copy, or null when there is none
    void setLore(List<String> lore);
    boolean hasLore();
    ItemMeta clone();
}
