// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.*;

// A click on a slot of the view's top inventory.
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int slot;
    private final ClickType click;
    private final ItemStack current;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int slot, ClickType click) {
        super(false);
        Inventory top = view.getTopInventory();
        this.view = view;
        this.slot = slot;
        this.click = click;
        this.current = slot >= 0 && slot < top.getSize() ? top.getItem(slot) : null;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public ItemStack getCurrentItem() { return current; } // null for an empty slot
    public int getSlot() { return slot; }
    public ClickType getClick() { return click; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
