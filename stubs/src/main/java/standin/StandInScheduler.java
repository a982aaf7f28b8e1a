// Stand-in server: one tick scheduler behind BukkitScheduler and the region schedulers.
package standin;

import io.papermc.paper.threadedregions.scheduler.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

// Tasks may come from any thread and run on the main thread, on the tick they are due: a delay
// (at least 1) counts from the last tick that started.
public class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private int nextId = 1;

    private final class Task implements ScheduledTask {
        final int id = nextId++;
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = tick + Math.max(1L, delay);
            this.period = period;
        }

        public void cancel() {
            cancelled = true;

            synchronized (StandInScheduler.this) {
                tasks.remove(this);
            }
        }
    }

    private synchronized Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, t -> task.run(), delay, 0L).id;
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, t -> task.run(), delay, Math.max(1L, period)).id;
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, delayTicks, 0L);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, initialDelayTicks, Math.max(1L, periodTicks));
    }

    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        // World and chunk are ignored: every region's task runs on this one main thread.
        return schedule(plugin, task, 1L, 0L);
    }

    public synchronized void cancelTask(int taskId) {
        new ArrayList<>(tasks).stream().filter(task -> task.id == taskId).forEach(Task::cancel);
    }

    synchronized void cancelTasks(Plugin plugin) {
        new ArrayList<>(tasks).stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    // Runs the due tasks in the order they were scheduled; an exception is printed and the rest run.
    void tick() {
        List<Task> due = new ArrayList<>();

        synchronized (this) {
            tick++;
            tasks.stream().filter(task -> task.due <= tick).forEach(due::add);
            due.forEach(task -> task.due = tick + task.period);
            tasks.removeIf(task -> task.period == 0 && task.due <= tick);
        }
        for (Task task : due) {
            try {
                if (!task.cancelled) {
                    task.body.accept(task);
                }
            } catch (Throwable e) {
                System.err.println("Task #" + task.id + " for " + task.plugin.getName() + " generated an exception");
                e.printStackTrace();
            }
        }
    }
}
