// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit;

public interface World {
    String getName();
}
