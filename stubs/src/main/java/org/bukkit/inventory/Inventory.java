// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int slot); // a copy, or null for an empty slot
    void setItem(int slot, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items); // into the first empty slots; returns what did not fit
}
