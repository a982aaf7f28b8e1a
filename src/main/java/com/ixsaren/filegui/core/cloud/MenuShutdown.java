package com.ixsaren.filegui.core.cloud;

import com.ixsaren.filegui.menu.FileChecker;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class MenuShutdown {

    /**
     * Closes the explorer menus still open, so no player keeps a menu the stopped plugin no longer
     * answers.
     */
    public static void run() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Explorer menus are recognised only by the title starting with
            // FileChecker.titlePrefix.
            if (player.getOpenInventory().getTitle().startsWith(FileChecker.titlePrefix)) {
                player.closeInventory();
            }
        }
    }

}
