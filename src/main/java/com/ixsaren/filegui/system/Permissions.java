/*
 * Permission checks that pass for everyone when the enable_permissions option is false; otherwise
 * the admin node grants every type, and each type has its own node.
 */
package com.ixsaren.filegui.system;

import com.ixsaren.filegui.Register;
import com.ixsaren.filegui.configuration.ConfigOptions;
import com.ixsaren.filegui.core.PlayerTracker;

import java.util.ArrayList;

import org.bukkit.entity.Player;

public class Permissions {

    public enum PermissionType {
        admin, reload, modify, search;

        final String node;

        /**
         * The node is the lower-cased plugin name, a dot and the lower-cased constant name, built
         * once per constant, so Register.plugin must be set before first use.
         */
        PermissionType() {
            this.node = Register.plugin.getName().toLowerCase() + "." + this.name().toLowerCase();
        }
    }

    private static final PermissionType[] adminPermissions = new PermissionType[]{PermissionType.admin, PermissionType.reload, PermissionType.modify, PermissionType.search};

    public static boolean hasPermission(Player p, PermissionType permission) {
        // && binds tighter than ||, so a disabled option returns true even for a null player or
        // type.
        return !ConfigOptions.getBoolean("enable_permissions")
                || p != null && permission != null && (p.hasPermission(PermissionType.admin.node) || p.hasPermission(permission.node));
    }

    /**
     * Ops pass before any node is checked; with permissions disabled, every player passes on the
     * first type.
     */
    public static boolean hasAnyPermission(Player player) {
        if (player.isOp()) {
            return true;
        }
        for (PermissionType permission : adminPermissions) {
            if (hasPermission(player, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Online players with at least one type or op status, in tracker order.
     */
    public static ArrayList<Player> getAdminPlayers() {
        Player[] players = PlayerTracker.getPlayers();
        int size = players.length;

        if (size > 0) {
            ArrayList<Player> array = new ArrayList<>(size);

            for (Player player : players) {
                if (hasAnyPermission(player)) {
                    array.add(player);
                }
            }
            return array;
        } else {
            return new ArrayList<>(0);
        }
    }
}
