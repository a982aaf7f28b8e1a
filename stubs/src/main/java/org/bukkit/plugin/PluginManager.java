// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void disablePlugin(Plugin plugin); // onDisable once, then drops the plugin's tasks and listeners
    Plugin getPlugin(String name);
    void callEvent(Event event);
}
