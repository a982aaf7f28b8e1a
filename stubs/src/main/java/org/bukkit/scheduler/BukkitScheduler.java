// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

// Declares no getGlobalRegionScheduler: the plugin looks for one by reflection to spot region-threaded servers.
public interface BukkitScheduler {
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);
    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);
    void cancelTask(int taskId);
}
