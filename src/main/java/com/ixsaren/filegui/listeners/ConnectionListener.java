/*
 * Keeps per-player state in step with joins and quits. A joining player is tracked and may be
 * shown the cloud limit notice. A quitting player's explorer session, pending menu and tracking
 * entry are cleared.
 */
package com.ixsaren.filegui.listeners;

import com.ixsaren.filegui.core.PlayerTracker;
import com.ixsaren.filegui.cloud.CloudState;
import com.ixsaren.filegui.explorer.FileExplorer;
import com.ixsaren.filegui.menu.FileChecker;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ConnectionListener implements Listener {

    @EventHandler
    private void onPlayerJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        PlayerTracker.addPlayer(player);
        CloudState.sendLimitMessages(player);
    }

    @EventHandler
    private void onPlayerQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        // Resetting on quit drops any edit or search the player left waiting for chat input.
        FileExplorer.forPlayer(player.getUniqueId()).reset();
        FileChecker.removeMenu(player);
        PlayerTracker.removePlayer(player);
    }

}
