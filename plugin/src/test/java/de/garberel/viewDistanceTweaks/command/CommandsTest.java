/*
 * Drives /vdt through console lines on a test server and asserts on the plain text that each
 * command returns. It covers help, permissions, reload, status, profiles, history, doctor,
 * analyze, simulate, distance overrides, disable and enable, mspt, presets and tab completion.
 * Each test boots through the local start, which puts update-notify: false before the given config
 * lines. configFile points at the written config.yml for the tests that edit it, and complete
 * turns the console's completion line into a list.
 */
package de.garberel.viewDistanceTweaks.command;

import static de.garberel.viewDistanceTweaks.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import de.garberel.viewDistanceTweaks.TestServer;

/** /vdt and its subcommands as the console and as players, one test per command family, and tab completion. */
class CommandsTest extends TestServer {

    @Test
    void helpForNoArgumentOrAnUnknownWord() {
        start();
        // Both no argument and an unknown subcommand fall back to the help list.
        for (String line : new String[]{"vdt", "vdt nonsense"}) {
            String out = plain(server.run(line));
            assertTrue(out.startsWith("--- VDT Commands ---") && out.contains("/vdt pregen <start|"), out);
        }
    }

    @Test
    void aPlayerWithoutThePermissionGetsNoPermission() {
        start();
        server.run("join Alex");
        // This output is not passed through plain, so the [to Alex] prefix and the raw colour code
        // are part of the expected text.
        assertEquals(List.of("[to Alex] \u00a7cNo permission."), server.run("as Alex vdt status"));
        // /vdt itself is not enough: each subcommand has its own node.
        server.run("perm Alex viewdistancetweaks.command.vdt");
        assertEquals(List.of("[to Alex] \u00a7cNo permission."), server.run("as Alex vdt status"));
        // With the /vdt node and this subcommand node both granted, status finally answers.
        server.run("perm Alex viewdistancetweaks.vdt.command.status");
        assertTrue(plain(server.run("as Alex vdt status")).startsWith("[to Alex] === ViewDistanceTweaks Status ==="));
    }

    @Test
    void reloadReadsTheFileAgainAndDropsTemporaryOverrides() throws IOException {
        start();
        // A permanent override is set first so that the reload can be seen dropping it.
        server.run("vdt viewdistance 12 world");
        // Only the file on disk changes here; the new mode takes effect through the reload below.
        Files.writeString(configFile(), "adjustment-mode: reactive\n", StandardOpenOption.APPEND);
        assertEquals("Configuration reloaded.", plain(server.run("vdt reload")));
        assertTrue(plain(server.run("vdt status")).contains("Mode: reactive"));
        assertFalse(plain(server.run("vdt simulate world")).contains("Active temporary override"));
    }

    @Test
    void statusShowsModeRealHeapFiguresAndEachWorld() {
        start();
        String out = plain(server.run("vdt status"));
        assertTrue(out.contains("Mode: mixed | MSPT: ") && out.contains("| Active: true"), out);
        // Captures the free-heap percentage with one decimal, the live MB and the max MB; the
        // minimum shown is 15.0%.
        Matcher heap = Pattern.compile("Free heap: (\\d+\\.\\d)% \\(min 15\\.0% \\| (\\d+)MB live / (\\d+)MB\\)").matcher(out);
        assertTrue(heap.find(), out);
        long max = Long.parseLong(heap.group(3));
        // The max figure must be the JVM's real maxMemory in whole MiB, so these are live readings
        // and not fixed numbers.
        assertEquals(Runtime.getRuntime().maxMemory() / (1024 * 1024), max);
        assertTrue(Double.parseDouble(heap.group(1)) > 0 && Long.parseLong(heap.group(2)) > 0 && Long.parseLong(heap.group(2)) < max, out);
        for (String w : new String[]{"world", "world_nether", "world_the_end"}) {
            // Each of the three default worlds starts at 10/10 with nothing ticking and its first
            // check 120s away.
            assertTrue(out.contains("\n" + w + " | Sim: 10 | View: 10 | Ticking: 0 | Non-Ticking: 0 | Next check: 120s"), out);
        }
        // --weight adds each world's weight, 1.0 by default, to its line.
        assertTrue(plain(server.run("vdt status --weight")).contains("Non-Ticking: 0 | Weight: 1.0 | Next check"));
        String fixed = plain(server.run("vdt status --fixed"));
        assertTrue(fixed.startsWith("=== Active per-player overrides ===\nNo per-player distance feature is enabled"), fixed);
    }

    @Test
    void profileListsSwitchesAndRejectsUnknownNames() {
        // A single extra profile, event, so the available list reads normal, event.
        start("profiles:", "  event:", "    max-view-distance-cap: 8");
        assertEquals("Active profile: normal\nAvailable: normal, event", plain(server.run("vdt profile")));
        // Profile names match regardless of case: EVENT switches to event.
        assertEquals("Switched to profile event.", plain(server.run("vdt profile EVENT")));
        assertTrue(plain(server.run("vdt status")).contains("\nActive profile: event\n"));
        assertEquals("Unknown profile: nope (available: normal, event)", plain(server.run("vdt profile nope")));
    }

    @Test
    void historyListsEachChangeWithItsReason() {
        start();
        // Before any change, history gives its empty-state line.
        assertEquals("No distance changes recorded yet since the last restart.", plain(server.run("vdt history")));
        server.run("vdt viewdistance 12 world");
        String out = plain(server.run("vdt history"));
        // matches needs the whole text to fit: one change, made 0s ago, raising View from 10 to
        // 12, with the manual command and CONSOLE as its reason.
        assertTrue(out.matches("=== Last 1 distance changes ===\n0s ago world Sim: 10→10 View: 10→12\n"
                + "  manual /vdt command by CONSOLE"), out);
    }

    @Test
    void doctorRunsThroughAndCountsProblems() {
        // The inverted profile sets 50.0 against the loaded decrease threshold of 47.0, but it
        // only counts as a problem once active, so doctor passes first and finds one problem after
        // the switch.
        start("profiles:", "  inverted:", "    increase-mspt-threshold: 50.0");
        String out = plain(server.run("vdt doctor"));
        assertTrue(out.contains("+ Platform: Paper 1.21.4, Paper/Bukkit (main-thread scheduler)"), out);
        // Free heap must read as a whole percentage of a positive MB total.
        assertTrue(Pattern.compile("\\+ Free heap: \\d+% of [1-9]\\d* MB\\.").matcher(out).find(), out);
        assertTrue(out.endsWith("No problems found. Paste this output into a bug report if something still looks wrong."), out);
        server.run("vdt profile inverted");
        out = plain(server.run("vdt doctor"));
        assertTrue(out.contains("! increase-mspt-threshold (50.0) is not below decrease-mspt-threshold (47.0)."), out);
        assertTrue(out.endsWith("1 problem(s) found. Fix them in config.yml, then /vdt reload."), out);
    }

    @Test
    void analyzeAnswersInBothSpellings() {
        start();
        // analyze and analyse give the same report; with no data yet it says so and ends with the
        // reload hint.
        for (String line : new String[]{"vdt analyze", "vdt analyse"}) {
            String out = plain(server.run(line));
            assertTrue(out.startsWith("--- Config analysis ---") && out.contains("Not enough data yet")
                    && out.endsWith("then /vdt reload."), out);
        }
    }

    @Test
    void simulatePreviewsEveryWorldOrOneWithoutApplying() {
        start();
        String all = plain(server.run("vdt simulate"));
        assertTrue(all.startsWith("=== /vdt simulate (all worlds) ===") && all.contains("\nworld_the_end | Sim: 10 → "), all);
        String one = plain(server.run("vdt simulate world_nether"));
        assertTrue(one.startsWith("=== /vdt simulate world_nether ===") && !one.contains("\nworld |"), one);
        assertEquals("World not found: nowhere", plain(server.run("vdt simulate nowhere")));
        // Simulating applies nothing: world is still at 10/10.
        assertEquals("10/10", server.getWorld("world").getSimulationDistance() + "/" + server.getWorld("world").getViewDistance());
    }

    @Test
    void simulationAndViewDistanceOverridesWithWorldDurationAndChecks() {
        start();
        assertTrue(plain(server.run("vdt simulationdistance")).startsWith("Usage: /vdt simulationdistance <value>"));
        // View distances are limited to the range 2 to 32.
        assertEquals("Invalid value: 40. Must be between 2 and 32.", plain(server.run("vdt viewdistance 40")));
        assertEquals("World not found: nowhere", plain(server.run("vdt viewdistance 8 nowhere")));

        // Without a world name the override reaches world_nether and world alike, and --duration 1
        // makes it last one minute.
        assertTrue(plain(server.run("vdt simulationdistance 6 --duration 1")).endsWith("\nSimulation distance set for 1 min."));
        assertEquals(6, server.getWorld("world_nether").getSimulationDistance());
        // A view distance below the simulation distance is raised to it: 4 requested, 6 used; the
        // .* takes the line between.
        assertTrue(plain(server.run("vdt viewdistance 4 world")).matches("world: requested view distance 4 is below simulation "
                + "distance 6 - using 6 instead \\(view must be >= sim\\).\n.*\nView distance set \\(permanent until reload\\)."));
        assertEquals(6, server.getWorld("world").getViewDistance());

        assertTrue(plain(server.run("vdt simulate world_nether")).contains("Active temporary override"));
        // 1200 ticks is one minute at 20 ticks per second, so the simulation override expires
        // while the view override on world, permanent until reload, stays.
        server.tick(1200);
        assertFalse(plain(server.run("vdt simulate world_nether")).contains("Active temporary override"));
        assertTrue(plain(server.run("vdt simulate world")).contains("Active temporary override"));
    }

    @Test
    void disableStopsTheChecksAndEnableResumesThem() {
        // Reactive mode, no start delay, a check every 20 ticks and one passed check per increase
        // let a single check move the distance.
        start("start-delay: 0", "ticks-per-check: 20", "passed-checks-for-increase: 1", "adjustment-mode: reactive");
        assertEquals("Plugin disabled.", plain(server.run("vdt disable")));
        assertTrue(plain(server.run("vdt status")).contains("| Active: false"));
        assertEquals("Plugin is disabled - enable it first (/vdt enable) to simulate a check.", plain(server.run("vdt simulate")));
        // 41 ticks span two checks while disabled, and the distance must not move from 10.
        server.tick(41);
        assertEquals(10, server.getWorld("world").getSimulationDistance());
        assertEquals("Plugin enabled.", plain(server.run("vdt enable")));
        // One check after enabling is enough to raise it above 10.
        server.tick(21);
        assertTrue(server.getWorld("world").getSimulationDistance() > 10);
    }

    @Test
    void msptShowsTheAveragesAndWithDebugTheRawSamples() {
        start();
        server.tick(20);
        String out = plain(server.run("vdt mspt"));
        // Without debug, only the averages are shown and no Samples line appears.
        assertTrue(out.startsWith("MSPT (avg): ") && out.contains("\nTPS:        20.00\n") && !out.contains("Samples"), out);
        out = plain(server.run("vdt mspt debug"));
        // After 20 ticks there are 20 samples, taken from Paper's getTickTimes.
        assertTrue(out.contains("\nSamples: 20 (source: Paper getTickTimes)\nMin: "), out);
        // The last line ends in ten values with one decimal each, separated by spaces.
        assertTrue(out.matches("(?s).*\nLast 10: (\\d+\\.\\d ){9}\\d+\\.\\d$"), out);
    }

    @Test
    void presetWritesItsValuesAndReloads() throws IOException {
        start();
        assertEquals("Usage: /vdt preset <small-server|large-network|performance-first>", plain(server.run("vdt preset")));
        assertTrue(plain(server.run("vdt preset nope")).startsWith("Unknown preset: nope"));
        // Preset names match regardless of case; performance-first changes 8 values, writes them
        // to config.yml and reloads.
        assertTrue(plain(server.run("vdt preset Performance-First")).endsWith(
                "Applied preset performance-first (8 values changed). Config reloaded - fine-tune further as needed."));
        assertTrue(plain(server.run("vdt status")).contains("Mode: reactive"));
        assertTrue(Files.readString(configFile()).contains("adjustment-mode: reactive"));
    }

    @Test
    void tabCompletionOffersEachArgument() {
        start("profiles:", "  event:", "    max-view-distance-cap: 8");
        // Subcommands come in a fixed order, filtered by prefix: "s" gives status, simulate,
        // simulationdistance.
        assertEquals(List.of("status", "simulate", "simulationdistance"), complete("s"));
        assertEquals(List.of("--weight", "--fixed"), complete("status", ""));
        assertEquals(List.of("normal", "event"), complete("profile", ""));
        assertEquals(List.of("performance-first"), complete("preset", "p"));
        assertEquals(List.of("world_nether", "world_the_end"), complete("simulate", "world_"));
        // Suggested distances are filtered by the prefix "1".
        assertEquals(List.of("10", "12", "16"), complete("viewdistance", "1"));
        // After a value, the world names are offered and then --duration; the last empty argument
        // becomes a trailing space.
        assertEquals(List.of("world", "world_nether", "world_the_end", "--duration"), complete("simulationdistance", "8", ""));
        assertEquals(List.of("debug"), complete("mspt", ""));
        assertEquals(List.of("analyze"), complete("an"));
        // With nothing to offer, the console prints (none), and complete would turn that into a
        // one-item list, so the raw line is compared instead.
        assertEquals(List.of("Completions: (none)"), server.run("complete vdt zzz"));
    }

    private void start(String... configLines) {
        // Builds one array with room for the extra line in front and copies the caller's lines
        // after it.
        String[] lines = new String[configLines.length + 1];
        lines[0] = "update-notify: false";
        System.arraycopy(configLines, 0, lines, 1, configLines.length);
        server = TestServer.start(folder, lines);
    }

    private Path configFile() {
        return new File(TestServer.dataFolder(folder), "config.yml").toPath();
    }

    /** What the console's complete command prints for "vdt ARGS" (a last empty argument: a trailing space). */
    private List<String> complete(String... args) {
        // Joining with spaces makes a last empty argument a trailing space, which asks for
        // completions of a fresh word.
        String out = plain(server.run("complete vdt " + String.join(" ", args)));
        // Drops the "Completions: " label and splits on ", " to get the items in order.
        return List.of(out.substring("Completions: ".length()).split(", "));
    }
}
