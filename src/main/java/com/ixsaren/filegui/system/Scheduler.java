/*
 * Lets the same scheduling calls run either on the global region scheduler or on the classic
 * Bukkit scheduler, chosen once by reflection. The handles come back as Object: a ScheduledTask on
 * region servers, an Integer task id otherwise. cancelTask expects the same kind as the branch in
 * use. A repetition of -1 marks a one-shot task, and all times are in ticks.
 */
package com.ixsaren.filegui.system;

import com.ixsaren.filegui.Register;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.lang.reflect.Method;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class Scheduler {
    /**
     * Read elsewhere, for example to decide whether verify prints exception traces.
     */
    public static final boolean disabled = !LicenseVerifier.enabled || Platform.isUnsupportedServer() || Platform.isRestrictedServer() || Platform.isIncompatiblePlatform();
    /**
     * Checked once by reflection; true on servers whose Bukkit class declares
     * getGlobalRegionScheduler.
     */
    public static final boolean regionSchedulerAvailable = Stream.of(Bukkit.class.getDeclaredMethods()).map(Method::getName).anyMatch(x -> x.equals("getGlobalRegionScheduler"));

    /**
     * -1 is the one-shot sentinel; any other value is the repeat period in ticks.
     */
    private static Object scheduleInternal(Runnable runnable, long start, long repetition) {
        if (regionSchedulerAvailable) {
            if (repetition == -1L) {
                return Bukkit.getGlobalRegionScheduler().runDelayed(Register.plugin, c -> runnable.run(), start);
            } else {
                return Bukkit.getGlobalRegionScheduler().runAtFixedRate(Register.plugin, c -> runnable.run(), start, repetition);
            }
        } else if (repetition == -1L) {
            return Bukkit.getScheduler().scheduleSyncDelayedTask(Register.plugin, runnable, start);
        } else {
            return Bukkit.getScheduler().scheduleSyncRepeatingTask(Register.plugin, runnable, start, repetition);
        }
    }

    public static Object scheduleTask(Runnable runnable, long start, long repetition) {
        return scheduleInternal(runnable, start, repetition);
    }

    public static Object scheduleDelayed(Runnable runnable, long start) {
        return scheduleInternal(runnable, start, -1L);
    }

    /**
     * Runs on the region owning the player's chunk, where >> 4 turns block coordinates into chunk
     * coordinates, for example x 37 into chunk 2. Without region schedulers it runs at once on the
     * calling thread.
     */
    public static void runForPlayer(Player p, Runnable runnable) {
        if (regionSchedulerAvailable) {
            Location location = p.getLocation();
            Bukkit.getRegionScheduler().run(Register.plugin, p.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, c -> runnable.run());
        } else {
            runnable.run();
        }
    }

    /**
     * A handle of the wrong type for the active branch, or null, is ignored without effect.
     */
    public static void cancelTask(Object task) {
        if (!regionSchedulerAvailable) {
            if (task instanceof Integer) {
                Bukkit.getScheduler().cancelTask((Integer) task);
            }
        } else {
            if (task instanceof ScheduledTask) {
                ((ScheduledTask) task).cancel();
            }
        }
    }
}
