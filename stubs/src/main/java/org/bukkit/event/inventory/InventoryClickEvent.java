// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.*;

// A click on a slot of the view: raw slots past the top inventory's are the bottom inventory's.
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot, slot;
    private final ClickType click;
    private final ItemStack current;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(false);
        Inventory top = view.getTopInventory(), clicked = rawSlot < top.getSize() ? top : view.getBottomInventory();
        this.view = view;
        this.rawSlot = rawSlot;
        // The bottom slot is rawSlot minus the top size; Bukkit's convertSlot reorders player
        // inventory rows.
        this.slot = clicked == top ? rawSlot : rawSlot - top.getSize();
        this.click = click;
        this.current = slot >= 0 && slot < clicked.getSize() ? clicked.getItem(slot) : null;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public ItemStack getCurrentItem() { return current; } // null for an empty slot
    public int getSlot() { return slot; }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
