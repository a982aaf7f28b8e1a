package com.ixsaren.filegui.utils.server;

import org.bukkit.Bukkit;

public class PluginUtils {

    public static boolean isPluginInstalled(String name) {
        // Matches by plugin name and counts a loaded plugin whether it is enabled or not.
        return Bukkit.getPluginManager().getPlugin(name) != null;
    }

}
