package de.garberel.viewdistancetweaks.libs.worldmspttracker;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Drives a periodic callback from the server tick loop.
 *
 * <p>On Paper it schedules onto the Bukkit scheduler (every 1 tick). On Folia it uses the global region
 * scheduler's fixed-rate task with the same period.</p>
 */
public final class TickScheduler {

    private final Plugin plugin;
    private BukkitTask bukkitTask;
    private ScheduledTask foliaTask;

    /**
     * Prepares a scheduler for the given plugin.
     *
     * @param plugin the owning plugin
     */
    public TickScheduler(final Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts invoking the task once per server tick. Stops any previous task started by this instance first.
     *
     * @param task work to run each tick, on the global thread
     */
    public void start(final Runnable task) {
        // Calling stop() first means restarting never leaves two timers firing the same task.
        stop();

        // This branch references Folia types directly, so it must only run when Platform reports
        // Folia.
        if (Platform.isFolia()) {
            this.foliaTask = Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                this.plugin,
                scheduledTask -> task.run(),
                1L,
                1L
            );
        } else {
            this.bukkitTask = Bukkit.getScheduler().runTaskTimer(this.plugin, task, 1L, 1L);
        }
    }

    /**
     * Stops the running task, if any. Safe to call when nothing is running.
     */
    public void stop() {
        if (this.bukkitTask != null) {
            this.bukkitTask.cancel();
            this.bukkitTask = null;
        }
        if (this.foliaTask != null) {
            // Both handles are checked so stop() works whichever platform started the task, and it
            // can be called again safely.
            this.foliaTask.cancel();
            this.foliaTask = null;
        }
    }

    /**
     * @return true if a task is currently scheduled
     */
    public boolean isRunning() {
        return this.bukkitTask != null || this.foliaTask != null;
    }
}
