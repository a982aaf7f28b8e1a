// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends Event {
    private final InventoryView view;

    public InventoryCloseEvent(InventoryView view) {
        super(false);
        this.view = view;
    }

    public HumanEntity getPlayer() { return view.getPlayer(); }
}
