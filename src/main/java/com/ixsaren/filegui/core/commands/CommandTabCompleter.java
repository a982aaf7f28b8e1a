/*
 * Suggests subcommands for the first argument only. Players see a name if they hold any one of the
 * permissions mapped to it, and the console sees every name. Matching is by substring against the
 * lowercased input.
 */
package com.ixsaren.filegui.core.commands;

import com.ixsaren.filegui.system.Permissions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CommandTabCompleter implements TabCompleter {

    /**
     * Maps each suggested word to the permissions that can unlock it.
     */
    private static final HashMap<String, Permissions.PermissionType[]> commandPermissions = new HashMap<>(6);

    static {
        commandPermissions.put("rl", new Permissions.PermissionType[]{Permissions.PermissionType.reload});
        commandPermissions.put("reload", new Permissions.PermissionType[]{Permissions.PermissionType.reload});
        commandPermissions.put("customer-support", new Permissions.PermissionType[]{Permissions.PermissionType.admin});
        commandPermissions.put("menu", new Permissions.PermissionType[]{Permissions.PermissionType.modify});
        commandPermissions.put("modify", new Permissions.PermissionType[]{Permissions.PermissionType.modify});
        // Any one of these suffices: the inner loop stops at the first permission the player
        // holds.
        commandPermissions.put("search", new Permissions.PermissionType[]{Permissions.PermissionType.modify, Permissions.PermissionType.search});
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String arg, String[] args) {
        List<String> list = new LinkedList<>();

        // Later argument positions get an empty list, so no suggestions appear.
        if (args.length == 1) {
            String typed = args[0].toLowerCase();

            if (sender instanceof Player) {
                Player p = (Player) sender;

                for (Map.Entry<String, Permissions.PermissionType[]> entry : commandPermissions.entrySet()) {
                    for (Permissions.PermissionType permission : entry.getValue()) {
                        if (Permissions.hasPermission(p, permission)) {
                            String key = entry.getKey();

                            // Substring match, not prefix; for example, typing "od" suggests
                            // "modify".
                            if (key.contains(typed)) {
                                list.add(key);
                            }
                            // The loop stops after the first held permission, so each name is
                            // added at most once.
                            break;
                        }
                    }
                }
            } else {
                // HashMap iteration order decides the order of the suggestions, which is
                // unspecified.
                for (String key : commandPermissions.keySet()) {
                    if (key.contains(typed)) {
                        list.add(key);
                    }
                }
            }
        }
        return list;
    }

}
