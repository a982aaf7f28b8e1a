// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    void setNaggable(boolean canNag);
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
