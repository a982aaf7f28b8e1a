// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

// Static facade over the running stand-in server, which sets itself here when it starts.
public final class Bukkit {
    private static volatile StandInServer server;

    private Bukkit() {
    }

    /**
     * Replaces any earlier server, unlike Bukkit, which throws when one is already set.
     */
    public static void setServer(StandInServer running) { server = running; }
    public static StandInServer getServer() { return server; }
    public static PluginManager getPluginManager() { return server; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getScheduler(); }
    public static RegionScheduler getRegionScheduler() { return server.getScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static String getIp() { return server.getIp(); }
    public static int getPort() { return server.getPort(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
}
