/*
 * Runs the plugin on a test server booted in Folia mode and checks its Folia paths: the platform
 * line at startup, per-region throttling of one player whose region lags, the doctor and per-world
 * MSPT readouts, and commands that must get by without the Bukkit scheduler. Each test boots
 * through boot, which writes the given config lines before the plugin loads. It then drives the
 * server with console commands and tick counts, and asserts on player view distances or on the
 * plain text of the output.
 */
package de.garberel.viewDistanceTweaks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The plugin's Folia paths, on the stand-in in Folia mode. */
class FoliaTest extends TestServer {

    /**
     * Passing true selects Folia mode; the server goes into the inherited field, so the base class
     * shuts it down after each test.
     */
    private void boot(String... configLines) {
        server = TestServer.start(folder, true, configLines);
    }

    @Test
    void startsOnTheRegionizedSchedulers() {
        boot("update-notify: false");
        assertTrue(TestServer.plain(server.console()).contains("Platform: Folia (regionized schedulers)"));
    }

    @Test
    void aSlowRegionThrottlesOnlyItsPlayerAndRecovers() {
        // The low thresholds let the lag set on Alex's region below count as overloaded, and
        // checks-before-increase 1 lets that region climb back after a single good check.
        boot("update-notify: false",
                "reactive-mode-settings:",
                "  increase-mspt-threshold: 3.0",
                "  decrease-mspt-threshold: 5.0",
                "region-throttling:",
                "  enabled: true",
                "  checks-before-increase: 1");
        server.run("join Alex world 0 0");
        // Bob joins far from Alex so that the two players sit in different regions and only Alex's
        // region carries the lag.
        server.run("join Bob world 2000 2000");
        server.run("regionlag Alex 8");
        server.tick(400);
        Player alex = player("Alex");
        Player bob = player("Bob");
        int world = Bukkit.getWorld("world").getViewDistance();
        assertTrue(alex.getViewDistance() < world, "Alex: " + alex.getViewDistance());
        assertEquals(world, bob.getViewDistance());
        // The --fixed status lists the per-player overrides: Alex's entry must carry the [REGION]
        // tag, and Bob, never throttled, must not be listed at all.
        String fixed = TestServer.plain(server.run("vdt status --fixed"));
        assertTrue(fixed.contains("Alex in world") && fixed.contains("[REGION]"), fixed);
        assertFalse(fixed.contains("Bob"), fixed);

        // Clearing the lag and ticking 1000 more must bring Alex back up to the world's own view
        // distance.
        server.run("regionlag Alex 0");
        server.tick(1000);
        assertEquals(world, alex.getViewDistance());
    }

    @Test
    void doctorReadsTheRegions() {
        boot("update-notify: false");
        server.run("join Alex world 0 0");
        server.tick(120);
        String doctor = TestServer.plain(server.run("vdt doctor"));
        assertTrue(doctor.contains("Folia (regionized schedulers)"), doctor);
        assertTrue(doctor.contains("player region reading(s); no tick variance on Folia"), doctor);
    }

    @Test
    void perWorldMsptIsMeasured() {
        // With per-world-mspt on, Folia's region tick times are read as measured values and
        // reported for each world.
        boot("update-notify: false", "per-world-mspt:", "  enabled: true");
        server.run("join Alex world 0 0");
        server.run("regionlag Alex 2");
        server.tick(200);
        String mspt = TestServer.plain(server.run("vdt mspt"));
        assertTrue(mspt.contains("folia/region-tick-times [measured]"), mspt);
        assertTrue(mspt.contains("world: "), mspt);
    }

    @Test
    void reloadCommandsAndPreGenerationRunWithoutTheBukkitScheduler() {
        // The stand-in's Bukkit scheduler refuses work in Folia mode, as Folia's does.
        boot("update-notify: false");
        // Reload, a timed override and pre-generation each schedule work; any call into the
        // refusing Bukkit scheduler would leave an Exception or [SEVERE] line in the log checked
        // at the end.
        server.run("vdt reload");
        server.run("vdt viewdistance 12 world --duration 1");
        server.run("vdt pregen start world_nether 2");
        // Pre-generation finishes after the command returns, so the test waits for its completion
        // line, bounded by 400, and prints the console if it fails.
        assertTrue(server.awaitLine("Pre-generation for world_nether complete", 400), TestServer.plain(server.console()));
        assertEquals(12, Bukkit.getWorld("world").getViewDistance());
        String log = String.join("\n", server.console());
        assertFalse(log.contains("Exception") || log.contains("[SEVERE]"), log);
    }

    /**
     * Finds a player by the name-based UUID of "OfflinePlayer:" plus the name, the scheme
     * offline-mode Bukkit servers use, because joins here are made by name only.
     */
    private static Player player(String name) {
        return Bukkit.getPlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }
}
