/*
 * Registers bStats metrics for the owning plugin, but only when enabled and the plugin id is above
 * zero. It adds two pie charts: one for the server platform and one for whether the core's cost is
 * measured or estimated. Shutdown tears the Metrics instance down and clears the field, so calling
 * it twice, or without a prior start, does nothing.
 */
package de.garberel.viewdistancetweaks.libs.worldmspttracker.metrics;

import de.garberel.viewdistancetweaks.libs.worldmspttracker.Platform;
import de.garberel.viewdistancetweaks.libs.worldmspttracker.TrackerCore;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.plugin.Plugin;

public final class TrackerMetrics {

    private static final int PLUGIN_ID = 0;

    private final Plugin owner;
    private final TrackerCore core;
    private final boolean enabled;

    private Metrics metrics;

    public TrackerMetrics(Plugin owner, TrackerCore core, boolean enabled) {
        this.owner = owner;
        this.core = core;
        this.enabled = enabled;
    }

    public void start() {
        if (!enabled) {
            return;
        }
        // Metrics stay off while no bStats id is configured.
        if (PLUGIN_ID > 0) {
            metrics = new Metrics(owner, PLUGIN_ID);

            // The lambdas run each time bStats collects the chart, so they report the platform and
            // the core's exactness as they are then, not as they were at start.
            metrics.addCustomChart(new SimplePie("platform", () -> Platform.current().name().toLowerCase()));
            metrics.addCustomChart(new SimplePie("cost_measurement", () -> core.exact() ? "measured" : "estimated"));
        }
    }

    public void shutdown() {
        if (metrics != null) {
            try {
                metrics.shutdown();
            } catch (RuntimeException | LinkageError ignored) {
                // bStats must never take the host plugin down with it.
            }
            // Cleared even when shutdown threw, so a repeated shutdown call skips the block.
            metrics = null;
        }
    }
}
