/*
 * Drives the /vdt pregen commands and the idle pre-generation settings on a StandInServer, then
 * checks console lines, command replies and the saved pregen.json. Each test boots through the
 * local start helper, which appends its own lines after a base idle-pregeneration block of
 * four-chunk batches on every tick, so runs finish within a few hundred ticks. Square sizes follow
 * (2r+1)²: radius 2 gives 25 chunks, radius 6 gives 169 and radius 10 gives 441. Progress is read
 * back by parsing the count before the slash in the pregen status reply.
 */
package de.garberel.viewDistanceTweaks.engine;

import static de.garberel.viewDistanceTweaks.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import de.garberel.viewDistanceTweaks.TestServer;
import standin.server.StandInServer;

/** /vdt pregen start, pause, resume, stop, cancel, schedule and status, idle auto-start, resume after a restart, guard rails and the border clamp. */
class PreGeneratorTest extends TestServer {

    /**
     * Captures the done count in a line such as "Progress: 42/169"; the total after the slash is
     * not read.
     */
    private static final Pattern PROGRESS = Pattern.compile("Progress: (\\d+)/");

    @Test
    void startGeneratesTheSquareWithoutCountingAsOutsideGeneration() {
        server = start();
        // Generates the 3 x 3 square around chunk 0,0 first, so 9 of the later 169 chunks already
        // exist.
        server.run("gen world 0 0 1");
        // Past the window that counted these nine.
        server.tick(40);
        String out = plain(server.run("vdt pregen start world 6"));
        assertTrue(out.contains("automatic pre-generation is off"), out);
        assertTrue(out.contains("Pre-generation started for world: radius 6 chunks (~96 blocks), 169 chunks total."), out);
        // Ticks in steps of 10 for at most 200 ticks and stops once the completion line appears;
        // at every step the world's row in vdt status must not show chunk generation, so chunks
        // made by the run are not counted by that tracking.
        for (int i = 0; i < 20 && !logged("complete"); i++) {
            server.tick(10);
            assertFalse(status().contains("Chunk gen"), status());
        }
        // 169 chunks in the square minus the 9 made earlier leaves 160 newly generated.
        assertTrue(logged("Pre-generation for world complete: 160 chunks generated, 9 already existed."));
        // Asking for the same radius 6 square again and generating nothing shows the run covered
        // every chunk of it.
        assertTrue(server.run("gen world 0 0 6").contains("Generated 0 new chunk(s) in world."));
    }

    @Test
    void pauseHoldsTheRunUntilResume() {
        server = start();
        server.run("vdt pregen start world 6");
        // Six ticks of four-chunk batches leave the run part way through when it is paused.
        server.tick(6);
        assertTrue(plain(server.run("vdt pregen pause")).contains("Pre-generation paused. Progress is kept."));
        // What was already requested still lands.
        server.tick(2);
        int held = progress();
        // Forty more ticks must leave the count unchanged, so the pause stops new requests rather
        // than only slowing them.
        server.tick(40);
        assertEquals(held, progress());
        assertTrue(plain(server.run("vdt pregen status")).contains("Paused: paused by an operator"));
        assertTrue(plain(server.run("vdt pregen resume")).contains("Pre-generation resumed."));
        // A second resume is answered as a no-op instead of starting another run.
        assertTrue(plain(server.run("vdt pregen resume")).contains("That run is already going."));
        assertTrue(server.awaitLine("Pre-generation for world complete", 200));
    }

    @Test
    void stopKeepsProgressAndCancelNeedsConfirmation() throws Exception {
        server = start();
        server.run("vdt pregen start world 6");
        server.tick(6);
        assertTrue(plain(server.run("vdt pregen stop")).contains("Pre-generation stopped. Progress kept"));
        // The run's state file in the plugin's data folder; stop must persist the paused flag
        // there so it survives a restart.
        File state = new File(TestServer.dataFolder(folder), "pregen.json");
        assertTrue(Files.readString(state.toPath()).contains("\"paused\":true"));
        server.tick(2);
        int held = progress();
        server.tick(40);
        assertEquals(held, progress());
        // Without --confirm, cancel only reports what would be lost, quoting the frozen count, and
        // the state file must still exist afterwards.
        assertTrue(plain(server.run("vdt pregen cancel")).contains("This discards " + held + "/169 chunks of progress."));
        assertTrue(state.exists());
        assertTrue(plain(server.run("vdt pregen cancel --confirm")).contains("Pre-generation cancelled and progress deleted."));
        assertFalse(state.exists());
        assertTrue(plain(server.run("vdt pregen status")).contains("No pre-generation run is active."));
    }

    @Test
    void scheduleStartsDailyAndCanBeCancelled() {
        server = start();
        // Two seconds ahead, truncated to whole seconds so no fraction appears in the time string
        // the reply must echo; the 1000-tick wait leaves room for the schedule to fire.
        String at = LocalTime.now().plusSeconds(2).truncatedTo(ChronoUnit.SECONDS).toString();
        String out = plain(server.run("vdt pregen schedule world 2 " + at));
        assertTrue(out.contains("Scheduled: world, radius 2 chunks, daily at " + at + " server time"), out);
        assertTrue(server.awaitLine("Pre-generation started for world: radius 2 chunks", 1000));
        // Once fired it waits for the same time tomorrow.
        assertTrue(plain(server.run("vdt pregen schedule")).contains("radius 2 chunks | next run in 23h"));
        assertTrue(plain(server.run("vdt pregen schedule cancel")).contains("Pre-generation schedule cancelled."));
        assertTrue(plain(server.run("vdt pregen schedule")).contains("No pre-generation run is scheduled."));
    }

    @Test
    void runResumesAfterARestart() {
        server = start();
        server.run("vdt pregen start world 10");
        // Twenty ticks of four-chunk batches cannot finish 441 chunks, so shutdown interrupts a
        // run with saved progress.
        server.tick(20);
        server.shutdown();
        // Reads the saved count from the shutdown log line; it must be above zero for the resume
        // check to mean anything.
        Matcher saved = Pattern.compile("progress saved at (\\d+)/441").matcher(plain(server.console()));
        assertTrue(saved.find());
        assertTrue(Integer.parseInt(saved.group(1)) > 0);
        // Boots again on the same folder, so the plugin finds the saved state and must resume at
        // exactly the logged count.
        server = TestServer.start(folder);
        assertTrue(logged("Resumed interrupted pre-generation for world at " + saved.group(1) + "/441 chunks."));
        assertTrue(server.awaitLine("Pre-generation for world complete", 400));
    }

    @Test
    void idleRunStartsWhenEmptyPausesForPlayersAndDoesNotRepeat() {
        // Idle pre-generation for world with radius 2: 25 chunks around chunk 0,0, started on the
        // first tick while nobody is online.
        server = start("  enabled: true", "  world: world", "  radius: 2");
        server.tick(1);
        assertTrue(logged("Pre-generation started for world: radius 2 chunks around chunk 0,0 (25 chunks total)."));
        // A player joining far from spawn pauses the idle run; quitting lets it finish.
        server.run("join Alex world 5000 5000");
        server.tick(20);
        assertTrue(plain(server.run("vdt pregen status")).contains("Paused: players are online"));
        server.run("quit Alex");
        assertTrue(server.awaitLine("Pre-generation for world complete: 25 chunks generated", 100));
        server.tick(50);
        // After completion and 50 more ticks the start line appears only once, so a finished idle
        // run is not started again.
        assertEquals(1, server.console().stream().filter(l -> l.contains("Pre-generation started")).count());
    }

    @Test
    void idleRunClampedByTheBorderDoesNotRepeat() {
        server = start("  enabled: true", "  world: world", "  radius: 10");
        // A 200-block border clamps the configured radius 10 to 6, giving 169 chunks; the single
        // start line afterwards shows the clamped run is treated as finished.
        server.run("border world 200");
        assertTrue(server.awaitLine("Pre-generation for world complete: 169 chunks generated", 100));
        server.tick(50);
        assertEquals(1, server.console().stream().filter(l -> l.contains("Pre-generation started")).count());
    }

    @Test
    void busyServerPausesTheRunUntilItCalmsDown() {
        // Runs pause above 15 MSPT; a collection period of 20 lets the MSPT tracker see the lag
        // within the 30 ticks before the start.
        server = start("  pause-above-mspt: 15.0", "reactive-mode-settings:", "  mspt-tracker-settings:",
                "    collection-period: 20");
        // Ticks of about 30 ms, double the pause limit, are in place before the run exists, so it
        // stays at 0/169.
        server.run("lag 30");
        server.tick(30);
        server.run("vdt pregen start world 6");
        server.tick(5);
        String status = plain(server.run("vdt pregen status"));
        assertTrue(status.contains("Paused: server is busy (MSPT "), status);
        assertTrue(status.contains("above the 15.0 pre-generation limit)"), status);
        assertTrue(status.contains("Progress: 0/169"), status);
        // Removing the lag must let the paused run finish on its own.
        server.run("lag 0");
        assertTrue(server.awaitLine("Pre-generation for world complete", 400));
    }

    @Test
    void lowFreeHeapPausesTheRun() {
        // A floor of 100% free heap can never be met, so the run stays paused at 0.
        server = start("  min-free-memory-percent: 100.0");
        server.run("vdt pregen start world 6");
        server.tick(5);
        String status = plain(server.run("vdt pregen status"));
        assertTrue(status.contains("is below the 100.0% pre-generation floor"), status);
        assertTrue(status.contains("Progress: 0/169"), status);
    }

    @Test
    void radiusIsClampedToTheBorderAndRefusedOutsideIt() {
        server = start();
        // With the same 200-block border, the requested radius 10 is cut to 6, the largest the
        // reply says fits.
        server.run("border world 200");
        String out = plain(server.run("vdt pregen start world 10"));
        assertTrue(out.contains("the world border only leaves room for 6 chunks - starting there instead of the requested 10."), out);
        assertTrue(out.contains("radius 6 chunks (~96 blocks), 169 chunks total."), out);
        server.run("vdt pregen cancel --confirm");
        server.run("join Alex world 5000 0");
        server.run("perm Alex viewdistancetweaks.command.vdt");
        server.run("perm Alex viewdistancetweaks.vdt.command.pregen");
        // --here centres on the sender's chunk: block x 5000 divided by 16 is 312.5, floored to
        // chunk 312, far outside the border.
        out = plain(server.run("as Alex vdt pregen start world 3 --here"));
        assertTrue(out.contains("Could not start: the world border leaves no room to pre-generate around chunk 312,0"), out);
        // Above the configured cap of 5000 the start is refused outright rather than clamped.
        out = plain(server.run("vdt pregen start world 6000"));
        assertTrue(out.contains("radius 6000 exceeds the configured maximum of 5000"), out);
    }

    /** Boots with quick batches; extra lines go into the idle-pregeneration block unless they open their own. */
    private StandInServer start(String... pregenLines) {
        // Update notices are off, and batches of four chunks every tick keep runs short; caller
        // lines follow the base so two-space-indented ones fall under idle-pregeneration.
        List<String> lines = new ArrayList<>(List.of("update-notify: false",
                "idle-pregeneration:", "  chunks-per-batch: 4", "  tick-interval: 1"));
        lines.addAll(List.of(pregenLines));
        return TestServer.start(folder, lines.toArray(String[]::new));
    }

    private boolean logged(String fragment) {
        return server.console().stream().anyMatch(l -> l.contains(fragment));
    }

    private String status() {
        // The world's row of vdt status, or an empty string when no row starts with "world |".
        return plain(server.run("vdt status")).lines().filter(l -> l.startsWith("world |")).findFirst().orElse("");
    }

    private int progress() {
        Matcher m = PROGRESS.matcher(plain(server.run("vdt pregen status")));
        // Fails the test when the status has no progress line, instead of letting group(1) throw.
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }
}
