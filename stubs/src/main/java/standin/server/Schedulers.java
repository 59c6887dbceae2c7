// Stand-in server (replaces the Paper/Folia host, see README): the Bukkit scheduler and Folia's global,
// async, region and entity schedulers, all feeding the server's task queue. The classes are public because
// plugins resolve their methods by reflection.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Schedulers {

    private Schedulers() {
    }

    private static Consumer<ScheduledTask> of(Runnable task) {
        return ignored -> task.run();
    }

    /** The Bukkit scheduler: main-thread tasks run on the global tick, async ones on the pool. */
    public static final class Bukkit implements BukkitScheduler {

        private final StandInServer server;

        Bukkit(StandInServer server) {
            this.server = server;
        }

        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return server.schedule(plugin, of(task), 0, 0, null, null).asBukkitTask();
        }

        @Override
        public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
            return server.schedule(plugin, of(task), delay, 0, null, null).asBukkitTask();
        }

        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            // A period of zero or below becomes a one-tick timer here. Bukkit does the same for
            // zero, but runs a task with a negative period only once.
            return server.schedule(plugin, of(task), delay, Math.max(1, period), null, null).asBukkitTask();
        }

        @Override
        public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
            // The task starts on the pool at once, whereas Bukkit's scheduler hands an async task
            // to its pool only at the next tick.
            return server.runAsync(plugin, of(task)).asBukkitTask();
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            server.cancelTasks(plugin, null);
        }
    }

    /** Folia's global region scheduler. */
    public static final class Global implements GlobalRegionScheduler {

        private final StandInServer server;

        Global(StandInServer server) {
            this.server = server;
        }

        @Override
        public void execute(Plugin plugin, Runnable run) {
            run(plugin, of(run));
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return server.schedule(plugin, task, 1, 0, null, null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
            return server.schedule(plugin, task, delayTicks, 0, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            if (initialDelayTicks < 1 || periodTicks < 1) throw new IllegalArgumentException("Delay and period ticks may not be <= 0");
            return server.schedule(plugin, task, initialDelayTicks, periodTicks, null, null);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            server.cancelTasks(plugin, null);
        }
    }

    /** Folia's async scheduler: the server's async pool. */
    public static final class Async implements AsyncScheduler {

        private final StandInServer server;

        Async(StandInServer server) {
            this.server = server;
        }

        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return server.runAsync(plugin, task);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            // async tasks start at once; nothing waits to be cancelled
        }
    }

    /** Folia's region scheduler: tasks run on the tick of the region that holds the chunk. */
    public static final class Region implements RegionScheduler {

        private final StandInServer server;

        Region(StandInServer server) {
            this.server = server;
        }

        @Override
        public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
            run(plugin, world, chunkX, chunkZ, of(run));
        }

        @Override
        public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
            return server.schedule(plugin, task, 1, 0, StandInServer.regionKey(world, chunkX, chunkZ), null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks) {
            if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
            return server.schedule(plugin, task, delayTicks, 0, StandInServer.regionKey(world, chunkX, chunkZ), null);
        }
    }

    /** Folia's entity scheduler: tasks follow the player to whichever region holds them. */
    public static final class Entity implements EntityScheduler {

        private final StandInServer server;
        private final StandInPlayer player;

        Entity(StandInServer server, StandInPlayer player) {
            this.server = server;
            this.player = player;
        }

        @Override
        public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
            return runDelayed(plugin, of(run), retired, Math.max(1, delay)) != null;
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            return runDelayed(plugin, task, retired, 1);
        }

        /**
         * Folia's entity scheduler rejects a delay below one tick, but this one accepts any delay,
         * and schedule then raises it to one.
         */
        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
            if (!player.isOnline()) return null;
            return server.schedule(plugin, task, delayTicks, 0, player, retired);
        }
    }
}
