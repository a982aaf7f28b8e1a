// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event(boolean async) {
        this.async = async;
    }

    public boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }
}
