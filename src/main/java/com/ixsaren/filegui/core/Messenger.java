/*
 * Formats messages with a colored plugin-name prefix and sends them to the server console, also
 * delivering them to the player when an online one is given.
 */
package com.ixsaren.filegui.core;

import com.ixsaren.filegui.Register;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class Messenger {

    public static String withPrefix(String message) {
        return "§8[§2" + Register.plugin.getName() + "§8]§a " + message;
    }

    public static void log(String message) {
        send(null, message);
    }

    public static void send(Player player, String message) {
        message = withPrefix(message);

        if (player == null || !player.isOnline()) {
            Bukkit.getConsoleSender().sendMessage(message);
        } else {
            player.sendMessage(message);
            // The console receives a copy tagged with the player's name, so messages sent to
            // players are also logged.
            Bukkit.getConsoleSender().sendMessage("(" + player.getName() + ") " + message);
        }
    }

}
