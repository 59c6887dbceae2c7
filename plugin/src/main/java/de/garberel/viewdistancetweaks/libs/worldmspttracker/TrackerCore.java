package de.garberel.viewdistancetweaks.libs.worldmspttracker;

import de.garberel.viewdistancetweaks.libs.worldmspttracker.coordination.TrackerCoordinator;
import de.garberel.viewdistancetweaks.libs.worldmspttracker.core.BudgetTransitionListener;
import de.garberel.viewdistancetweaks.libs.worldmspttracker.core.EstimatorSettings;
import de.garberel.viewdistancetweaks.libs.worldmspttracker.core.PerWorldMsptEstimator;
import de.garberel.viewdistancetweaks.libs.worldmspttracker.core.WorldStats;
import de.garberel.viewdistancetweaks.libs.worldmspttracker.folia.FoliaRegionCostSource;
import de.garberel.viewdistancetweaks.libs.worldmspttracker.metrics.TrackerMetrics;
import de.garberel.viewdistancetweaks.libs.worldmspttracker.paper.LoadProxyCostSource;
import de.garberel.worldmspttracker.api.TrackerOptions;
import de.garberel.worldmspttracker.api.WorldCostSource;
import de.garberel.worldmspttracker.api.WorldMsptListener;
import de.garberel.worldmspttracker.api.WorldMsptSample;
import de.garberel.worldmspttracker.api.WorldMsptTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * The actual tracker: a per-tick driver that feeds the {@link PerWorldMsptEstimator} and serves its snapshots to
 * consuming plugins.
 *
 * <p>{@link #start()} wires the cost source, the tick loop and the metrics adapter; {@link #shutdown()} stops them
 * again. Consuming plugins reach instances of this class through {@link WorldMsptTracker}, and the
 * {@link TrackerCoordinator} lets several consumers share one instance.</p>
 */
public final class TrackerCore implements WorldMsptTracker {

    /** Default budget and recovery threshold when costs are measured exactly. */
    private static final double EXACT_BUDGET_MS = 60.0D;
    private static final double EXACT_RECOVER_MS = 53.0D;
    /** Default budget and recovery threshold when costs are estimated. */
    private static final double ESTIMATED_BUDGET_MS = 25.0D;
    /**
     * Estimated costs get lower thresholds than measured ones; the gap between budget and
     * recovery, 60/53 or 25/20 ms, is hysteresis so a world hovering near the line does not flip
     * every update.
     */
    private static final double ESTIMATED_RECOVER_MS = 20.0D;
    private static final int STALE_UPDATES = 3;

    private final Plugin owner;
    private final TrackerOptions options;
    private final PerWorldMsptEstimator estimator;
    private final WorldCostSource costSource;
    private final TickScheduler scheduler;
    private final ServerTickTime tickTime = new ServerTickTime();
    private final List<WorldMsptListener> listeners = new CopyOnWriteArrayList<>();
    /** Reused across cost samples; cleared before each one. */
    private final Map<UUID, Double> costBuffer = new HashMap<>();
    private final TrackerMetrics metrics;

    private int ticksSinceCostSample;
    private boolean loggedTickFailure;
    private volatile boolean running;

    /**
     * Creates a core for an owning plugin. The core is inert until {@link #start()} is called.
     *
     * @param owner plugin whose logger and scheduler tasks the core uses
     * @param options tuning for this core
     */
    TrackerCore(final Plugin owner, final TrackerOptions options) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.options = Objects.requireNonNull(options, "options");
        this.costSource = options.costSource() != null ? options.costSource() : defaultCostSource(options);
        this.estimator = new PerWorldMsptEstimator(settingsFor(options, this.costSource));
        this.scheduler = new TickScheduler(owner);
        this.metrics = new TrackerMetrics(owner, this, options.metrics());
        // Sample costs on the very first tick.
        this.ticksSinceCostSample = options.costSampleInterval();
    }

    void start() {
        // The budget listener is set before the tick loop starts so no transition is missed on the
        // first tick.
        this.estimator.setBudgetListener(new BudgetBridge());
        this.costSource.start(this.owner);
        this.running = true;
        this.scheduler.start(this::runTick);
        this.metrics.start();
    }

    // ------------------------------------------------------------------
    // API
    // ------------------------------------------------------------------

    @Override
    public void shutdown() {
        // This check is not synchronized; the shutdown is expected from one caller, and the check
        // only guards against a repeated call.
        if (!this.running) {
            return;
        }
        this.running = false;
        this.scheduler.stop();
        this.estimator.setBudgetListener(null);
        this.listeners.clear();
        this.metrics.shutdown();
        try {
            this.costSource.stop();
        } catch (final RuntimeException thrown) {
            this.owner.getLogger().log(Level.WARNING, "WorldMSPT cost source failed to stop cleanly", thrown);
        }
        // Withdraw from the registry so consumer handles stop resolving to a tracker that no longer ticks.
        TrackerCoordinator.withdraw(this);
    }

    @Override
    public boolean isActive() {
        return this.running;
    }

    @Override
    public boolean isHost() {
        // A core only ever exists because its owner built it - either privately or as the shared instance.
        return true;
    }

    @Override
    public double getWorldMspt(final World world) {
        final WorldStats stats = statsFor(world);
        return stats == null ? 0.0D : stats.mspt();
    }

    @Override
    public boolean isExactMeasurement(final World world) {
        final WorldStats stats = statsFor(world);
        return stats != null && stats.exact();
    }

    @Override
    public WorldMsptSample sample(final World world) {
        final WorldStats stats = statsFor(world);
        return stats == null ? null : toSample(world, stats);
    }

    @Override
    public List<WorldMsptSample> sampleAll() {
        final List<WorldStats> stats = this.estimator.snapshot().worlds();
        final List<WorldMsptSample> samples = new ArrayList<>(stats.size());
        for (final WorldStats entry : stats) {
            final World world = Bukkit.getWorld(entry.worldId());
            if (world != null) {
                samples.add(toSample(world, entry));
            }
        }
        // Worlds unloaded since the snapshot are skipped, so the list can be shorter than
        // trackedWorldCount(); the result is immutable.
        return List.copyOf(samples);
    }

    @Override
    public double getGlobalMspt() {
        return this.estimator.snapshot().globalMspt();
    }

    @Override
    public boolean hasData() {
        return this.estimator.hasData();
    }

    @Override
    public String describeSource() {
        return Platform.current().name().toLowerCase(Locale.ROOT) + "/" + this.costSource.describe()
            + (this.costSource.exact() ? " [measured]" : " [estimated]");
    }

    @Override
    public void addListener(final WorldMsptListener listener) {
        Objects.requireNonNull(listener, "listener");
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void removeListener(final WorldMsptListener listener) {
        this.listeners.remove(listener);
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    /** The plugin that created this core. */
    public Plugin owner() {
        return this.owner;
    }

    /** Whether costs are currently measured rather than estimated. */
    public boolean exact() {
        return this.costSource.exact();
    }

    /** How many worlds are currently tracked. */
    public int trackedWorldCount() {
        return this.estimator.snapshot().worlds().size();
    }

    private void runTick() {
        try {
            if (++this.ticksSinceCostSample >= this.options.costSampleInterval()) {
                // The counter is reset before collecting, so a source that throws is retried at
                // the next interval instead of on every tick.
                this.ticksSinceCostSample = 0;
                collectCosts();
            }
            // Tick time is submitted every tick, even on ticks where costs are not sampled; the
            // estimator spreads the last costs over each tick.
            this.estimator.submitTick(this.tickTime.currentMs());
        } catch (final RuntimeException thrown) {
            // Sampling problems must never break the server's tick loop. Log the first one, then stay quiet -
            // a persistently failing source would otherwise flood the log every tick.
            if (!this.loggedTickFailure) {
                this.loggedTickFailure = true;
                this.owner.getLogger().log(Level.WARNING, "WorldMSPT sampling failed; further failures will be silent", thrown);
            }
        }
    }

    private void collectCosts() {
        this.costBuffer.clear();
        this.costSource.collect((world, cost) -> {
            // Entries that are null, NaN, infinite or negative are dropped, so a world with bad
            // data counts as absent for that sample rather than poisoning the estimate.
            if (world == null || Double.isNaN(cost) || Double.isInfinite(cost) || cost < 0.0D) {
                return;
            }
            this.costBuffer.put(world.getUID(), cost);
        });
        // The buffer is reused on the next sample, so the estimator must not keep the map
        // reference.
        this.estimator.updateCosts(this.costBuffer, this.costSource.exact());
    }

    private WorldStats statsFor(final World world) {
        return world == null ? null : this.estimator.snapshot().byWorld().get(world.getUID());
    }

    private static WorldMsptSample toSample(final World world, final WorldStats stats) {
        return new WorldMsptSample(world, stats.mspt(), stats.avg1m(), stats.avg5m(), stats.peak1m(),
            stats.shareOfTotal(), stats.overBudget(), stats.exact());
    }

    private static WorldCostSource defaultCostSource(final TrackerOptions options) {
        if (Platform.isFolia() && options.preferExactSource()) {
            return new FoliaRegionCostSource();
        }
        return new LoadProxyCostSource();
    }

    private static EstimatorSettings settingsFor(final TrackerOptions options, final WorldCostSource source) {
        double budget = options.budgetMs();
        double recover = options.recoverMs();
        // Explicit thresholds are kept as given; otherwise both depend on whether the chosen
        // source measures costs exactly.
        if (!options.budgetExplicit()) {
            budget = source.exact() ? EXACT_BUDGET_MS : ESTIMATED_BUDGET_MS;
            recover = source.exact() ? EXACT_RECOVER_MS : ESTIMATED_RECOVER_MS;
        }
        return new EstimatorSettings(
            options.tickWindow(), options.ticksPerBucket(), options.buckets1m(), options.buckets5m(),
            budget, recover, STALE_UPDATES
        );
    }

    /** Converts estimator transitions into World-based API events, dropping worlds that are already gone. */
    private final class BudgetBridge implements BudgetTransitionListener {

        @Override
        public void onOverBudget(final WorldStats stats) {
            dispatch(stats, true);
        }

        @Override
        public void onRecovered(final WorldStats stats) {
            dispatch(stats, false);
        }

        private void dispatch(final WorldStats stats, final boolean overBudget) {
            // When nobody listens, the Bukkit world lookup and the sample allocation are skipped.
            if (TrackerCore.this.listeners.isEmpty()) {
                return;
            }
            final World world = Bukkit.getWorld(stats.worldId());
            if (world == null) {
                return;
            }
            final WorldMsptSample sample = toSample(world, stats);
            for (final WorldMsptListener listener : TrackerCore.this.listeners) {
                try {
                    if (overBudget) {
                        listener.onWorldOverBudget(sample);
                    } else {
                        listener.onWorldRecovered(sample);
                    }
                } catch (final RuntimeException thrown) {
                    TrackerCore.this.owner.getLogger().log(
                        Level.WARNING, "WorldMSPT listener " + listener.getClass().getName() + " threw", thrown
                    );
                }
            }
        }
    }
}
