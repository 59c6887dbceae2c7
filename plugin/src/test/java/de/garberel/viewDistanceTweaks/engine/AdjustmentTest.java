/*
 * Drives a scripted test server through the plugin's automatic distance adjustment and checks the
 * distances that result. Each test boots through start, which lays its own keys over BASE, then
 * uses host commands (lag, join, perm, clientview), advances ticks and reads world distances,
 * console output or the /vdt history, simulate and status replies. BASE turns off prediction,
 * variance and the generation safeguard, so a test sees only the feature it switches on. Tests
 * that set a very large start-delay never let a check run and read the dry run of /vdt simulate
 * instead.
 */
package de.garberel.viewDistanceTweaks.engine;

import static de.garberel.viewDistanceTweaks.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import de.garberel.viewDistanceTweaks.TestServer;

/** Automatic adjustment through the plugin's own checks: the modes, their gates, clamps, revert and startup grace. */
class AdjustmentTest extends TestServer {

    /** A check every 20 ticks from tick 21; an idle server is below 4 ms, `lag 40` is above 5 ms. */
    private static final Object[] BASE = {
            "update-notify", false, "start-delay", 0, "ticks-per-check", 20, "passed-checks-for-increase", 1,
            "reactive-mode-settings.increase-mspt-threshold", 4.0,
            "reactive-mode-settings.decrease-mspt-threshold", 5.0,
            "reactive-mode-settings.mspt-tracker-settings.collection-period", 1,
            "reactive-mode-settings.mspt-tracker-settings.mspt-prediction.enabled", false,
            "reactive-mode-settings.mspt-tracker-settings.mspt-variance.enabled", false,
            "chunk-generation-safeguard.enabled", false};

    @Test
    void reactiveFollowsTheMeasuredMspt() {
        // The first check at tick 21 measures well above the 5 ms decrease threshold and drops
        // both distances by four, from 10 to 6.
        start("adjustment-mode", "reactive");
        server.run("lag 40");
        server.tick(21);
        assertEquals(6, world("world").getSimulationDistance());
        assertTrue(plain(server.console()).contains("[world] Sim: 10→6 | View: 10→6"));

        // Once the lagged ticks have left the 100-tick window the newest change is a rise.
        server.run("lag 0");
        // With lag removed, the idle checks in these 100 ticks push the distances back up, so a
        // later history entry is a rise.
        server.tick(100);
        String history = plain(server.run("vdt history"));
        assertTrue(history.contains("decrease: MSPT above 5.0"), history);
        // The first two lines of the history reply come before the newest entry, so the third line
        // must be the increase.
        assertTrue(history.lines().skip(2).findFirst().orElseThrow().contains("increase (mspt="), history);
    }

    @Test
    void proactiveSharesTheChunkBudgetByWeightAndAnnouncesTheChanges() {
        // 500 ticking chunks: the priority world weighs 1.5, the nether 1.0 -> 300 and 200 chunks for one player each.
        start("adjustment-mode", "proactive", "announce-changes-in-chat", true,
                "proactive-mode-settings.global-ticking-chunk-count-target", 500,
                "proactive-mode-settings.global-non-ticking-chunk-count-target", 120,
                "world-settings.world.priority-world", true,
                "world-settings.world_nether.simulation-distance.max-simulation-distance", 5);
        // One player per world gives each world a weighted share of the global ticking budget.
        server.run("join Alex world 0 0");
        server.run("join Sam world_nether 0 0");
        // Only the first player holds the notify permission, so the chat announcement reaches that
        // player and not the player in the nether.
        server.run("perm Alex viewdistancetweaks.notify true");
        server.tick(21);

        // The priority world takes the larger share; the nether's sim lands on its configured
        // maximum of 5.
        assertDistances("world", 8, 9);
        assertDistances("world_nether", 5, 8);
        String out = String.join("\n", server.console());
        // The section-sign pairs are chat colour codes, so the announcement is matched with its
        // formatting intact.
        assertTrue(out.contains("[to Alex] \u00a77[VDT] \u00a7fworld: Sim \u00a7e10\u00a77→\u00a7a8 \u00a7f| View \u00a7e10\u00a77→\u00a7a9"), out);
        assertFalse(out.contains("[to Sam]"), out);
        assertTrue(plain(server.run("vdt history")).contains("decrease: chunk budget"));
    }

    @Test
    void mixedTakesTheHigherTargetUnlessOverloaded() {
        // Empty worlds: proactive keeps 10, reactive goes one step up while idle and four down while overloaded.
        start("adjustment-mode", "mixed", "start-delay", 100000, "proactive-mode-settings.empty-world-target", "keep");
        // No check has run, so simulate shows the idle case: reactive wants 11, proactive keeps 10
        // for the empty world, and mixed takes the higher 11.
        assertTrue(plain(server.run("vdt simulate world")).contains("world | Sim: 10 → 11"));
        server.run("lag 40");
        // Twenty lagged ticks are enough for the tracker to report overload, and then the reactive
        // drop to 6 wins over proactive's 10.
        server.tick(20);
        String out = plain(server.run("vdt simulate world"));
        assertTrue(out.contains("world | Sim: 10 → 6") && out.contains("mixed: overloaded"), out);
    }

    @Test
    void prioritizedSimulationIsShedFirstWhileOverloaded() {
        start("adjustment-mode", "reactive", "start-delay", 100000,
                "reactive-mode-settings.prioritize-simulation-distance", true);
        server.run("lag 40");
        server.tick(20);
        // With simulation prioritized, only sim is shed by the four-step drop while view stays at
        // 10.
        assertTrue(plain(server.run("vdt simulate world")).contains("world | Sim: 10 → 6 | View: 10 → 10"));
    }

    @Test
    void aRiseSmallerThanTheMinimumStepIsHeldUnlessItReachesTheMaximum() {
        // Idle reactive rises by one; the nether's maximum is that one step away.
        start("adjustment-mode", "reactive", "start-delay", 100000, "reactive-mode-settings.min-increase-step", 2,
                "world-settings.world_nether.simulation-distance.max-simulation-distance", 11);
        // The overworld's one-step rise is below min-increase-step 2 and is held at 10, but the
        // nether rises because 11 is its maximum.
        String out = plain(server.run("vdt simulate"));
        assertTrue(out.contains("\nworld | Sim: 10 → 10 | View: 10 → 10") && out.contains("\nworld_nether | Sim: 10 → 11 | View: 10 → 11"), out);
    }

    @Test
    void offLeavesEveryWorldAsItIs() {
        start("adjustment-mode", "off");
        // Three check intervals pass, yet no world moves from its starting 10/10.
        server.tick(61);
        for (World w : server.getWorlds()) assertDistances(w.getName(), 10, 10);
        assertTrue(plain(server.run("vdt simulate world")).contains("adjustment-mode is off"));
    }

    @Test
    void eachWorldWaitsForItsOwnIntervalAndConfirmingChecksAndStepsAtMostMaxDecrease() {
        // With two confirming checks a decrease lands on the second check: the overworld checks at
        // ticks 21 and 41, the nether every 40 ticks at 41 and 81.
        start("adjustment-mode", "proactive", "passed-checks-for-decrease", 2,
                "world-settings.world_nether.ticks-per-check", 40);
        server.tick(40);
        assertDistances("world", 10, 10);
        server.tick(1);
        // The empty world falls by four, from 10 to 6, which is as far as one step may go.
        assertDistances("world", 6, 6);
        server.tick(39);
        assertDistances("world_nether", 10, 10);
        server.tick(1);
        assertDistances("world_nether", 6, 6);
    }

    @Test
    void anIncreaseWaitsForItsChecksAndIsRevertedWhenTheNextCheckIsOverloaded() {
        // Three passing checks at ticks 21, 41 and 61 are needed, so 60 ticks leave 10/10 and tick
        // 61 brings 11/11.
        start("adjustment-mode", "reactive", "passed-checks-for-increase", 3);
        server.tick(60);
        assertDistances("world", 10, 10);
        server.tick(1);
        assertDistances("world", 11, 11);
        server.run("lag 40");
        // The check at tick 81 sees the lag, undoes the rise it has just made and returns to
        // 10/10.
        server.tick(20);
        assertDistances("world", 10, 10);
        assertTrue(plain(server.run("vdt history")).contains("reverted last increase"));
    }

    @Test
    void predictionBlocksAnIncreaseWhoseLoadedSquareWouldOverload() {
        // One sample a check: ~0 ms without players, then ~24 ms at one player's 21x21 view square. View 11
        // (23x23) predicts ~29 ms, above 25.5; the 9x9 sim square alone would predict ~4 ms.
        start("adjustment-mode", "reactive", "ticks-per-check", 100, "passed-checks-for-increase", 100,
                "reactive-mode-settings.increase-mspt-threshold", 25.0,
                "reactive-mode-settings.decrease-mspt-threshold", 25.5,
                "reactive-mode-settings.mspt-tracker-settings.mspt-prediction.enabled", true,
                "reactive-mode-settings.mspt-tracker-settings.mspt-prediction.min-samples", 2,
                "world-settings.world.simulation-distance.max-simulation-distance", 2);
        // The check at tick 101 records the sample with no players on the server.
        server.tick(101);
        server.run("join Alex world 0 0");
        server.run("lag 24");
        // Checks at ticks 201 and 301 record the loaded samples, giving prediction its two
        // samples; 100 passed checks keep any rise from being applied.
        server.tick(210);
        String out = plain(server.run("vdt simulate world"));
        assertTrue(out.contains("world | Sim: 4 → 4 | View: 10 → 10"), out);
        assertTrue(out.contains("increase blocked by MSPT prediction"), out);
    }

    @Test
    void neverReduceBelowPlayersHoldsSimAtThePlayerCount() {
        // A one-chunk budget with an 8-step decrease and a floor of 2 would take sim far down;
        // five players hold it at 5.
        start("adjustment-mode", "proactive", "proactive-mode-settings.global-ticking-chunk-count-target", 1,
                "reactive-mode-settings.max-decrease-step", 8,
                "world-settings.default.simulation-distance.min-simulation-distance", 2,
                "world-settings.world.never-reduce-below-players", true);
        for (String name : new String[]{"A", "B", "C", "D", "E"}) server.run("join " + name + " world 0 0");
        server.tick(21);
        assertEquals(5, world("world").getSimulationDistance());
    }

    @Test
    void profileCapsLowerWhatTheModeWants() {
        start("adjustment-mode", "reactive", "profiles.event.max-simulation-distance-cap", 5,
                "profiles.event.max-view-distance-cap", 7);
        // The profile is activated by command before the first check, so that check applies the
        // caps of 5 and 7.
        server.run("vdt profile event");
        server.tick(21);
        assertDistances("world", 5, 7);
        assertTrue(plain(server.run("vdt history")).contains("decrease: profile cap (event)"));
    }

    @Test
    void clientViewCapHoldsViewNearWhatTheClientsAsk() {
        // The budget alone would take sim to 6 and view up to 12; the cap holds view at 5 + 1.
        start("adjustment-mode", "proactive", "start-delay", 100, "client-view-distance-cap.enabled", true,
                "proactive-mode-settings.global-ticking-chunk-count-target", 81);
        server.run("join Alex world 0 0");
        server.run("clientview Alex 5");
        // The first check comes after the 100-tick delay; view is then held at the client's 5 plus
        // one.
        server.tick(120);
        assertDistances("world", 6, 6);
        assertTrue(plain(server.run("vdt history")).contains("client view cap (highest client 5 + 1 headroom)"));
    }

    @Test
    void startupGraceHoldsLowDistancesThenAnIdleServerRampsUpWithAThirdOfTheChecks() {
        start("adjustment-mode", "reactive", "passed-checks-for-increase", 9, "startup-grace.enabled", true,
                "startup-grace.duration-ticks", 100);
        // Grace applies 4/6 at boot, before any tick has run.
        assertDistances("world", 4, 6);
        assertTrue(plain(server.console()).contains("Startup grace active: sim=4, view=6 for 100 ticks."));
        // 100 ticks are shown as 5 seconds, at 20 ticks a second.
        assertTrue(plain(server.run("vdt status")).contains("Startup grace active: 5s remaining (sim=4, view=6)"));
        server.tick(99);
        assertDistances("world", 4, 6);
        assertTrue(server.awaitLine("Startup grace period ended", 1));
        // A third of 9 is 3 passing checks, and these fit within the next 70 ticks, so the idle
        // server rises one step to 5/7.
        server.tick(70);
        assertDistances("world", 5, 7);
    }

    /**
     * Keys and values alternate in pairs; BASE is set first so that a test key with the same path
     * replaces the BASE value, and the YAML text then boots the inherited server in the test's
     * folder.
     */
    private void start(Object... settings) {
        YamlConfiguration config = new YamlConfiguration();
        for (Object[] kv : new Object[][]{BASE, settings}) {
            for (int i = 0; i < kv.length; i += 2) config.set((String) kv[i], kv[i + 1]);
        }
        server = TestServer.start(folder, config.saveToString());
    }

    private World world(String name) {
        return server.getWorld(name);
    }

    private void assertDistances(String name, int sim, int view) {
        World w = world(name);
        // Sim and view are compared as one "sim/view" string, so a failure shows both values and
        // the world name.
        assertEquals(sim + "/" + view, w.getSimulationDistance() + "/" + w.getViewDistance(), name);
    }
}
