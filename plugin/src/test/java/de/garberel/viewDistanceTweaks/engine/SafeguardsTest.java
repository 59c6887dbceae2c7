/*
 * Boots a StandInServer with the safeguard settings under test, drives load with the lag, gen,
 * join and move commands, and reads the results back from the worlds listing, vdt status and vdt
 * history. The QUIET base sets thresholds that keep the reactive adjuster from moving distances on
 * its own, so a change seen comes from a safeguard; the two-argument start helper appends each
 * test's lines after a base list. The preloading tests share walkOneChunkEast, whose 5 x 5 client
 * view yields the chunk counts the asserts expect.
 */
package de.garberel.viewDistanceTweaks.engine;

import static de.garberel.viewDistanceTweaks.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.garberel.viewDistanceTweaks.TestServer;
import standin.server.StandInServer;

/** The chunk-generation, emergency-relief and memory safeguards, and predictive preloading. */
class SafeguardsTest extends TestServer {

    /** Checks every 20 ticks from the start; reactive thresholds that neither raise nor lower on their own. */
    private static final List<String> QUIET = List.of("update-notify: false", "start-delay: 0", "ticks-per-check: 20",
            "adjustment-mode: reactive",
            "reactive-mode-settings:", "  increase-mspt-threshold: 0.0", "  decrease-mspt-threshold: 1000.0");

    @Test
    void generationHoldsViewAtTheEmergencyDistance() {
        // min-mspt 0 lets the safeguard act at any load; the radius 5 square is 11 x 11 = 121
        // chunks, generated within one 20-tick check, which history reports as 121 chunks/s.
        server = start(QUIET, "chunk-generation-safeguard:", "  min-mspt: 0", "  emergency-view-distance: 8");
        server.run("gen world 0 0 5");
        server.tick(21);
        assertTrue(world("world").contains("sim 8, view 8"), world("world"));
        String history = plain(server.run("vdt history"));
        assertTrue(history.contains("decrease: terrain generation (121 chunks/s)"), history);
    }

    @Test
    void generationOnAnIdleServerChangesNothing() {
        // With min-mspt 1000 the idle server is below the bar, so the same generation leaves sim
        // and view at 10.
        server = start(QUIET, "chunk-generation-safeguard:", "  min-mspt: 1000", "  emergency-view-distance: 8");
        server.run("gen world 0 0 5");
        server.tick(20);
        assertTrue(world("world").contains("sim 10, view 10"), world("world"));
    }

    @Test
    void reliefClearsWeatherFreezesDaylightAndRestoresOnRecovery() {
        server = relief();
        // 30 ms ticks are above the decrease threshold of 15 that relief() sets, which turns
        // relief on.
        server.run("lag 30");
        server.tick(60);
        assertTrue(world("world").contains("weather clear, doDaylightCycle false"), world("world"));
        assertTrue(plain(server.run("vdt status")).contains("Emergency relief active in: world"));
        server.run("lag 0");
        assertTrue(server.awaitLine("[world] Emergency relief lifted", 300));
        assertTrue(world("world").contains("weather thunder, doDaylightCycle true"), world("world"));
    }

    @Test
    void reliefStaysBetweenTheRecoveryAndDecreaseThresholds() {
        server = relief();
        server.run("lag 30");
        server.tick(60);
        // 11 ms sits above the recovery bar of 8 but below the decrease bar of 15, so after 150
        // ticks relief must still hold.
        server.run("lag 11");
        server.tick(150);
        assertTrue(world("world").contains("weather clear, doDaylightCycle false"), world("world"));
    }

    @Test
    void disablingThePluginRestoresRelief() {
        server = relief();
        server.run("lag 30");
        server.tick(60);
        assertTrue(world("world").contains("doDaylightCycle false"), world("world"));
        server.shutdown();
        // Shutdown disables the plugin, which must hand back thunder and the daylight cycle; the
        // listing is read after shutdown and before server is cleared.
        List<String> worlds = server.run("worlds");
        server = null;
        assertTrue(worlds.get(0).contains("weather thunder, doDaylightCycle true"), worlds.get(0));
    }

    @Test
    void lowFreeHeapBlocksIncreasesAndPreloading() {
        // Live heap above 5% of the limit puts free heap under the highest threshold allowed, 95%.
        List<byte[]> ballast = new ArrayList<>();
        // Allocates 8 MiB arrays until 8% of the maximum heap is held, past the 5% the check
        // needs.
        for (long held = 0; held < Runtime.getRuntime().maxMemory() / 100 * 8; held += 1 << 23) ballast.add(new byte[1 << 23]);
        // Thresholds of 1000 and 2000 would raise distances after one passed check, so only the
        // memory safeguard can keep them at 4 and 6.
        server = start(List.of("update-notify: false", "start-delay: 0", "ticks-per-check: 20",
                "adjustment-mode: reactive", "passed-checks-for-increase: 1",
                "reactive-mode-settings:", "  increase-mspt-threshold: 1000.0", "  decrease-mspt-threshold: 2000.0"),
                "memory-safeguard:", "  min-free-percent: 95.0", "predictive-preloading:", "  enabled: true",
                "  lookahead-chunks: 8", "  allow-generation: true");
        server.run("setdistance world 4 6");
        walkOneChunkEast();
        assertTrue(world("world").contains("sim 4, view 6"), world("world"));
        // 30 is the 25 chunks around the start plus 5 for the step east; preloading adds none
        // while free heap is low.
        assertTrue(world("world").contains("generated 30"), world("world"));
        assertTrue(plain(server.run("vdt status")).contains("increases blocked"));
        // Held to the end.
        assertFalse(ballast.isEmpty());
    }

    @Test
    void preloadingGeneratesChunksAheadOfAMovingPlayer() {
        server = start(List.of("update-notify: false"), "predictive-preloading:", "  enabled: true",
                "  lookahead-chunks: 8", "  max-chunks-per-cycle: 8", "  allow-generation: true");
        walkOneChunkEast();
        // 25 around the start, 5 for the step, 6 ahead beyond what the player holds.
        assertTrue(world("world").contains("generated 36"), world("world"));
    }

    @Test
    void preloadingStopsAtTheCycleCap() {
        server = start(List.of("update-notify: false"), "predictive-preloading:", "  enabled: true",
                "  lookahead-chunks: 8", "  max-chunks-per-cycle: 4", "  allow-generation: true");
        walkOneChunkEast();
        // The same walk with a cap of 4 per cycle ends below the 36 of the run capped at 8.
        assertTrue(world("world").contains("generated 32"), world("world"));
    }

    /** A player who holds a radius of 2 chunks moves one chunk east between two preload cycles (every 10 ticks). */
    private void walkOneChunkEast() {
        // Block 8,8 lies in chunk 0,0, and a view radius of 2 loads its 5 x 5 = 25 chunks; block
        // 24,8 lies in chunk 1,0, which adds a new column of 5.
        server.run("join Alex world 8 8");
        server.run("clientview Alex 2");
        server.tick(10);
        server.run("move Alex world 24 8");
        server.tick(15);
    }

    private StandInServer relief() {
        StandInServer s = start(List.of("update-notify: false", "start-delay: 0", "ticks-per-check: 20",
                "adjustment-mode: reactive",
                "reactive-mode-settings:", "  increase-mspt-threshold: 0.0", "  decrease-mspt-threshold: 15.0",
                "  mspt-tracker-settings:", "    collection-period: 20"),
                "emergency-relief:", "  enabled: true", "  recover-below-mspt: 8.0");
        // Distances start below their maximum and the weather is set to thunder, giving relief
        // something to clear and later restore.
        s.run("setdistance world 4 6");
        s.run("weather world thunder");
        return s;
    }

    private StandInServer start(List<String> base, String... more) {
        List<String> lines = new ArrayList<>(base);
        lines.addAll(List.of(more));
        return TestServer.start(folder, lines.toArray(String[]::new));
    }

    /** The world's line of the host's {@code worlds} listing. */
    private String world(String name) {
        // Matches the name plus a colon, so "world" does not also match world_nether or
        // world_the_end.
        return server.run("worlds").stream().filter(l -> l.startsWith(name + ":")).findFirst().orElse("");
    }
}
