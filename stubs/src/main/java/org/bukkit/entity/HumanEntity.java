// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity {
    String getName();
    void closeInventory(); // fires the open menu's close event
    InventoryView openInventory(Inventory inventory); // closes the open menu first
    InventoryView getOpenInventory(); // a plain "Crafting" view when no menu is open
}
