/*
 * Tests VdtConfig.load on the shipped config.yml. Its values must equal the built-in defaults
 * loaded from an empty configuration, out-of-range or odd values must be clamped or normalised,
 * and profiles must apply on top of the loaded base without stacking. shipped reads the file from
 * the source tree, and load runs a fresh VdtConfig over one configuration.
 */
package de.garberel.viewDistanceTweaks.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class VdtConfigTest {

    private static final Logger LOG = Logger.getLogger("VdtConfigTest");

    static YamlConfiguration shipped() {
        return YamlConfiguration.loadConfiguration(new File("src/main/resources/config.yml"));
    }

    private static VdtConfig load(YamlConfiguration cfg) {
        VdtConfig config = new VdtConfig();
        config.load(cfg, LOG);
        return config;
    }

    @Test
    void shippedFileHoldsTheBuiltInDefaults() throws IllegalAccessException {
        // The same loader runs once over the shipped file and once over an empty configuration,
        // where every value falls back to its built-in default.
        VdtConfig fromFile = load(shipped());
        VdtConfig builtIn = load(new YamlConfiguration());
        // Compares every public instance field by reflection, so a new public field is covered
        // without editing this test; worldSettingsMap is skipped and its default entry is compared
        // field by field below.
        for (Field f : VdtConfig.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("worldSettingsMap")) continue;
            assertEquals(f.get(builtIn), f.get(fromFile), f.getName());
        }
        for (Field f : WorldSettings.class.getFields()) {
            assertEquals(f.get(builtIn.getSettings("default")), f.get(fromFile.getSettings("default")), "world-settings." + f.getName());
        }
    }

    @Test
    void loadClampsOutOfRangeValues() {
        YamlConfiguration cfg = shipped();
        // Each value below lies outside its range: 5 is raised to 20, 500 is cut to 100, 0 becomes
        // 1, -5 becomes 0.0 and 64 is cut to 32.
        cfg.set("ticks-per-check", 5);
        // YAML reads an unquoted off as the boolean false, and load must turn it back into the
        // mode "off".
        cfg.set("adjustment-mode", false);  // unquoted off
        cfg.set("reactive-mode-settings.min-increase-step", 0);
        cfg.set("reactive-mode-settings.mspt-tracker-settings.mspt-variance.sample-window", 500);
        cfg.set("chunk-generation-safeguard.min-mspt", -5);
        cfg.set("region-throttling.min-view-distance", 64);
        cfg.set("region-throttling.checks-before-increase", 0);
        // The URL is trimmed and loses its trailing slash.
        cfg.set("report-upload.url", " https://reports.example/ ");
        cfg.set("world-settings.default.view-distance.min-view-distance", 10);
        // A max of 8 below the min of 10 is raised to 10.
        cfg.set("world-settings.default.view-distance.max-view-distance", 8);
        // The prefix is trimmed, lowercased and ends with a dot.
        cfg.set("per-player-fixed-view-distance.permission-prefix", " VDT.Fixed ");
        VdtConfig config = load(cfg);

        assertEquals(20, config.ticksPerCheck);
        assertEquals("off", config.adjustmentMode);
        assertEquals(1, config.minIncreaseStep);
        assertEquals(100, config.msptVarianceSampleWindow);
        assertEquals(0.0, config.chunkGenMinMspt);
        assertEquals(32, config.regionMinViewDistance);
        assertEquals(1, config.regionChecksBeforeIncrease);
        assertEquals("https://reports.example", config.reportUrl);
        assertEquals(10, config.getSettings("default").maxViewDistance);
        assertEquals("vdt.fixed.", config.perPlayerFixedViewPermPrefix);
    }

    @Test
    void profilesApplyOnTheLoadedBaseAndNeverStack() {
        YamlConfiguration cfg = shipped();
        // The profile key is stored as Event and applied below as EVENT, so profile names match
        // regardless of case.
        cfg.set("profiles.Event", Map.of("decrease-mspt-threshold", 42.0, "max-view-distance-cap", 0));
        cfg.set("profiles.night", Map.of("max-decrease-step", 1));
        VdtConfig config = load(cfg);

        assertTrue(config.applyProfile("EVENT", LOG));
        assertEquals(42.0, config.decreaseMsptThreshold);
        // A cap of 0 comes out as 2, the lowest distance allowed.
        assertEquals(2, config.profileMaxViewCap);

        assertTrue(config.applyProfile("night", LOG));
        // night does not set the decrease threshold, so it falls back to the file's 47.0 and the
        // cap returns to -1, instead of keeping event's values.
        assertEquals(47.0, config.decreaseMsptThreshold);
        assertEquals(-1, config.profileMaxViewCap);
        assertEquals(1, config.maxDecreaseStep);

        // An unknown name changes nothing; normal restores the file's values.
        assertFalse(config.applyProfile("missing", LOG));
        // The failed switch leaves night as the active profile.
        assertEquals("night", config.activeProfile);
        assertTrue(config.applyProfile("normal", LOG));
        // Switching to normal puts back the file's max-decrease-step of 4.
        assertEquals(4, config.maxDecreaseStep);
    }
}
