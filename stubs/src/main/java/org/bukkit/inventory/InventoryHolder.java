// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.inventory;

public interface InventoryHolder {
}
