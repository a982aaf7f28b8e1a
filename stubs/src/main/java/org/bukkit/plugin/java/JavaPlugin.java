// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

// Base of a plugin's main class; the server calls init once after constructing it.
public abstract class JavaPlugin implements Plugin {
    private final List<PluginCommand> commands = new ArrayList<>();
    private PluginDescriptionFile description;
    private File dataFolder;
    private volatile boolean enabled;

    public final void init(PluginDescriptionFile description, File dataFolder) {
        if (this.description != null) {
            throw new IllegalStateException("Plugin already initialised");
        }
        this.description = description;
        this.dataFolder = dataFolder;
        description.getCommands().forEach((name, aliases) -> commands.add(new PluginCommand(name, aliases)));
    }

    // The plugin.yml command with that name or alias (ignoring case), or null.
    public PluginCommand getCommand(String name) {
        return commands.stream().filter(command -> command.matches(name)).findFirst().orElse(null);
    }

    // Sets the flag, then calls onEnable or onDisable, when the state changes.
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;

            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public String getName() { return description.getName(); }
    public File getDataFolder() { return dataFolder; }
    public PluginDescriptionFile getDescription() { return description; }
    /**
     * The flag is dropped; Bukkit keeps it for isNaggable.
     */
    public void setNaggable(boolean canNag) { }
    public boolean isEnabled() { return enabled; }
    public void onEnable() { }
    public void onDisable() { }
}
