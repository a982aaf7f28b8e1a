// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
