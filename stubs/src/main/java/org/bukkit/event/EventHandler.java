// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.event;

import java.lang.annotation.*;

/**
 * Declares no priority or ignoreCancelled, unlike Bukkit's annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
}
