/*
 * Holds one static list of players shared across the plugin and compares its size against a fixed
 * limit of five.
 */
package com.ixsaren.filegui.core;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayerTracker {

    public static final int MAX_PLAYERS = 5;
    private static final ArrayList<Player> players = new ArrayList<>();

    public static boolean isNotTracked(Player player) {
        return !players.contains(player);
    }

    public static void trackOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players whose address is null are left out of the list.
            if (player.getAddress() != null) {
                players.add(player);
            }
        }
    }

    public static Player[] getPlayers() {
        return players.toArray(new Player[0]);
    }

    public static boolean isOverLimit() {
        // True only from six entries upward; exactly five still counts as within the limit.
        return players.size() > MAX_PLAYERS;
    }

    public static void addPlayer(Player player) {
        players.add(player);
    }

    public static void removePlayer(Player player) {
        // Removes only the first matching entry from the list.
        players.remove(player);
    }

}
