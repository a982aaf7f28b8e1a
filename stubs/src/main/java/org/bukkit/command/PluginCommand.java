// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    private volatile CommandExecutor executor;
    private volatile TabCompleter completer;

    public PluginCommand(String name, List<String> aliases) {
        super(name, aliases);
    }

    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
