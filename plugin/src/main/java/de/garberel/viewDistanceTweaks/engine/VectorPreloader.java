package de.garberel.viewDistanceTweaks.engine;

import de.garberel.viewDistanceTweaks.config.VdtConfig;
import de.garberel.viewDistanceTweaks.util.MemoryMonitor;
import de.garberel.viewDistanceTweaks.util.SchedulerAdapter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Predictive terrain pre-loading.
 *
 * <p>On a single scheduler cycle every {@code predictive-preloading.tick-interval} the
 * preloader estimates, for each player, a short-term motion vector from the
 * delta between this cycle's position and the position the player had when
 * this cycle last ran (i.e. the previous call to {@link #tick}, one
 * interval earlier), extrapolates {@code predictive-preloading.lookahead-chunks} chunks
 * ahead along that direction, and asks the server to load those chunks
 * <em>before</em> the player is close enough for them to be needed.
 *
 * <h2>Safeguards</h2>
 *
 * <ul>
 * <li>Hard cap on chunks requested per cycle
 *     ({@code predictive-preloading.max-chunks-per-cycle}, shared across all players this
 *     cycle, not per-player).
 * <li>Pauses entirely while the global MSPT moving average exceeds
 *     {@code predictive-preloading.pause-above-mspt}.
 * <li>Pauses while {@link MemoryMonitor#freePercent()} is below
 *     {@code memory-safeguard.min-free-percent}, for {@code memory-safeguard.enabled}
 *     installs.
 * <li>Players stationary (sub-{@code predictive-preloading.min-speed-blocks-per-tick} movement) are
 *     skipped entirely.
 * </ul>
 *
 * <h2>API</h2>
 *
 * Chunk requests go through {@link World#getChunkAtAsync(int, int, boolean)}
 * with {@code generate} honouring {@code predictive-preloading.allow-generation}, always
 * on the target chunk's region thread (via {@link SchedulerAdapter}).
 * If the running server doesn't provide it, the call throws
 * {@link NoSuchMethodError} or {@link UnsupportedOperationException}; this
 * class catches it, logs a single warning, and disables pre-loading for
 * the session rather than polluting the log every tick.
 */
public final class VectorPreloader {

    private final JavaPlugin plugin;
    private final VdtConfig config;
    private final MsptTracker msptTracker;
    private final SchedulerAdapter scheduler;

    /** Last seen location per player, for motion-vector delta calculation. */
    private final Map<UUID, Location> lastSeen = new ConcurrentHashMap<>();

    private int tickCounter = 0;
    private volatile boolean apiUnavailable = false;
    /**
     * Set once a transient (non-{@link NoSuchMethodError}) failure has been
     * logged, so a chronically broken environment can't spam the log.
     */
    private final AtomicBoolean warnedTransient = new AtomicBoolean(false);

    public VectorPreloader(JavaPlugin plugin, VdtConfig config, MsptTracker msptTracker, SchedulerAdapter scheduler) {
        this.plugin = plugin;
        this.config = config;
        this.msptTracker = msptTracker;
        this.scheduler = scheduler;
    }

    /** Scheduler-thread entry point (global region). */
    public void tick() {
        if (!config.preloadEnabled || apiUnavailable) return;
        // tickCounter counts calls to tick(), and the interval is clamped to at least 1, so an
        // interval of 0 or below runs on every call. With an interval of 5, work runs on the 5th,
        // 10th, 15th call.
        if (++tickCounter < Math.max(config.preloadTickInterval, 1)) return;
        tickCounter = 0;

        if (msptTracker.getAverageMspt() > config.preloadPauseAboveMspt) {
            // Too busy to start new speculative work -- but still forget
            // stale positions, so a player who moved far away meanwhile
            // isn't judged against an old position when pre-loading resumes.
            lastSeen.clear();
            return;
        }
        if (config.memorySafeguardEnabled
                && MemoryMonitor.freePercent() < config.memoryMinFreePercent) {
            lastSeen.clear();
            return;
        }

        // One budget for the whole cycle, shared by all players. Player tasks run asynchronously
        // and hand back unspent chunks in their finally block, so a later reservation in this loop
        // may see the returned amount. Example: a cap of 20 and lookahead 8 reserves 8, 8, 4, and
        // then stops.
        AtomicInteger pool = new AtomicInteger(config.preloadMaxChunksPerCycle);
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Take this player's share from the shared pool; stop once the
            // pool is spent.
            int share = reserve(pool,
                config.preloadLookaheadChunks);
            // break, not continue: once the pool is empty, every remaining player gets nothing
            // this cycle, so getOnlinePlayers() order decides who is served.
            if (share <= 0) break;
            AtomicInteger own = new AtomicInteger(share);
            boolean accepted = scheduler.runForPlayerNow(player, () -> {
                try {
                    if (player.isOnline()) preloadFor(player, own);
                } finally {
                    // Return whatever this task didn't spend so the global
                    // cap stays honest for every other player.
                    pool.addAndGet(own.getAndSet(0));
                }
            });
            // A rejected task never runs its finally block, so the reservation has to be returned
            // here or it is lost for this cycle.
            if (!accepted) {
                // Task rejected: return the whole reservation.
                pool.addAndGet(own.getAndSet(0));
            }
        }
    }

    /**
     * CAS-correct reservation against the cycle-global chunk budget.
     *
     * @return the number reserved, or 0 if the pool is exhausted
     */
    private static int reserve(AtomicInteger pool, int want) {
        // Retry on CAS failure, because player tasks add unspent shares back concurrently. Never
        // takes more than is available, so the pool never goes below zero through this method.
        for (;;) {
            int available = pool.get();
            if (available <= 0) return 0;
            int take = Math.min(available, want);
            if (pool.compareAndSet(available, available - take)) return take;
        }
    }

    private void preloadFor(Player player, AtomicInteger budget) {
        Location now = player.getLocation();
        // The position is stored before any early return, so a world change or a stationary cycle
        // still becomes the baseline for the next cycle. The stored value is a clone, so nothing
        // done to now changes it.
        Location previous = lastSeen.put(player.getUniqueId(), now.clone());
        if (previous == null) return; // first observation, no vector yet
        // The previous position's world may have been unloaded since.
        if (!previous.isWorldLoaded()) return;
        if (!now.getWorld().equals(previous.getWorld())) return; // world change, no meaningful delta

        // Average speed in blocks per tick() call over the interval, measured in 3D, so vertical
        // motion counts. Example: 10 blocks moved with interval 5 gives 2.0.
        double speed = previous.distance(now) / Math.max(config.preloadTickInterval, 1);
        if (speed < config.preloadMinSpeed) return;

        Vector direction = now.toVector().subtract(previous.toVector());
        // Guards normalize() against a zero-length vector even when preloadMinSpeed is 0.
        if (direction.lengthSquared() < 1e-6) return;
        direction = direction.normalize();
        if (config.preloadBlendLookDirection) {
            // Blend in the horizontal look direction at half weight to catch
            // turns/strafing where the player looks somewhere other than
            // where they're currently moving.
            Vector look = now.getDirection().setY(0);
            if (look.lengthSquared() > 1e-6) {
                // Movement unit vector plus half the look vector, renormalized. Even a look
                // directly opposite the movement leaves a length of 0.5, so the result stays
                // finite. Only X and Z are used below.
                direction = direction.add(look.normalize().multiply(0.5)).normalize();
            }
        }

        World world = now.getWorld();
        // Arithmetic shift floors for negatives too: block -1 maps to chunk -1, block 15 to chunk
        // 0.
        int fromChunkX = now.getBlockX() >> 4;
        int fromChunkZ = now.getBlockZ() >> 4;
        int lastCx = Integer.MIN_VALUE, lastCz = Integer.MIN_VALUE;

        for (int step = 1; step <= config.preloadLookaheadChunks && budget.get() > 0; step++) {
            // Each step advances one block-length unit along the direction and rounds it to whole
            // chunks. For (0.707, 0, 0.707), steps 1 and 2 both give +1,+1 and step 3 gives +2,+2.
            int cx = fromChunkX + (int) Math.round(direction.getX() * step);
            int cz = fromChunkZ + (int) Math.round(direction.getZ() * step);
            // Only consecutive duplicates are detected. A skipped step spends no budget.
            if (cx == lastCx && cz == lastCz) continue; // consecutive steps can round to the same chunk
            lastCx = cx;
            lastCz = cz;
            if (apiUnavailable) return;
            request(world, cx, cz);
            // Budget counts scheduled requests, not completed loads.
            budget.decrementAndGet();
        }
    }

    /** Region-aware hop to the target chunk's own thread. */
    private void request(World world, int cx, int cz) {
        // requestNow runs later on the chunk's thread, so several requests can already be queued
        // before apiUnavailable flips.
        scheduler.runForChunk(world, cx, cz, () -> requestNow(world, cx, cz));
    }

    /** Must run on the target chunk's thread ({@link SchedulerAdapter}). */
    private void requestNow(World world, int cx, int cz) {
        try {
            // NoSuchMethodError here means the running platform doesn't
            // provide the async chunk API. The result is deliberately
            // dropped: only the loading itself matters.
            world.getChunkAtAsync(cx, cz, config.preloadAllowGeneration);
        } catch (NoSuchMethodError | UnsupportedOperationException e) {
            // Once set, tick() returns immediately on every later call. Nothing in this class
            // resets it.
            apiUnavailable = true;
            plugin.getLogger().warning("Predictive pre-loading needs Paper's async chunk API ("
                + e.getClass().getSimpleName() + ") - the feature is now off for this session.");
        } catch (Throwable t) {
            // Transient failure: skip this chunk -- it's speculative work --
            // but log the first occurrence so a systematic problem is
            // visible instead of the feature silently doing nothing.
            if (warnedTransient.compareAndSet(false, true)) {
                plugin.getLogger().warning("Predictive pre-loading could not request chunk "
                    + cx + "," + cz + " (" + t + "). Skipping this cycle;"
                    + " further occurrences of this kind are not logged.");
            }
        }
    }

    /** Drop a departed player's stale position state. */
    public void forget(UUID playerId) {
        lastSeen.remove(playerId);
    }

    /** Reset all stale position state. */
    public void clear() {
        lastSeen.clear();
    }
}
