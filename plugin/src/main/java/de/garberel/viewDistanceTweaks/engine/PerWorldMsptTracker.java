package de.garberel.viewDistanceTweaks.engine;

import de.garberel.viewDistanceTweaks.config.VdtConfig;
import de.garberel.worldmspttracker.api.TrackerOptions;
import de.garberel.worldmspttracker.api.WorldMsptSample;
import de.garberel.worldmspttracker.api.WorldMsptTracker;

import java.util.List;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Adapter around the {@code WorldMsptTracker} library
 * ({@code de.garberel.worldmspttracker}) that exposes
 * <b>per-world</b> MSPT to the rest of VDT.
 *
 * <h2>Lifecycle</h2>
 * <p>{@link #start()} obtains the shared {@link WorldMsptTracker}.
 * {@link #shutdown()} releases VDT's reference.</p>
 *
 * <h2>Effective per-world MSPT</h2>
 * <p>Exact samples need no correction. For estimated samples VDT multiplies
 * the global {@code averageMspt} by a <em>clamped load-shape factor</em>:</p>
 * <pre>
 *   factor = clamp(share / fairShare,
 *                  perWorldMsptMinFactor, perWorldMsptMaxFactor)
 *   effectiveMspt = globalMspt * factor
 * </pre>
 */
public final class PerWorldMsptTracker {

    private final Plugin plugin;
    private final VdtConfig config;
    private WorldMsptTracker tracker;
    private String unavailableReason;

    public PerWorldMsptTracker(Plugin plugin, VdtConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** Wires a prebuilt tracker instead of obtaining one via {@link #start()}. */
    PerWorldMsptTracker(Plugin plugin, VdtConfig config, WorldMsptTracker tracker) {
        this.plugin = plugin;
        this.config = config;
        this.tracker = tracker;
    }

    /** Obtain the shared tracker. Releases any previously held tracker first. */
    public void start() {
        // Calling start again releases the held tracker first, so restarts never leak a shared
        // reference.
        shutdown();
        unavailableReason = null;
        // When disabled, tracker stays null and unavailableReason null, so describe reports
        // "disabled".
        if (!config.perWorldMsptEnabled) return;
        try {
            tracker = WorldMsptTracker.obtain(plugin, TrackerOptions.builder()
                    .costSampleInterval(config.perWorldMsptSampleInterval)
                    .preferExactSource(config.perWorldMsptPreferExact)
                    .build());
            if (config.logChanges) {
                plugin.getLogger().info(String.format(
                        "Per-world MSPT active (%s, hosting: %s).",
                        tracker.describeSource(), tracker.isHost()));
            }
        } catch (Throwable t) {
            tracker = null;
            // Exceptions without a message fall back to toString so the reason shown is never
            // null.
            unavailableReason = t.getMessage() == null ? t.toString() : t.getMessage();
            plugin.getLogger().warning(
                    "Per-world MSPT unavailable, falling back to server-wide MSPT: " + unavailableReason);
        }
    }

    /** Release VDT's reference to the shared tracker. */
    public void shutdown() {
        if (tracker == null) return;
        try { tracker.shutdown(); } catch (Throwable ignored) {}
        // Cleared even if the library's shutdown throws, so isActive turns false regardless.
        tracker = null;
    }

    public boolean isActive() {
        if (tracker == null) return false;
        // Library failures are treated as having no data rather than propagating into scoring.
        try { return tracker.hasData(); } catch (Throwable ignored) { return false; }
    }

    /** Human-readable description of the loaded source state, for the diagnostic panel. */
    public String describe() {
        if (!config.perWorldMsptEnabled) return "disabled";
        // Distinguishes a failed start from one that has not run yet.
        if (tracker == null) return unavailableReason == null ? "not started" : "unavailable (" + unavailableReason + ")";
        // Calls the tracker directly without catching, so a library exception here reaches the
        // caller.
        if (!tracker.hasData()) return tracker.describeSource() + " (warming up)";
        return tracker.describeSource() + (tracker.isHost() ? " (hosting)" : " (shared)");
    }

    /**
     * Effective per-world MSPT after applying the per-world clamped load-shape
     * correction. Falls back to {@code globalMspt} when the tracker isn't active
     * or the world has no recent sample.
     */
    public double effectiveMspt(World world, double globalMspt, int activeWorlds) {
        double factor = attributionFactor(world, activeWorlds);
        // With a factor of 1.0 the global value is returned unchanged, which covers every fallback
        // case.
        return globalMspt * factor;
    }

    /**
     * The per-world load-shape factor {@link #effectiveMspt} multiplies into the
     * global MSPT: {@code clamp(share / fairShare, min, max)}. Returns {@code 1.0}
     * (a no-op) when per-world is unavailable, the world has no fresh sample, the
     * sample is exact, or inputs are degenerate.
     */
    public double attributionFactor(World world, int activeWorlds) {
        // A world count of zero or less would make fairShare infinite or negative, so it
        // short-circuits.
        if (!isActive() || activeWorlds <= 0 || world == null) return 1.0;
        WorldMsptSample sample = sampleOf(world);
        if (sample == null) return 1.0;
        // Exact samples need no correction.
        if (sample.exact()) return 1.0;
        // Estimator: score load-shape, not magnitude.
        double share = sample.shareOfTotal();
        // A negative share is the unavailable marker used by shareOf, so it is treated as no data.
        if (!Double.isFinite(share) || share < 0.0) return 1.0;
        double fairShare = 1.0 / activeWorlds;
        // share / (1 / activeWorlds); e.g. 3 worlds and share 0.5 give 1.5 before clamping.
        double factor = share / fairShare;
        if (!Double.isFinite(factor)) return 1.0;
        // The minimum is applied last, so if the configured min exceeds the max, the min wins.
        return Math.max(config.perWorldMsptMinFactor, Math.min(config.perWorldMsptMaxFactor, factor));
    }

    /**
     * The raw per-world MSPT from the tracker.
     * Falls back to {@code globalMspt} when per-world is unavailable.
     */
    public double rawMspt(World world, double globalMspt) {
        WorldMsptSample sample = sampleOf(world);
        // Returns the sample's own value even for estimated samples; no load-shape factor is
        // applied here.
        return (sample == null) ? globalMspt : sample.mspt();
    }

    /**
     * Share of the total across all worlds for {@code world}.
     * Returns {@code -1} when per-world is unavailable or the world has no
     * recent sample.
     */
    public double shareOf(World world) {
        WorldMsptSample sample = sampleOf(world);
        return (sample == null) ? -1.0 : sample.shareOfTotal();
    }

    /** Latest samples for all tracked worlds, as ordered by the tracker. Empty when inactive. */
    public List<WorldMsptSample> samples() {
        if (!isActive()) return List.of();
        try { return tracker.sampleAll(); } catch (Throwable ignored) { return List.of(); }
    }

    /** The first sample reported by the tracker, or {@code null}. */
    public WorldMsptSample worstWorld() {
        List<WorldMsptSample> all = samples();
        // Relies on the tracker's ordering; this is the worst world only if the tracker sorts
        // worst-first.
        return all.isEmpty() ? null : all.get(0);
    }

    private WorldMsptSample sampleOf(World world) {
        if (!isActive() || world == null) return null;
        try { return tracker.sample(world); } catch (Throwable ignored) { return null; }
    }
}
