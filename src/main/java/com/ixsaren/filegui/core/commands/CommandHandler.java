/*
 * Handles the plugin's main command by dispatching on the number of arguments and on the first
 * word. The actions are reload, opening the file browser, search, or sending a customer-support
 * request; anything else shows the help. sendHelp shows only the lines that the sender can use:
 * the console sees the support and reload lines, and players see lines for the permissions they
 * hold. The support request runs on an async thread, and any reply is sent back through Messenger.
 */
package com.ixsaren.filegui.core.commands;

import com.ixsaren.filegui.Register;
import com.ixsaren.filegui.configuration.ConfigLoader;
import com.ixsaren.filegui.configuration.MessageCache;
import com.ixsaren.filegui.cloud.CloudRequests;
import com.ixsaren.filegui.core.Messenger;
import com.ixsaren.filegui.system.AsyncRunner;
import com.ixsaren.filegui.system.LicenseVerifier;
import com.ixsaren.filegui.system.Permissions;
import com.ixsaren.filegui.system.Platform;
import com.ixsaren.filegui.menu.FileChecker;

import java.io.File;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class CommandHandler implements CommandExecutor {

    public static void sendHelp(CommandSender sender, boolean player) {
        String version = Register.plugin.getDescription().getVersion();
        String name = Register.plugin.getName();
        String command = name.toLowerCase();

        sender.sendMessage("");

        // The header shows both IDs when LicenseVerifier.enabled is set, only the primary ID in
        // online mode, and otherwise just the version.
        if (LicenseVerifier.enabled) {
            sender.sendMessage("§4" + name + " §8[§7(§fVersion: " + version + "§7)§8, §7(§fID: " + Platform.formatId(Platform.getPrimaryId()) + "/" + Platform.formatId(Platform.getSecondaryId()) + "§7)§8]");
        } else if (Platform.isOnlineMode()) {
            sender.sendMessage("§4" + name + " §8[§7(§fVersion: " + version + "§7)§8, §7(§fID: " + Platform.formatId(Platform.getPrimaryId()) + "§7)§8]");
        } else {
            sender.sendMessage("§4" + name + " §7" + version);
        }

        // p stays null for the console; every permission check below is short-circuited by the
        // player flag, so it is only reached for players.
        Player p = player ? (Player) sender : null;

        if (!player || Permissions.hasPermission(p, Permissions.PermissionType.admin)) {
            sender.sendMessage(ChatColor.GREEN + "/" + command + " customer-support <discord-tag/username> <explanation>");
        }
        if (!player || Permissions.hasPermission(p, Permissions.PermissionType.reload)) {
            sender.sendMessage(ChatColor.RED + "/" + command + " reload/rl");
        }
        // Modify and search are listed only for players, and search also needs its own permission
        // besides modify.
        if (player && Permissions.hasPermission(p, Permissions.PermissionType.modify)) {
            sender.sendMessage(ChatColor.RED + "/" + command + " modify [file/folder]");

            if (Permissions.hasPermission(p, Permissions.PermissionType.search)) {
                sender.sendMessage(ChatColor.RED + "/" + command + " search <name>");
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        boolean isPlayer = sender instanceof Player;

        // Only a label equal to the plugin name, ignoring case, is handled; any other label
        // returns false.
        if (label.equalsIgnoreCase(Register.plugin.getName())) {
            // Senders that are neither the console nor a player get false.
            if (!(sender instanceof ConsoleCommandSender) && !isPlayer) {
                return false;
            }
            int length = args.length;

            if (length == 1) {
                switch (args[0]) {
                    case "reload":
                    case "rl": {
                        if (isPlayer && !Permissions.hasPermission((Player) sender, Permissions.PermissionType.reload)) {
                            sender.sendMessage(MessageCache.getMessage("no_permission"));
                            break;
                        }
                        ConfigLoader.loadAll();
                        sender.sendMessage(MessageCache.getMessage("config_reload"));
                        break;
                    }
                    // With no path, a player reopens the last path; the console gets no reply.
                    case "modify": {
                        if (isPlayer) {
                            FileChecker.openLastPath((Player) sender);
                        }
                        break;
                    }
                    default:
                        sendHelp(sender, isPlayer);
                        break;
                }
            } else if (isPlayer && length == 2) {
                switch (args[0]) {
                    case "modify": {
                        // The path is used as typed, so a relative path resolves against the
                        // process working directory, as java.io.File does.
                        FileChecker.openPath((Player) sender, new File(args[1]), 1, true);
                        break;
                    }
                    case "search": {
                        // The search starts from FileChecker.currentPath, not from a path the
                        // player gives.
                        FileChecker.openSearch((Player) sender, new File(FileChecker.currentPath), args[1], true);
                        break;
                    }
                    default:
                        sendHelp(sender, isPlayer);
                        break;
                }
            } else if (length >= 3) {
                switch (args[0]) {
                    case "customer-support": {
                        if (isPlayer && !Permissions.hasPermission((Player) sender, Permissions.PermissionType.admin)) {
                            sender.sendMessage(MessageCache.getMessage("no_permission"));
                            break;
                        }
                        StringBuilder argumentsToStringBuilder = new StringBuilder();

                        // Joins args[2] onward with single spaces and then cuts the trailing
                        // space; for example, "a", "b" gives "a b". At least one word is always
                        // present here because length is 3 or more.
                        for (int i = 2; i < args.length; i++) {
                            argumentsToStringBuilder.append(args[i]).append(" ");
                        }
                        String argumentsToString = argumentsToStringBuilder.substring(0, argumentsToStringBuilder.length() - 1);
                        Player p = isPlayer ? (Player) sender : null;
                        Messenger.send(p, "Please wait...");
                        // The cloud request runs off the calling thread, and sender and args are
                        // captured for the reply.
                        AsyncRunner.execute(() -> {
                            String message = CloudRequests.submitCustomerSupport(args[1], sender.getName(), argumentsToString);

                            // A null reply sends nothing after the wait notice.
                            if (message != null) {
                                Messenger.send(p, message);
                            }
                        });
                        break;
                    }
                    default:
                        sendHelp(sender, isPlayer);
                        break;
                }
            } else {
                sendHelp(sender, isPlayer);
            }
            // Handled: the server shows no usage text after it.
            return true;
        }
        return false;
    }

}
