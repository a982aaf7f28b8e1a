// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

// Fired off the main thread; a cancelled message reaches nobody.
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private final String message;
    private volatile boolean cancelled;

    public AsyncPlayerChatEvent(boolean async, Player player, String message) {
        super(player, async);
        this.message = message;
    }

    public String getMessage() { return message; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
