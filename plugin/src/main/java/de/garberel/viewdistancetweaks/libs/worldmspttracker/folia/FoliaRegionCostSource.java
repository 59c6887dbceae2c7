package de.garberel.viewdistancetweaks.libs.worldmspttracker.folia;

import de.garberel.worldmspttracker.api.CostSink;
import de.garberel.worldmspttracker.api.WorldCostSource;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Measures each world's cost on Folia as the summed tick times of the regions that hold its players.
 *
 * <p>Each round runs one task per online player on that player's own region thread, where the server's average tick
 * time is the region's. Players sharing a region read the same figure in the same region tick, so each world keeps
 * its distinct readings only and sums them. {@link #collect} hands on the last finished round and starts the
 * next one; worlds without players yield no reading.</p>
 */
public final class FoliaRegionCostSource implements WorldCostSource {

    /** Collects a round may stay unfinished before it is given up, e.g. when a region stalls. */
    private static final int MAX_ROUND_WAIT = 3;

    private volatile Plugin owner;
    /** The round in progress; set on the collecting thread, compared on region threads. */
    private volatile Round current;
    /** The last round whose tasks all ran; published from region threads. */
    private volatile Round finished;

    @Override
    public boolean exact() {
        return true;
    }

    @Override
    public void start(final Plugin owner) {
        this.owner = owner;
    }

    @Override
    public void stop() {
        this.owner = null;
        this.current = null;
        this.finished = null;
    }

    @Override
    public void collect(final CostSink sink) {
        final Round last = this.finished;
        if (last != null) {
            for (final Map.Entry<UUID, Set<Double>> readings : last.readings.entrySet()) {
                final World world = Bukkit.getWorld(readings.getKey());
                if (world != null) {
                    sink.accept(world, readings.getValue().stream().mapToDouble(Double::doubleValue).sum());
                }
            }
        }
        final Plugin plugin = this.owner;
        if (plugin == null) {
            return;
        }
        final Round running = this.current;
        if (running != null && running.pending.get() > 0 && ++running.waited < MAX_ROUND_WAIT) {
            // A round still waiting on its tasks is left to finish rather than piling another one on the regions.
            return;
        }
        final Round round = new Round();
        this.current = round;
        for (final Player player : Bukkit.getOnlinePlayers()) {
            round.pending.incrementAndGet();
            final ScheduledTask task = player.getScheduler().run(plugin, scheduled -> read(round, player), () -> done(round));
            // A player already gone from the world gets no task at all.
            if (task == null) {
                done(round);
            }
        }
        // Released only after every task is scheduled, so the round cannot finish halfway through.
        done(round);
    }

    @Override
    public String describe() {
        return "region-tick-times";
    }

    /** Runs on the player's region thread, where the average tick time is that region's. */
    private void read(final Round round, final Player player) {
        try {
            round.readings.computeIfAbsent(player.getWorld().getUID(), id -> ConcurrentHashMap.newKeySet())
                .add(Bukkit.getServer().getAverageTickTime());
        } finally {
            done(round);
        }
    }

    private void done(final Round round) {
        // A round abandoned or stopped meanwhile is not published.
        if (round.pending.decrementAndGet() == 0 && round == this.current) {
            this.finished = round;
        }
    }

    /** One set of readings, taken together. */
    private static final class Round {

        /** Scheduled tasks not yet run or retired, plus one while scheduling. */
        private final AtomicInteger pending = new AtomicInteger(1);
        /** Distinct region tick times per world UID. */
        private final Map<UUID, Set<Double>> readings = new ConcurrentHashMap<>();
        /** Collects this round has been waited for; only touched on the collecting thread. */
        private int waited;
    }
}
