// Stand-in server (replaces the Paper/Folia host, see README): one scheduled task of any of the schedulers.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

final class Task implements ScheduledTask {

    private static final AtomicInteger IDS = new AtomicInteger();

    final int id = IDS.incrementAndGet();
    final Plugin owner;
    final Consumer<ScheduledTask> body;
    final long period;
    /** Where it runs: null for the global region, a region key, or the player it follows. */
    final Object place;
    final Runnable retired;
    long nextTick;
    volatile boolean cancelled;
    volatile boolean executed;

    Task(Plugin owner, Consumer<ScheduledTask> body, long nextTick, long period, Object place, Runnable retired) {
        this.owner = owner;
        this.body = body;
        this.nextTick = nextTick;
        this.period = period;
        this.place = place;
        this.retired = retired;
    }

    /** Runs the body once; false when the task is finished and leaves the queue. */
    boolean runOnce() {
        if (cancelled) return false;
        if (place instanceof Player p && !p.isOnline()) {
            if (retired != null) retired.run();
            return false;
        }
        try {
            body.accept(this);
        } catch (Throwable thrown) {
            owner.getLogger().log(java.util.logging.Level.WARNING, "Task #" + id + " for " + owner.getName() + " threw", thrown);
        }
        if (period <= 0) {
            executed = true;
            return false;
        }
        nextTick += period;
        return !cancelled;
    }

    @Override
    public CancelledState cancel() {
        if (executed) return CancelledState.ALREADY_EXECUTED;
        if (cancelled) return CancelledState.CANCELLED_ALREADY;
        cancelled = true;
        return CancelledState.CANCELLED_BY_CALLER;
    }

    /** The Bukkit view of the same task. */
    BukkitTask asBukkitTask() {
        return this::cancel;
    }
}
