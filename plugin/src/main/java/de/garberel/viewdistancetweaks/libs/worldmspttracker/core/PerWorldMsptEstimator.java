package de.garberel.viewdistancetweaks.libs.worldmspttracker.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Turns per-world costs and the measured tick time into per-world MSPT.
 *
 * <p>Every tick is split among the tracked worlds by their latest costs; when the costs are exact, a world's cost is
 * its tick time as measured. {@link #updateCosts} and {@link #submitTick} are called on one ticking thread; after each
 * tick an immutable {@link Snapshot} is published, so {@link #snapshot()} may be read from any thread.</p>
 */
public final class PerWorldMsptEstimator {

    private final EstimatorSettings settings;
    /** Tracked worlds by UID; only touched on the ticking thread. */
    private final Map<UUID, WorldTrack> tracks = new HashMap<>();
    private final Window globalTicks;

    private boolean exact;
    private volatile BudgetTransitionListener budgetListener;
    private volatile Snapshot snapshot = Snapshot.EMPTY;

    /**
     * Creates an estimator without data.
     *
     * @param settings windows, buckets and thresholds to use
     */
    public PerWorldMsptEstimator(final EstimatorSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.globalTicks = new Window(settings.tickWindow());
    }

    /**
     * Sets the listener told about over-budget transitions.
     *
     * @param listener the listener, or {@code null} for none
     */
    public void setBudgetListener(final BudgetTransitionListener listener) {
        this.budgetListener = listener;
    }

    /**
     * Takes the latest cost of each world. The map is read, never kept. A tracked world missing from
     * {@code staleUpdates} updates in a row is dropped.
     *
     * @param costs cost per world UID
     * @param exact whether the costs are measured tick times in milliseconds rather than relative weights
     */
    public void updateCosts(final Map<UUID, Double> costs, final boolean exact) {
        this.exact = exact;
        final Iterator<Map.Entry<UUID, WorldTrack>> tracked = this.tracks.entrySet().iterator();
        while (tracked.hasNext()) {
            final Map.Entry<UUID, WorldTrack> entry = tracked.next();
            if (!costs.containsKey(entry.getKey()) && ++entry.getValue().missedUpdates >= this.settings.staleUpdates()) {
                tracked.remove();
            }
        }
        for (final Map.Entry<UUID, Double> cost : costs.entrySet()) {
            final WorldTrack track = this.tracks.computeIfAbsent(cost.getKey(), id -> new WorldTrack(this.settings));
            track.cost = cost.getValue();
            track.missedUpdates = 0;
        }
    }

    /**
     * Spreads one measured tick over the tracked worlds, publishes the new snapshot and then reports the worlds whose
     * over-budget state changed.
     *
     * @param tickMs the server's tick time in milliseconds
     */
    public void submitTick(final double tickMs) {
        this.globalTicks.add(tickMs);
        double totalCost = 0.0D;
        for (final WorldTrack track : this.tracks.values()) {
            totalCost += track.cost;
        }
        double totalMspt = 0.0D;
        for (final WorldTrack track : this.tracks.values()) {
            // Estimated costs only weigh the worlds against each other; with no cost anywhere the tick is split evenly.
            final double worldMs = this.exact ? track.cost
                : totalCost > 0.0D ? tickMs * track.cost / totalCost : tickMs / this.tracks.size();
            track.add(worldMs);
            totalMspt += track.ticks.average(this.settings.tickWindow());
        }

        final List<WorldStats> worlds = new ArrayList<>(this.tracks.size());
        final List<WorldStats> transitions = new ArrayList<>();
        final Map<UUID, WorldStats> byWorld = new HashMap<>();
        for (final Map.Entry<UUID, WorldTrack> entry : this.tracks.entrySet()) {
            final WorldTrack track = entry.getValue();
            final double mspt = track.ticks.average(this.settings.tickWindow());
            final boolean wasOver = track.overBudget;
            // Hysteresis: over budget above budgetMs, recovered only at recoverMs or below.
            track.overBudget = wasOver ? mspt > this.settings.recoverMs() : mspt > this.settings.budgetMs();
            final boolean hasHistory = !track.buckets.isEmpty();
            final WorldStats stats = new WorldStats(
                entry.getKey(), mspt,
                hasHistory ? track.avg1m : mspt, hasHistory ? track.avg5m : mspt, hasHistory ? track.peak1m : mspt,
                totalMspt > 0.0D ? mspt / totalMspt : 1.0D / this.tracks.size(),
                track.overBudget, this.exact
            );
            worlds.add(stats);
            byWorld.put(stats.worldId(), stats);
            if (track.overBudget != wasOver) {
                transitions.add(stats);
            }
        }
        worlds.sort(Comparator.comparingDouble(WorldStats::mspt).reversed());
        this.snapshot = new Snapshot(List.copyOf(worlds), Map.copyOf(byWorld), this.globalTicks.average(this.settings.tickWindow()));

        final BudgetTransitionListener listener = this.budgetListener;
        if (listener == null) {
            return;
        }
        for (final WorldStats stats : transitions) {
            if (stats.overBudget()) {
                listener.onOverBudget(stats);
            } else {
                listener.onRecovered(stats);
            }
        }
    }

    /** Whether at least one tick was measured. */
    public boolean hasData() {
        return this.snapshot != Snapshot.EMPTY;
    }

    /** The figures as of the last tick; empty before the first one. */
    public Snapshot snapshot() {
        return this.snapshot;
    }

    /**
     * The estimator's figures after one tick.
     *
     * @param worlds every tracked world, worst (highest MSPT) first
     * @param byWorld the same figures by world UID
     * @param globalMspt the whole tick time averaged over the tick window
     */
    public record Snapshot(List<WorldStats> worlds, Map<UUID, WorldStats> byWorld, double globalMspt) {

        private static final Snapshot EMPTY = new Snapshot(List.of(), Map.of(), 0.0D);
    }

    /** One world's latest cost, rolling tick window, bucket history and budget state. */
    private static final class WorldTrack {

        private final EstimatorSettings settings;
        private final Window ticks;
        /** Completed bucket averages; the 5-minute window holds the 1-minute one. */
        private final Window buckets;

        private double bucketSum;
        private int bucketTicks;
        private double avg1m;
        private double avg5m;
        private double peak1m;
        private double cost;
        private int missedUpdates;
        private boolean overBudget;

        private WorldTrack(final EstimatorSettings settings) {
            this.settings = settings;
            this.ticks = new Window(settings.tickWindow());
            this.buckets = new Window(settings.buckets5m());
        }

        private void add(final double worldMs) {
            this.ticks.add(worldMs);
            this.bucketSum += worldMs;
            if (++this.bucketTicks < this.settings.ticksPerBucket()) {
                return;
            }
            this.buckets.add(this.bucketSum / this.bucketTicks);
            this.bucketSum = 0.0D;
            this.bucketTicks = 0;
            // Recomputed once per bucket rather than on every tick.
            this.avg1m = this.buckets.average(this.settings.buckets1m());
            this.avg5m = this.buckets.average(this.settings.buckets5m());
            this.peak1m = this.buckets.max(this.settings.buckets1m());
        }
    }

    /** A ring of the newest values, up to a fixed capacity. */
    private static final class Window {

        private final double[] values;
        private int size;
        private int next;

        private Window(final int capacity) {
            this.values = new double[capacity];
        }

        private void add(final double value) {
            this.values[this.next] = value;
            this.next = (this.next + 1) % this.values.length;
            this.size = Math.min(this.size + 1, this.values.length);
        }

        private boolean isEmpty() {
            return this.size == 0;
        }

        /** Average of the newest {@code last} values, or of all when fewer are held; 0 when empty. */
        private double average(final int last) {
            final int count = Math.min(last, this.size);
            double sum = 0.0D;
            for (int i = 1; i <= count; i++) {
                sum += newest(i);
            }
            return count == 0 ? 0.0D : sum / count;
        }

        /** Highest of the newest {@code last} values; 0 when empty. */
        private double max(final int last) {
            final int count = Math.min(last, this.size);
            double max = 0.0D;
            for (int i = 1; i <= count; i++) {
                max = Math.max(max, newest(i));
            }
            return max;
        }

        /** The {@code age}-th newest value, 1 being the newest. */
        private double newest(final int age) {
            return this.values[(this.next - age + this.values.length) % this.values.length];
        }
    }
}
