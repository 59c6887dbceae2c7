/*
 * Covers the plugin's enable and disable paths on a test server: the files and the log line of a
 * first start, the upgrade of an older config.yml with its backup, and the world state put back on
 * shutdown. Tests boot through TestServer.start, then read the data folder, the console and /vdt
 * status, and compare them with the shipped resources or with exact text.
 */
package de.garberel.viewDistanceTweaks;

import static de.garberel.viewDistanceTweaks.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** Enable and disable: the files written on first start, the upgrade of an older config.yml, and what stop puts back. */
class LifecycleTest extends TestServer {

    @Test
    void firstStartWritesItsFilesRegistersCommandListenersAndTickAndLogsModeAndPlatform() throws IOException {
        // No config lines are given, so the plugin writes both files itself, and they must equal
        // the shipped resources character for character.
        server = TestServer.start(folder);
        File data = TestServer.dataFolder(folder);
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")),
                Files.readString(new File(data, "config.yml").toPath()));
        assertEquals(Files.readString(Path.of("src/main/resources/messages.yml")),
                Files.readString(new File(data, "messages.yml").toPath()));
        assertTrue(server.console().contains("[INFO] [ViewDistanceTweaks] ViewDistanceTweaks started. Mode: mixed"
                + " | Plugin active: true | Platform: Paper/Bukkit (main-thread scheduler)"));

        // Right after enabling, the first check is 120s away; after the 200 ticks here and the 20
        // below, 220 ticks at 20 per second is 11 s, leaving 109s.
        assertTrue(plain(server.run("vdt status")).contains("| Next check: 120s"));
        server.tick(200);
        // Generating chunks around 0,0 with 3 gives the 49/s asserted below, which is (2·3+1)² =
        // 49 chunks.
        server.run("gen world 0 0 3");
        server.tick(20);
        String status = plain(server.run("vdt status"));
        assertTrue(status.contains("| Chunk gen: 49/s | Next check: 109s"), status);
    }

    @Test
    void anOlderConfigIsUpgradedOnStart() throws IOException {
        // Version 3 with ticks-per-check 600 and passed-checks-for-increase 3 still at their old
        // defaults, so both are moved to the new defaults; start-delay 0 is the user's own and
        // stays.
        String old = "version: 3\nstart-delay: 0\nticks-per-check: 600\npassed-checks-for-increase: 3\nupdate-notify: false\n";
        File data = TestServer.dataFolder(folder);
        Files.createDirectories(data.toPath());
        Files.writeString(new File(data, "config.yml").toPath(), old);
        server = TestServer.start(folder);

        String log = plain(server.console());
        assertTrue(log.contains("Moved 2 setting(s) from the old default to the new one: ticks-per-check, "
                + "passed-checks-for-increase."), log);
        assertTrue(log.contains("missing block(s) to config.yml: auto-update, idle-pregeneration,"), log);
        String upgraded = Files.readString(new File(data, "config.yml").toPath());
        // The upgraded file must carry the current version 8, the retuned values and the added
        // region-throttling block.
        assertTrue(upgraded.startsWith("version: 8\n") && upgraded.contains("\nticks-per-check: 200 ")
                && upgraded.contains("\npassed-checks-for-increase: 9") && upgraded.contains("\nregion-throttling:\n"), upgraded);
        // The backup holds the old text exactly as it was before the upgrade.
        assertEquals(old, Files.readString(new File(data, "config.yml.bak").toPath()));
        // start-delay 0 survives and ticks-per-check is now 200, so the first check is 200 / 20 =
        // 10s away.
        assertTrue(plain(server.run("vdt status")).contains("world | Sim: 10 | View: 10 | Ticking: 0 | Non-Ticking: 0 | Next check: 10s"));
    }

    @Test
    void stopRestoresWhatEmergencyReliefChanged() {
        // Every world already sits at its minimum, so an overloaded check can only engage relief.
        server = TestServer.start(folder, "update-notify: false", "start-delay: 0", "ticks-per-check: 20",
                "adjustment-mode: reactive",
                "reactive-mode-settings:", "  increase-mspt-threshold: 2.0", "  decrease-mspt-threshold: 5.0",
                "  mspt-tracker-settings:", "    collection-period: 1",
                "world-settings:", "  default:", "    simulation-distance:", "      min-simulation-distance: 10",
                "    view-distance:", "      min-view-distance: 10",
                "emergency-relief:", "  enabled: true", "  recover-below-mspt: 1.0");
        World world = server.getWorld("world");
        // Thunder is set first so that relief has weather to clear; lag 40 pushes MSPT past the
        // 5.0 decrease threshold, and 21 ticks pass one 20-tick check.
        server.run("weather world thunder");
        server.run("lag 40");
        server.tick(21);
        // Relief has stopped the thunder and the daylight cycle, and shutdown must restore both.
        assertFalse(world.isThundering());
        assertFalse(world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE));

        // The field is cleared before the shutdown so the after-each hook does not shut the server
        // down a second time; the local reference keeps the world and the console readable
        // afterwards.
        StandInServer stopped = server;
        server = null;
        stopped.shutdown();
        assertTrue(world.isThundering());
        assertTrue(world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE));
        assertTrue(stopped.console().contains("[INFO] [ViewDistanceTweaks] ViewDistanceTweaks disabled."));
    }
}
