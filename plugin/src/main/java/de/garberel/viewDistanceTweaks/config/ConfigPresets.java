/*
 * Builds a fixed table of named scenario presets, each a flat map from dotted config paths to
 * values, filled once by the static block when the class is initialized. Insertion-ordered maps
 * keep both the preset order and each preset's key order stable.
 */
package de.garberel.viewDistanceTweaks.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values each scenario preset sets. Scenario presets leave the master
 * switch alone.
 */
public final class ConfigPresets {
    /**
     * The class holds only static data, so it is never instantiated.
     */
    private ConfigPresets() {}

    /** Preset name -> (config path -> value). Order is the listing order. */
    public static final Map<String, Map<String, Object>> PRESETS = new LinkedHashMap<>();

    static {
        // Small servers: generous caps, never reduce below the player count.
        Map<String, Object> small = new LinkedHashMap<>();
        small.put("adjustment-mode", "mixed");
        // Decimal literals are stored as Double and whole numbers as Integer, so anyone reading a
        // value gets exactly that boxed type.
        small.put("reactive-mode-settings.increase-mspt-threshold", 35.0);
        // Each preset keeps the increase threshold below the decrease threshold: 35.0 < 45.0 here,
        // 38.0 < 44.0 and 35.0 < 42.0 in the others.
        small.put("reactive-mode-settings.decrease-mspt-threshold", 45.0);
        small.put("proactive-mode-settings.global-ticking-chunk-count-target", 8000);
        small.put("proactive-mode-settings.global-non-ticking-chunk-count-target", 9000);
        small.put("world-settings.default.simulation-distance.max-simulation-distance", 12);
        small.put("world-settings.default.view-distance.max-view-distance", 20);
        // Only small-server sets this key; the other two presets omit it.
        small.put("world-settings.default.never-reduce-below-players", true);
        PRESETS.put("small-server", small);

        // Large networks: tighter chunk targets and lower caps.
        Map<String, Object> large = new LinkedHashMap<>();
        large.put("adjustment-mode", "mixed");
        large.put("reactive-mode-settings.increase-mspt-threshold", 38.0);
        large.put("reactive-mode-settings.decrease-mspt-threshold", 44.0);
        // The step is 2 here and 3 in performance-first, while small-server leaves it out.
        large.put("reactive-mode-settings.max-decrease-step", 2);
        large.put("reactive-mode-settings.prioritize-simulation-distance", true);
        large.put("proactive-mode-settings.global-ticking-chunk-count-target", 4000);
        large.put("proactive-mode-settings.global-non-ticking-chunk-count-target", 5000);
        // Caps shrink across the presets: simulation distance 12, 8 and 6, view distance 20, 12
        // and 8.
        large.put("world-settings.default.simulation-distance.max-simulation-distance", 8);
        large.put("world-settings.default.view-distance.max-view-distance", 12);
        PRESETS.put("large-network", large);

        // Performance first: reactive mode, low caps and larger decrease steps.
        Map<String, Object> performance = new LinkedHashMap<>();
        performance.put("adjustment-mode", "reactive");
        performance.put("reactive-mode-settings.increase-mspt-threshold", 35.0);
        performance.put("reactive-mode-settings.decrease-mspt-threshold", 42.0);
        performance.put("reactive-mode-settings.max-decrease-step", 3);
        performance.put("reactive-mode-settings.prioritize-simulation-distance", true);
        // Only performance-first sets a variance threshold, which sits one level deeper, under the
        // MSPT tracker settings.
        performance.put("reactive-mode-settings.mspt-tracker-settings.mspt-variance.variance-threshold", 6.0);
        performance.put("world-settings.default.simulation-distance.max-simulation-distance", 6);
        performance.put("world-settings.default.view-distance.max-view-distance", 8);
        PRESETS.put("performance-first", performance);
    }
}
