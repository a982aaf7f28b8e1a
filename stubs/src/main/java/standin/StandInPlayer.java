// Stand-in server: a player joined through the console, with its permissions and open menu.
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

// An operator has every permission, anyone else the listed nodes. This object guards the open
// view; events fire outside that lock.
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private final Set<String> permissions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final InetSocketAddress address;
    final Inventory own = new StandInInventory(36, "Inventory");
    private final InventoryView crafting;
    private InventoryView view;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, boolean op, Collection<String> permissions, InetSocketAddress address) {
        this.server = server;
        this.name = name;
        // The offline-mode id, whatever --online-mode says.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.permissions.addAll(permissions);
        this.address = address;
        this.crafting = new View(this, new StandInInventory(5, "Crafting"), own);
    }

    // The component names double as InventoryView's getters.
    private record View(HumanEntity getPlayer, Inventory getTopInventory, Inventory getBottomInventory) implements InventoryView {
        public String getTitle() { return getTopInventory instanceof StandInInventory ? ((StandInInventory) getTopInventory).getTitle() : "Chest"; }
    }

    void goOffline() { online = false; }
    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public boolean isOnline() { return online; }
    public boolean isOp() { return op; }
    /**
     * Operators pass every check here; on Bukkit, nodes defaulting to false stay denied to them.
     */
    public boolean hasPermission(String node) { return op || permissions.contains(node); }
    public InetSocketAddress getAddress() { return online ? address : null; }
    public World getWorld() { return server.getWorld(); }
    /**
     * A fixed spot, not a tracked position.
     */
    public Location getLocation() { return new Location(server.getWorld(), 0.5, 64, 0.5); }
    public synchronized InventoryView getMenu() { return view; } // null when no menu is open
    public synchronized InventoryView getOpenInventory() { return view != null ? view : crafting; }

    public void sendMessage(String message) {
        if (online) {
            server.print("[to " + name + "] ", message);
        }
    }

    public InventoryView openInventory(Inventory inventory) {
        InventoryView old = getMenu(), opened = new View(this, inventory, own);

        if (!online) {
            return null;
        } else if (old != null) {
            server.callEvent(new InventoryCloseEvent(old));
        }
        synchronized (this) {
            view = opened;
        }
        return opened;
    }

    public void closeInventory() {
        InventoryView old = getMenu();

        if (old != null) {
            server.callEvent(new InventoryCloseEvent(old));

            synchronized (this) {
                // A menu that a close handler opened stays open.
                view = view == old ? null : view;
            }
        }
    }
}
