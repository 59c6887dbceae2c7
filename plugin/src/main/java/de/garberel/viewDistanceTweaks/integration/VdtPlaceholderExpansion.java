/*
 * Answers PlaceholderAPI requests for the viewdistancetweaks identifier by matching the lowercased
 * parameter against a fixed chain of exact names and then world-suffixed prefixes. Values come
 * from four places: the MSPT tracker (averages, TPS, deviation), the engine's per-world MSPT view
 * and chunk counts, the live World objects, and the per-world config settings. Each request is
 * computed fresh with no caching, and the first matching branch wins, so the order of checks
 * decides which key a parameter resolves to. Unknown parameters fall through to null.
 */
package de.garberel.viewDistanceTweaks.integration;

import de.garberel.viewDistanceTweaks.config.VdtConfig;
import de.garberel.viewDistanceTweaks.engine.DistanceEngine;
import de.garberel.viewDistanceTweaks.engine.MsptTracker;
import de.garberel.worldmspttracker.api.WorldMsptSample;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Soft-dependency PlaceholderAPI expansion.
 *
 * Identifier: viewdistancetweaks
 *
 * Common placeholders:
 *   %viewdistancetweaks_mspt%        -> average MSPT (2 decimals)
 *   %viewdistancetweaks_tps%         -> TPS (2 decimals)
 *   %viewdistancetweaks_mode%        -> configured adjustment mode
 *   %viewdistancetweaks_enabled%     -> true while the plugin is turned on
 *   %viewdistancetweaks_mspt_stddev% -> MSPT standard deviation (2 decimals)
 *
 * Colour helpers (legacy colour codes):
 *   %viewdistancetweaks_mspt_color%        -> &a/&e/&c depending on the mspt
 *                                             increase/decrease thresholds
 *   %viewdistancetweaks_tps_color%         -> colour by TPS bands
 *                                             (>=19 good, >=15 interim,
 *                                             below that bad)
 *   %viewdistancetweaks_mspt_stddev_color% -> colour by the configured
 *                                             variance threshold
 *
 * Default world (first loaded world, "0" if none):
 *   %viewdistancetweaks_sim_distance% / %viewdistancetweaks_simulation_distance%
 *   %viewdistancetweaks_view_distance%
 *
 * Chunk counts, summed over all worlds:
 *   %viewdistancetweaks_chunk_count% / %viewdistancetweaks_global_chunk_count%
 *   %viewdistancetweaks_ticking_chunk_count% / %viewdistancetweaks_global_tick_chunk_count%
 *   %viewdistancetweaks_nonticking_chunk_count% / %viewdistancetweaks_global_no_tick_chunk_count%
 *
 * Per-world MSPT:
 *   %viewdistancetweaks_per_world_mspt_state% -> per-world MSPT state summary
 *   %viewdistancetweaks_worst_world%          -> name of the busiest world
 *                                                ("unknown" if none)
 *   %viewdistancetweaks_worst_world_mspt%     -> that world's MSPT ("0.00" if
 *                                                none)
 *   %viewdistancetweaks_world_mspt_share_<world>% -> that world's share of the
 *                                                total MSPT, whole percent
 *                                                ("unknown" if not available)
 *   %viewdistancetweaks_world_mspt_<world>%   -> that world's MSPT
 *                                                (2 decimals)
 *
 * Per world:
 *   %viewdistancetweaks_sim_distance_<world>% /
 *   %viewdistancetweaks_simulation_distance_<world>% -> live simulation
 *                                                distance ("unknown" if the
 *                                                world doesn't exist)
 *   %viewdistancetweaks_view_distance_<world>% -> live view distance
 *                                                ("unknown" if the world
 *                                                doesn't exist)
 *   %viewdistancetweaks_min_sim_distance_<world>%,
 *   %viewdistancetweaks_max_sim_distance_<world>%,
 *   %viewdistancetweaks_min_view_distance_<world>%,
 *   %viewdistancetweaks_max_view_distance_<world>% -> configured limits
 *   %viewdistancetweaks_chunk_count_<world>%, 
 *   %viewdistancetweaks_ticking_chunk_count_<world>%,
 *   %viewdistancetweaks_nonticking_chunk_count_<world>% -> chunk counts
 *                                                ("0" if the world doesn't
 *                                                exist)
 *   %viewdistancetweaks_chunk_weight_<world>% -> configured chunk weight
 */
public final class VdtPlaceholderExpansion extends PlaceholderExpansion {

    /**
     * Dependencies are shared with the rest of the plugin and only read here, so placeholder
     * output follows config reloads and tracker updates without re-registering the expansion.
     */
    private final JavaPlugin plugin;
    private final VdtConfig config;
    private final MsptTracker msptTracker;
    private final DistanceEngine engine;

    public VdtPlaceholderExpansion(JavaPlugin plugin, VdtConfig config,
                                   MsptTracker msptTracker, DistanceEngine engine) {
        this.plugin = plugin;
        this.config = config;
        this.msptTracker = msptTracker;
        this.engine = engine;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "viewdistancetweaks";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "PluginAuthor";
    }

    @NotNull
    @Override
    public String getVersion() {
        // Reports the version from the plugin's description file rather than a constant, so it
        // changes with each build.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps PlaceholderAPI from unregistering this expansion when
        // PlaceholderAPI itself reloads, since it is registered by this plugin rather than
        // downloaded.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Only the branch matching uses the lowercased copy; world names are cut from the original
        // params so their case is preserved for Bukkit.getWorld, and each substring offset equals
        // the prefix length, so both strings line up.
        String p = params.toLowerCase();

        if (p.equals("mspt")) {
            return String.format("%.2f", msptTracker.getAverageMspt());
        }
        if (p.equals("tps")) {
            return String.format("%.2f", msptTracker.getTps());
        }

        if (p.equals("mode")) {
            return config.adjustmentMode;
        }

        if (p.equals("enabled")) {
            return String.valueOf(config.pluginEnabled);
        }

        if (p.equals("mspt_stddev")) {
            return String.format("%.2f", msptTracker.getMsptStdDev());
        }

        if (p.equals("mspt_color")) {
            double mspt = msptTracker.getAverageMspt();
            // Example with an increase threshold of 40 and a decrease threshold of 50: 35 ms gives
            // "&a", 45 ms gives "&e", 50 ms or more gives "&c".
            return mspt < config.increaseMsptThreshold ? "&a"
                    : mspt < config.decreaseMsptThreshold ? "&e" : "&c";
        }

        if (p.equals("tps_color")) {
            double tps = msptTracker.getTps();
            // The bands are fixed, not configured: 19.6 gives "&a", 18.5 gives "&e", 14.9 gives
            // "&c".
            return tps >= 19.0 ? "&a" : tps >= 15.0 ? "&e" : "&c";
        }

        if (p.equals("mspt_stddev_color")) {
            // Green below half the variance threshold, yellow below the
            // threshold, red above it.
            double stddev = msptTracker.getMsptStdDev();
            // With a threshold of 10, a deviation of 4 is green, 7 is yellow and 12 is red.
            double threshold = config.msptVarianceThreshold;
            return stddev < threshold * 0.5 ? "&a"
                    : stddev < threshold ? "&e" : "&c";
        }

        // Resolved only after the parameter-free tracker keys have been tried, so those keys never
        // touch the world list; the first entry of Bukkit.getWorlds() is treated as the default
        // world.
        World defaultWorld = Bukkit.getWorlds().isEmpty() ? null
                : Bukkit.getWorlds().get(0);

        if (p.equals("sim_distance") || p.equals("simulation_distance")) {
            return defaultWorld == null ? "0" : String.valueOf(defaultWorld.getSimulationDistance());
        }
        if (p.equals("view_distance")) {
            return defaultWorld == null ? "0" : String.valueOf(defaultWorld.getViewDistance());
        }

        if (p.equals("chunk_count") || p.equals("global_chunk_count")) {
            int total = 0;
            for (World w : Bukkit.getWorlds()) {
                // countChunks returns a two-element split that these keys read as index 0 for
                // ticking chunks and index 1 for non-ticking ones, so the total is their sum; each
                // call re-counts every world with that world's own settings.
                int[] split = engine.countChunks(w, config.getSettings(w.getName()));
                total += split[0] + split[1];
            }
            return String.valueOf(total);
        }
        if (p.equals("ticking_chunk_count") || p.equals("global_tick_chunk_count")) {
            int total = 0;
            for (World w : Bukkit.getWorlds()) {
                total += engine.countChunks(w, config.getSettings(w.getName()))[0];
            }
            return String.valueOf(total);
        }
        if (p.equals("nonticking_chunk_count") || p.equals("global_no_tick_chunk_count")) {
            int total = 0;
            for (World w : Bukkit.getWorlds()) {
                total += engine.countChunks(w, config.getSettings(w.getName()))[1];
            }
            return String.valueOf(total);
        }

        if (p.equals("per_world_mspt_state")) {
            // The summary text is produced entirely by the engine's per-world MSPT component and
            // passed through unchanged.
            return engine.perWorldMspt().describe();
        }
        if (p.equals("worst_world")) {
            WorldMsptSample sample = engine.perWorldMspt().worstWorld();
            return sample == null ? "unknown" : sample.world().getName();
        }
        if (p.equals("worst_world_mspt")) {
            WorldMsptSample sample = engine.perWorldMspt().worstWorld();
            return sample == null ? "0.00" : String.format("%.2f", sample.mspt());
        }
        // Must stay ahead of the world_mspt_ check, because that shorter prefix also matches every
        // share key and would read "share_<world>" as a world name.
        if (p.startsWith("world_mspt_share_")) {
            World w = Bukkit.getWorld(params.substring("world_mspt_share_".length()));
            if (w == null) return "unknown";
            double share = engine.perWorldMspt().shareOf(w);
            // A negative share signals that no value is available; otherwise a share of 0.427
            // prints as "43".
            return share < 0.0 ? "unknown" : String.format("%.0f", share * 100.0);
        }
        if (p.startsWith("world_mspt_")) {
            World w = Bukkit.getWorld(params.substring("world_mspt_".length()));
            if (w == null) return "unknown";
            // The global average MSPT is passed along as a second argument for the engine to use
            // when computing this world's value.
            return String.format("%.2f",
                engine.perWorldMspt().rawMspt(w, msptTracker.getAverageMspt()));
        }

        if (p.startsWith("sim_distance_") || p.startsWith("simulation_distance_")) {
            // "simulation_" does not begin with "sim_", so this test picks the right prefix length
            // for each of the two spellings.
            String worldName = p.startsWith("sim_")
                    ? params.substring("sim_distance_".length())
                    : params.substring("simulation_distance_".length());
            World w = Bukkit.getWorld(worldName);
            return w == null ? "unknown" : String.valueOf(w.getSimulationDistance());
        }
        if (p.startsWith("view_distance_")) {
            World w = Bukkit.getWorld(params.substring("view_distance_".length()));
            return w == null ? "unknown" : String.valueOf(w.getViewDistance());
        }
        if (p.startsWith("min_sim_distance_")) {
            // These four limit keys and chunk_weight_ look up settings by the raw suffix without
            // checking that such a world is loaded, so the output for an unknown name is whatever
            // getSettings returns for it.
            return String.valueOf(config.getSettings(params.substring("min_sim_distance_".length())).minSimDistance);
        }
        if (p.startsWith("max_sim_distance_")) {
            return String.valueOf(config.getSettings(params.substring("max_sim_distance_".length())).maxSimDistance);
        }
        if (p.startsWith("min_view_distance_")) {
            return String.valueOf(config.getSettings(params.substring("min_view_distance_".length())).minViewDistance);
        }
        if (p.startsWith("max_view_distance_")) {
            return String.valueOf(config.getSettings(params.substring("max_view_distance_".length())).maxViewDistance);
        }
        // Checked after the ticking and non-ticking global keys have been ruled out by exact
        // match; a startsWith test on "chunk_count_" cannot match the longer ticking_ or
        // nonticking_ forms.
        if (p.startsWith("chunk_count_")) {
            World w = Bukkit.getWorld(params.substring("chunk_count_".length()));
            if (w == null) return "0";
            int[] split = engine.countChunks(w, config.getSettings(w.getName()));
            return String.valueOf(split[0] + split[1]);
        }
        if (p.startsWith("ticking_chunk_count_")) {
            World w = Bukkit.getWorld(params.substring("ticking_chunk_count_".length()));
            return w == null ? "0"
                    : String.valueOf(engine.countChunks(w, config.getSettings(w.getName()))[0]);
        }
        if (p.startsWith("nonticking_chunk_count_")) {
            World w = Bukkit.getWorld(params.substring("nonticking_chunk_count_".length()));
            return w == null ? "0"
                    : String.valueOf(engine.countChunks(w, config.getSettings(w.getName()))[1]);
        }
        if (p.startsWith("chunk_weight_")) {
            return String.valueOf(config.getSettings(params.substring("chunk_weight_".length())).chunkWeight);
        }
        // A null return tells PlaceholderAPI that the placeholder is not recognised, so the text
        // appears unreplaced.
        return null;
    }
}
