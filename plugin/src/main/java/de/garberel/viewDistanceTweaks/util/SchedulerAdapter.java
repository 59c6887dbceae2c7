package de.garberel.viewDistanceTweaks.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs work on whatever scheduler the host server supports.
 *
 * <p>Paper/Bukkit and Folia schedule work differently. This adapter hides both behind one small surface; on Folia
 * the regionized schedulers are only ever invoked reflectively.
 *
 * <p>Folia's regionized model is mapped as follows:
 * <ul>
 *   <li>{@link #runRepeating}/{@link #runGlobal} → the <b>global region scheduler</b>;</li>
 *   <li>{@link #runForPlayerNow}/{@link #runForPlayerLater} → the <b>entity scheduler</b> of the player, so per-player
 *       work runs on the thread that owns that player's region;</li>
 *   <li>{@link #runForChunk} → the <b>region scheduler</b> for a specific chunk.</li>
 * </ul>
 * On Paper every method falls back to the Bukkit scheduler or runs the task directly, so callers never branch on the
 * platform.</p>
 */
public final class SchedulerAdapter {

    private final Plugin plugin;
    private final boolean folia;

    // --- Folia-only schedulers, resolved reflectively and only when on Folia ---
    private Object globalScheduler;
    private Object asyncScheduler;
    private Method globalRunAtFixedRate;
    private Method globalRunDelayed;
    private Method globalRun;
    private Method globalCancelTasks;
    private Method asyncRunNow;
    private Method entityGetScheduler;
    private Method entityRun;
    private Method entityRunDelayed;
    private Object regionScheduler;
    private Method regionExecute;

    // --- Bukkit/Paper task handles kept so cancelAll() can stop everything ---
    private final List<BukkitTask> repeatingTasks = new ArrayList<>();

    /**
     * Detects the platform and, on Folia, binds the regionized schedulers.
     *
     * <p>If Folia is detected but its schedulers cannot be resolved, the adapter logs a warning and falls back to the
     * Bukkit scheduler instead of failing the whole plugin load.</p>
     */
    public SchedulerAdapter(final Plugin plugin) {
        this.plugin = plugin;
        // Detection only checks for the regionized-server class; whether the schedulers are usable
        // is decided below, so a failed bind still leaves folia true but isFolia() false.
        this.folia = detectFolia();

        if (this.folia) {
            try {
                // Each lookup goes through reflection so this class loads and links on Paper
                // builds that lack these methods and types.
                this.globalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                this.asyncScheduler = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);

                Class<?> globalSchedulerType = this.globalScheduler.getClass();
                this.globalRunAtFixedRate = globalSchedulerType.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);
                this.globalRunDelayed = globalSchedulerType.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
                this.globalRun = globalSchedulerType.getMethod("run", Plugin.class, Consumer.class);
                this.globalCancelTasks = globalSchedulerType.getMethod("cancelTasks", Plugin.class);

                this.asyncRunNow = this.asyncScheduler.getClass().getMethod("runNow", Plugin.class, Consumer.class);

                this.regionScheduler = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
                // The region scheduler takes a plain Runnable, unlike the global, async and entity
                // schedulers, which take a Consumer of the task handle; that is why runForChunk
                // passes task without wrap().
                this.regionExecute = this.regionScheduler.getClass().getMethod("execute", Plugin.class, World.class, int.class, int.class, Runnable.class);

                this.entityGetScheduler = Class.forName("org.bukkit.entity.Entity").getMethod("getScheduler");
                Class<?> entitySchedulerType = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler");
                // The third argument is the "retired" callback, which runs instead of the task if
                // the entity is removed before it runs; callers here pass a no-op.
                this.entityRun = entitySchedulerType.getMethod("run", Plugin.class, Consumer.class, Runnable.class);
                this.entityRunDelayed = entitySchedulerType.getMethod("runDelayed", Plugin.class, Consumer.class, Runnable.class, long.class);
            } catch (Throwable thrown) {
                // Something about this Folia build is not what we expect: log and fall back to the generic scheduler
                // (isFolia() turns false once the global scheduler is cleared).
                plugin.getLogger().warning(
                    "Folia detected but its schedulers could not be resolved (" + thrown + ") - falling back to the Bukkit scheduler."
                );
                // Only the global scheduler is cleared, since isFolia() keys off it alone; other
                // fields may stay half-bound but are never reached once it is null.
                this.globalScheduler = null;
            }
        }
    }

    /** Whether the plugin is running on a Folia-family server (its schedulers resolved and bound). */
    public boolean isFolia() {
        return folia && globalScheduler != null;
    }

    /** A human-readable name for the scheduler backend in use, for startup log lines. */
    public String platformName() {
        return isFolia() ? "Folia (regionized schedulers)" : "Paper/Bukkit (main-thread scheduler)";
    }

    /**
     * Whether the regionized-server class is present, i.e. the server is Folia.
     */
    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // Scheduling primitives
    // ---------------------------------------------------------------------

    /**
     * Runs {@code task} on a repeating schedule on the server's main scheduler (global region on Folia).
     *
     * @param initialDelayTicks ticks before the first run (clamped to at least 1 on Folia)
     * @param periodTicks ticks between runs (clamped to at least 1)
     */
    public void runRepeating(final Runnable task, final long initialDelayTicks, final long periodTicks) {
        // Folia's fixed-rate scheduling rejects delays below 1, so 0 or negative values become 1
        // tick.
        final long delay = Math.max(initialDelayTicks, 1L);
        final long period = Math.max(periodTicks, 1L);

        if (isFolia()) {
            invoke(globalRunAtFixedRate, globalScheduler, plugin, wrap(task), delay, period);
        } else {
            // On Paper the raw initialDelayTicks is passed, so a delay of 0 runs on the next tick
            // rather than one later; only the period is clamped.
            repeatingTasks.add(Bukkit.getScheduler().runTaskTimer(plugin, task, initialDelayTicks, period));
        }
    }

    /** Runs {@code task} once on the server's main scheduler, as soon as scheduled. */
    public void runGlobal(final Runnable task) {
        if (isFolia()) {
            invoke(globalRun, globalScheduler, plugin, wrap(task));
        } else {
            // One-shot tasks are not recorded, so cancelAll() on Paper does not stop them.
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Runs {@code task} once on the server's main scheduler after a delay (ticks, clamped to at least 1). */
    public void runGlobalLater(final Runnable task, final long delayTicks) {
        final long delay = Math.max(delayTicks, 1L);

        if (isFolia()) {
            invoke(globalRunDelayed, globalScheduler, plugin, wrap(task), delay);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, delay);
        }
    }

    /**
     * Runs {@code task} asynchronously, off the server's tick thread.
     *
     * <p>On Paper this goes through the scheduler's async pool; on Folia it uses the dedicated async scheduler.</p>
     */
    public void runAsync(final Runnable task) {
        if (isFolia()) {
            invoke(asyncRunNow, asyncScheduler, plugin, wrap(task));
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    /**
     * Runs {@code task} on the thread that owns {@code player} as soon as possible.
     *
     * <p>On Folia this is the player's entity scheduler. On Paper the task runs immediately on the calling
     * thread.</p>
     *
     * @return true if the task was run or scheduled, false if it could not be scheduled
     */
    public boolean runForPlayerNow(final Player player, final Runnable task) {
        if (!isFolia()) {
            // On Paper there is a single main thread, so the caller is assumed to already be on it
            // and the task runs inline and synchronously.
            task.run();
            return true;
        }

        try {
            final Object entityScheduler = entityGetScheduler.invoke(player);
            // Returning true only means the task was queued; if the player is removed first, the
            // no-op retired callback runs and the task never does.
            entityRun.invoke(entityScheduler, plugin, wrap(task), (Runnable) () -> { });
            return true;
        } catch (Throwable thrown) {
            plugin.getLogger().warning("Could not schedule a per-player task on Folia: " + thrown);
            return false;
        }
    }

    /**
     * Runs {@code task} on the thread that owns {@code player} after a delay (ticks, clamped to at least 1).
     *
     * <p>On Paper this schedules a delayed main-thread task.</p>
     */
    public void runForPlayerLater(final Player player, final Runnable task, final long delayTicks) {
        final long delay = Math.max(delayTicks, 1L);

        if (!isFolia()) {
            // The player is not used here: a delayed main-thread task runs even after the player
            // has gone offline.
            Bukkit.getScheduler().runTaskLater(plugin, task, delay);
            return;
        }

        try {
            final Object entityScheduler = entityGetScheduler.invoke(player);
            entityRunDelayed.invoke(entityScheduler, plugin, wrap(task), (Runnable) () -> { }, delay);
        } catch (Throwable thrown) {
            plugin.getLogger().warning("Could not schedule a delayed per-player task on Folia: " + thrown);
        }
    }

    /**
     * Runs {@code task} on the thread that owns the chunk at ({@code chunkX}, {@code chunkZ}).
     * Without a Folia region scheduler, the task runs immediately on the calling thread.
     *
     * @return true if the task was run or scheduled
     */
    public boolean runForChunk(final World world, final int chunkX, final int chunkZ, final Runnable task) {
        // On Paper, task runs synchronously on the calling thread, so callers must already be on
        // the main thread.
        if (!isFolia() || regionExecute == null) {
            task.run();
            return true;
        }

        try {
            regionExecute.invoke(regionScheduler, plugin, world, chunkX, chunkZ, task);
            return true;
        } catch (Throwable thrown) {
            plugin.getLogger().warning("Could not schedule a chunk task on Folia: " + thrown);
            return false;
        }
    }

    /** Cancels the server-wide tasks scheduled through this adapter. */
    public void cancelAll() {
        if (isFolia()) {
            // On Folia, every global-region task of this plugin is cancelled, including ones not
            // scheduled through this adapter; entity, region and async tasks are not touched.
            invoke(globalCancelTasks, globalScheduler, plugin);
        } else {
            for (BukkitTask task : repeatingTasks) {
                task.cancel();
            }
            // The list is cleared so a later runRepeating does not keep already-cancelled handles.
            repeatingTasks.clear();
        }
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    /** Wraps a {@link Runnable} as the ignored-task {@link Consumer} the Folia scheduler APIs expect. */
    private static Consumer<Object> wrap(final Runnable task) {
        return ignored -> task.run();
    }

    /** Invokes a reflectively-resolved scheduler method, logging (but not propagating) any failure. */
    private void invoke(final Method method, final Object target, final Object... args) {
        try {
            method.invoke(target, args);
        } catch (Throwable thrown) {
            // Failures are logged and swallowed, so a scheduling call that fails here runs nothing
            // and the caller is not told.
            plugin.getLogger().severe("Folia scheduler call " + method.getName() + " failed: " + thrown);
        }
    }
}
