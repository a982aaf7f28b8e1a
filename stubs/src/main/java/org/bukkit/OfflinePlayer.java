// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName(); // null for a player never seen
    UUID getUniqueId();
    boolean isOnline();
}
