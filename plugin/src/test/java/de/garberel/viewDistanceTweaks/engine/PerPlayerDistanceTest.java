/*
 * Covers per-player distances: fixed permission grants, AFK and high-ping throttling, and the
 * state kept for players and worlds. Tests boot with FIXED, PING or their own lines, drive host
 * commands (join, perm, idle, afk, ping, move, respawn, quit, gen) and read the player's line from
 * the host's worlds listing through player, or a world's /vdt status line through worldStatus.
 * Many steps advance 100 ticks so a periodic pass runs; join, world change and respawn re-apply
 * sooner.
 */
package de.garberel.viewDistanceTweaks.engine;

import static de.garberel.viewDistanceTweaks.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.earth2me.essentials.Essentials;

import org.bukkit.Bukkit;
import org.bukkit.event.world.WorldUnloadEvent;
import org.junit.jupiter.api.Test;

import de.garberel.viewDistanceTweaks.TestServer;

/** Per-player distances: permission grants, AFK and ping throttling, re-applied on join, world change and respawn, forgotten on quit and world unload. */
class PerPlayerDistanceTest extends TestServer {

    /**
     * Both fixed-distance features are switched on, so the view and sim grants both apply.
     */
    private static final String[] FIXED = {"update-notify: false",
            "per-player-fixed-view-distance:", "  enabled: true",
            "per-player-fixed-simulation-distance:", "  enabled: true"};
    /**
     * A ping above 200 ms has to be seen on two checks in a row before a player is throttled.
     */
    private static final String[] PING = {"update-notify: false",
            "ping-throttling:", "  enabled: true", "  ping-threshold-ms: 200", "  checks-before-throttle: 2"};

    @Test
    void permissionGivesAFixedViewAndSimulationDistance() {
        server = TestServer.start(folder, FIXED);
        server.run("join Alex world 0 0");
        server.tick(25);
        server.run("perm Alex viewdistancetweaks.fixed.12");
        server.run("perm Alex viewdistancetweaks.simfixed.5");
        // The periodic pass runs every 100 ticks.
        server.tick(80);
        assertTrue(player("Alex").contains("view 12, sim 5"), player("Alex"));
        String fixed = plain(server.run("vdt status --fixed"));
        assertTrue(fixed.contains("View: 12 (world: 10) [permission]"), fixed);
        assertTrue(fixed.contains("Sim:  5 (world: 10) [permission]"), fixed);
    }

    @Test
    void highestValidGrantWinsCappedAt32AndBeatsAfk() {
        server = TestServer.start(folder, "update-notify: false",
                "per-player-fixed-view-distance:", "  enabled: true",
                "afk-player-throttling:", "  enabled: true");
        server.run("join Alex world 0 0");
        server.run("idle Alex 30");
        server.run("perm Alex viewdistancetweaks.fixed.8");
        // A grant set to false is not counted, and the non-numeric fixed.far is skipped, so 8 is
        // the only valid grant and it applies despite the AFK idle time.
        server.run("perm Alex viewdistancetweaks.fixed.20 false");
        server.run("perm Alex viewdistancetweaks.fixed.far");
        server.tick(2);
        assertTrue(player("Alex").contains("view 8,"), player("Alex"));
        server.run("perm Alex viewdistancetweaks.fixed.40");
        server.tick(100);
        // A grant of 40 is held at the cap of 32.
        assertTrue(player("Alex").contains("view 32,"), player("Alex"));
    }

    @Test
    void reappliedOnJoinWorldChangeAndRespawn() {
        server = TestServer.start(folder, FIXED);
        server.run("join Alex world 0 0");
        server.run("perm Alex viewdistancetweaks.fixed.12");
        server.tick(2);
        assertTrue(player("Alex").contains("view 12,"), player("Alex"));
        // Each event re-applies within a tick, long before the periodic pass at tick 100.
        server.tick(20);
        server.run("perm Alex viewdistancetweaks.fixed.14");
        // The new 14 shows within two ticks, so the world change re-applied it rather than the
        // periodic pass.
        server.run("move Alex world_nether 0 0");
        server.tick(2);
        assertTrue(player("Alex").contains("view 14,"), player("Alex"));
        server.tick(20);
        server.run("perm Alex viewdistancetweaks.fixed.16");
        server.run("respawn Alex");
        server.tick(2);
        assertTrue(player("Alex").contains("view 16,"), player("Alex"));
    }

    @Test
    void idlePlayerIsThrottledAndRestoredWhenBack() {
        server = TestServer.start(folder, "update-notify: false",
                "afk-player-throttling:", "  enabled: true", "  afk-time-minutes: 5");
        server.run("join Alex world 0 0");
        // Five idle minutes meet afk-time-minutes 5, so the next pass throttles to 6/4, and idle 0
        // restores the world's 10/10.
        server.run("idle Alex 5");
        server.tick(100);
        assertTrue(player("Alex").contains("view 6, sim 4"), player("Alex"));
        assertTrue(plain(server.run("vdt status")).contains("AFK players throttled: 1 (via Paper idle timer)"));
        server.run("idle Alex 0");
        server.tick(100);
        assertTrue(player("Alex").contains("view 10, sim 10"), player("Alex"));
    }

    @Test
    void essentialsAfkStateThrottles() throws Exception {
        // The Essentials plugin is registered at boot, so its AFK state drives the throttle and
        // status names it as the source.
        server = start(folder, Essentials::new, "update-notify: false", "afk-player-throttling:", "  enabled: true");
        server.run("join Alex world 0 0");
        server.run("afk Alex on");
        server.tick(100);
        assertTrue(player("Alex").contains("view 6, sim 4"), player("Alex"));
        assertTrue(plain(server.run("vdt status")).contains("AFK players throttled: 1 (via EssentialsX)"));
    }

    @Test
    void highPingIsThrottledAfterConsecutiveChecksAndReleasedAtOnce() {
        server = TestServer.start(folder, PING);
        server.run("join Alex world 0 0");
        server.run("ping Alex 300");
        server.tick(100);
        // The first high sample is only one of the two checks required, so the player keeps 10/10.
        assertTrue(player("Alex").contains("view 10, sim 10"), player("Alex"));
        server.tick(100);
        // The second high sample in a row throttles the player to 6/4.
        assertTrue(player("Alex").contains("view 6, sim 4"), player("Alex"));
        assertTrue(plain(server.run("vdt status")).contains("High-ping players throttled: 1 (threshold 200ms)"));
        server.run("ping Alex 50");
        server.tick(100);
        // A single low sample releases the throttle on the next pass, without needing a streak.
        assertTrue(player("Alex").contains("view 10, sim 10"), player("Alex"));
    }

    @Test
    void oneLowSampleRestartsTheHighPingStreak() {
        server = TestServer.start(folder, PING);
        server.run("join Alex world 0 0");
        server.run("ping Alex 300");
        server.tick(100);
        server.run("ping Alex 50");
        server.tick(100);
        // The low sample in between reset the count, so this high sample starts a new streak of
        // one and does not throttle.
        server.run("ping Alex 300");
        server.tick(100);
        assertTrue(player("Alex").contains("view 10, sim 10"), player("Alex"));
    }

    @Test
    void quitForgetsThePingStreak() {
        server = TestServer.start(folder, PING);
        server.run("join Alex world 0 0");
        server.run("ping Alex 300");
        server.tick(100);
        server.run("quit Alex");
        // Rejoining starts with no streak, so one more high sample is not enough to throttle.
        server.run("join Alex world 0 0");
        server.run("ping Alex 300");
        server.tick(100);
        assertTrue(player("Alex").contains("view 10, sim 10"), player("Alex"));
    }

    @Test
    void worldUnloadForgetsItsGenerationRate() {
        server = TestServer.start(folder, "update-notify: false");
        server.run("gen world_nether 0 0 2");
        server.tick(20);
        // The status line shows a chunk generation rate for the nether after the gen command.
        assertTrue(worldStatus("world_nether").contains("Chunk gen: 25/s"), worldStatus("world_nether"));
        // The stand-in has no host command that unloads a world; its event is fired as the server would.
        Bukkit.getPluginManager().callEvent(new WorldUnloadEvent(Bukkit.getWorld("world_nether")));
        // After the unload event the nether's status line no longer carries a generation rate.
        assertFalse(worldStatus("world_nether").contains("Chunk gen"), worldStatus("world_nether"));
    }

    /** The player's line of the host's {@code worlds} listing. */
    private String player(String name) {
        // Listing lines are indented, so they are trimmed before matching "<name> in "; "offline"
        // comes back when no line matches, which also serves as the failure message.
        return server.run("worlds").stream().filter(l -> l.trim().startsWith(name + " in ")).findFirst().orElse("offline");
    }

    private String worldStatus(String world) {
        // Status lines for a world begin with its name and " |", so a lookup by world matches only
        // that world's line, or gives an empty string.
        return plain(server.run("vdt status")).lines().filter(l -> l.startsWith(world + " |")).findFirst().orElse("");
    }
}
