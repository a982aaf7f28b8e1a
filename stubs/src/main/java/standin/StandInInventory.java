// Stand-in server: a chest menu made by Bukkit.createInventory.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

// Holds copies of its items; worker threads may fill it, hence synchronized.
public class StandInInventory implements Inventory {
    private final String title;
    private final ItemStack[] slots;

    public StandInInventory(int size, String title) {
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public String getTitle() { return title; }
    public int getSize() { return slots.length; }
    public synchronized ItemStack getItem(int slot) { return copy(slots[slot]); }
    public synchronized void setItem(int slot, ItemStack item) { slots[slot] = copy(item); }

    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();

        for (int i = 0; i < items.length; i++) {
            // Each item takes a whole empty slot; Bukkit first tops up similar stacks.
            int free = Arrays.asList(slots).indexOf(null);

            if (free < 0) {
                left.put(i, items[i]);
            } else {
                slots[free] = copy(items[i]);
            }
        }
        return left;
    }

    private static ItemStack copy(ItemStack item) {
        return item == null ? null : item.clone();
    }
}
