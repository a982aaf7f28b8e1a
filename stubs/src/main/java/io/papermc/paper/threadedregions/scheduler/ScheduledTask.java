// Stand-in of the game server's plugin API: only what the plugin calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
