package com.ixsaren.filegui.utils.server;

import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class InventoryItems {

    /**
     * A slot of -1 puts the item in the first free slot.
     */
    public static void addItem(Inventory inventory, String name, List<String> lore, ItemStack item, int slot) {
        // The meta is set back on the given stack, so the caller's item is changed as well.
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);

        if (slot == -1) {
            // With -1 and a full inventory, the item is not placed.
            inventory.addItem(item);
        } else {
            inventory.setItem(slot, item);
        }
    }

}
