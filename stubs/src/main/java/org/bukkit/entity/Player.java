// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.InventoryHolder;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender, InventoryHolder {
    boolean hasPermission(String node);
    boolean isOp();
    InetSocketAddress getAddress();
    Location getLocation();
    World getWorld();
}
