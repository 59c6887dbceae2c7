package de.garberel.viewDistanceTweaks.metrics;

import de.garberel.viewDistanceTweaks.config.VdtConfig;
import de.garberel.viewDistanceTweaks.engine.DistanceEngine;
import de.garberel.viewDistanceTweaks.engine.MsptTracker;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats metrics with a few charts read from the plugin's state. Whether anything is sent is
 * decided by bStats itself, from plugins/bStats/config.yml.
 */
public final class BStatsSetup {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private BStatsSetup() {}

    /**
     * Starts bStats. Any failure, including a missing or broken bStats class, is logged and
     * swallowed: metrics never stop the plugin from enabling.
     */
    public static void setup(JavaPlugin plugin, int serviceId, VdtConfig config,
                             MsptTracker msptTracker, DistanceEngine engine) {
        try {
            Metrics metrics = new Metrics(plugin, serviceId);
            // The charts are read whenever bStats submits, so a reload shows up in the next one.
            metrics.addCustomChart(new SimplePie("adjustment_mode", () -> config.adjustmentMode));
            metrics.addCustomChart(new SimplePie("plugin_enabled", () -> String.valueOf(config.pluginEnabled)));
            metrics.addCustomChart(new SimplePie("average_mspt", () -> msptRange(msptTracker.getAverageMspt())));
            metrics.addCustomChart(new SimplePie("pre_generation",
                    () -> engine.preGenerator().isRunning() ? "running" : "idle"));
        } catch (Exception | LinkageError e) {
            plugin.getLogger().warning("bStats could not be started (" + e + "). The plugin runs on without metrics.");
        }
    }

    /** Buckets of 10 ms up to 50, so the chart shows how loaded servers are without exact figures. */
    private static String msptRange(double mspt) {
        if (mspt >= 50) return "50+";
        int low = (int) (mspt / 10) * 10;
        return low + "-" + (low + 10);
    }
}
