/*
 * Tests ConfigUpgrader.upgrade, with the shipped config.yml as the target at version 8. An older
 * file must gain its missing blocks, have settings still at old defaults moved to the new defaults
 * while user-set values stay, and be backed up first. The shipped file itself must come through
 * with no change and no backup. The upgraded file is then loaded through VdtConfig to check the
 * values the plugin would read.
 */
package de.garberel.viewDistanceTweaks.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigUpgraderTest {

    /**
     * Must match the version line of the shipped config.yml; LifecycleTest also expects version 8
     * after an upgrade.
     */
    private static final int VERSION = 8;

    @TempDir
    Path dir;

    private static String shippedText() throws IOException {
        return Files.readString(Path.of("src/main/resources/config.yml"));
    }

    @Test
    void olderFileGetsMissingBlocksAndRetunedDefaultsButKeepsUserValues() throws IOException {
        // ticks-per-check 600, passed-checks-for-increase 3, collection-period 1200 and some
        // safeguard values are old defaults; enabled false, the 35.0 threshold and the threshold
        // of 12 are user values that must survive.
        String old = """
                version: 3
                enabled: false
                ticks-per-check: 600
                passed-checks-for-increase: 3
                reactive-mode-settings:
                  increase-mspt-threshold: 35.0
                  mspt-tracker-settings:
                    collection-period: 1200
                chunk-generation-safeguard:
                  enabled: false
                  chunks-per-second-threshold: 12
                  emergency-view-distance: -1
                  min-mspt: 20
                """;
        Path file = dir.resolve("config.yml");
        Files.writeString(file, old);

        ConfigUpgrader.Result result = ConfigUpgrader.upgrade(file, shippedText(), VERSION);

        assertNull(result.failure());
        assertTrue(result.versionBumped());
        // The added list names whole new blocks and single new keys inside blocks that already
        // exist.
        assertTrue(result.added().containsAll(List.of("region-throttling", "report-upload",
                "reactive-mode-settings.min-increase-step", "chunk-generation-safeguard.lock-increase-during-gen")));
        // The retuned list must hold exactly these six settings, in this order.
        assertEquals(List.of("ticks-per-check", "passed-checks-for-increase", "reactive-mode-settings.collection-period",
                "chunk-generation-safeguard.enabled", "chunk-generation-safeguard.emergency-view-distance",
                "chunk-generation-safeguard.min-mspt"), result.retuned());
        assertEquals(old, Files.readString(dir.resolve("config.yml.bak")));

        VdtConfig config = new VdtConfig();
        config.load(YamlConfiguration.loadConfiguration(file.toFile()), Logger.getLogger("ConfigUpgraderTest"));
        assertFalse(config.pluginEnabled);
        // The retuned defaults are in effect: 600 became 200 and 3 became 9.
        assertEquals(200, config.ticksPerCheck);
        assertEquals(9, config.passedChecksForIncrease);
        assertEquals(35.0, config.increaseMsptThreshold);
        assertEquals(200, config.msptCollectionPeriod);
        assertEquals(12, config.chunkGenPerSecondThreshold);
        assertEquals(30.0, config.chunkGenMinMspt);
        // Comes from the region-throttling block the upgrade added.
        assertEquals(6, config.regionChecksBeforeIncrease);
    }

    @Test
    void shippedFileNeedsNoUpgrade() throws IOException {
        Path file = dir.resolve("config.yml");
        Files.writeString(file, shippedText());

        // A file already equal to the shipped text changes nothing, and no backup is written.
        assertFalse(ConfigUpgrader.upgrade(file, shippedText(), VERSION).changedAnything());
        assertFalse(Files.exists(dir.resolve("config.yml.bak")));
    }
}
