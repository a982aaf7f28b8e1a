package com.ixsaren.filegui;

import com.ixsaren.filegui.configuration.ConfigLoader;
import com.ixsaren.filegui.core.PlayerTracker;
import com.ixsaren.filegui.core.commands.CommandHandler;
import com.ixsaren.filegui.core.commands.CommandTabCompleter;
import com.ixsaren.filegui.core.cloud.MenuShutdown;
import com.ixsaren.filegui.core.cloud.ModificationNotifier;
import com.ixsaren.filegui.cloud.CloudState;
import com.ixsaren.filegui.listeners.ConnectionListener;
import com.ixsaren.filegui.listeners.ExplorerListener;
import com.ixsaren.filegui.system.AsyncRunner;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class Register extends JavaPlugin {

    public static Plugin plugin;
    public static boolean enabled;

    public void onEnable() {
        // Set before ConfigLoader.loadAll, because the configuration classes read Register.plugin
        // as soon as they are first loaded.
        plugin = this;
        enabled = true;
        PlayerTracker.trackOnlinePlayers();
        ConfigLoader.loadAll();
        Bukkit.getPluginManager().registerEvents(new ConnectionListener(), this);
        Bukkit.getPluginManager().registerEvents(new ExplorerListener(), this);
        String command = plugin.getName().toLowerCase();
        // The command must be declared under the lowercased plugin name, or getCommand returns
        // null here.
        this.getCommand(command).setExecutor(new CommandHandler());
        this.getCommand(command).setTabCompleter(new CommandTabCompleter());
    }

    public void onDisable() {
        enabled = false;
        plugin.setNaggable(false);
        ConfigLoader.unloadAll();
        ModificationNotifier.reset();
        AsyncRunner.shutdown();

        if (CloudState.isVerified()) {
            MenuShutdown.run();
        }

        // Cleared last, since the shutdown steps above may still use plugin.
        plugin = null;
    }

    public static void disablePlugin() {
        if (plugin != null) {
            // Cleared before Bukkit disables the plugin, so isPluginEnabled already reports false
            // during shutdown.
            enabled = false;
            Bukkit.getPluginManager().disablePlugin(plugin);
        }
    }

    public static boolean isPluginEnabled() {
        return enabled && plugin != null;
    }

}
