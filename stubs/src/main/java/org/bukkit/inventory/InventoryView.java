// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    String getTitle();
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
}
