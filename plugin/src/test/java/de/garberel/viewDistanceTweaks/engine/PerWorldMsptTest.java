package de.garberel.viewDistanceTweaks.engine;

import static de.garberel.viewDistanceTweaks.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

import de.garberel.viewDistanceTweaks.TestServer;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

/** Per-world MSPT: the estimate, the factor in the checks, /vdt mspt, doctor, simulate, placeholders, sharing. */
class PerWorldMsptTest extends TestServer {

    /** An entry of the per-world block of /vdt mspt: world, MSPT, share, flags. */
    private static final Pattern ENTRY = Pattern.compile("(?m)^  (\\w+): ([\\d.,]+)ms \\((\\d+)% of tick\\)(.*)$");

    @Test
    void msptShowsEachWorldsShareEstimatedAndJudgedAt() {
        boot();
        String out = plain(server.run("vdt mspt"));
        assertTrue(out.contains("Per-world MSPT (paper/load-proxy("), out);
        Matcher m = ENTRY.matcher(out);
        assertTrue(m.find(), out);
        // Worst first: the busier world leads with the larger share.
        assertEquals("world", m.group(1), out);
        assertTrue(m.group(4).startsWith(" (estimated)"), out);
        assertTrue(out.substring(m.end()).startsWith("\n    judged at "), out);
        assertTrue(shareOf(out, "world_nether") < Integer.parseInt(m.group(3)), out);
    }

    @Test
    void doctorAndPlaceholderReportItActive() {
        boot();
        assertTrue(plain(server.run("vdt doctor")).contains("+ Per-world MSPT: paper/load-proxy("), "doctor");
        String state = plain(server.run("papi Alex %viewdistancetweaks_per_world_mspt_state%"));
        assertTrue(state.startsWith("paper/load-proxy(") && state.endsWith("[estimated] (hosting)"), state);
    }

    @Test
    void beforeItsFirstTickItReportsWarmingUp() {
        server = TestServer.start(folder, "update-notify: false", "per-world-mspt:", "  enabled: true");
        assertTrue(plain(server.run("vdt doctor")).contains("~ Per-world MSPT: paper/load-proxy("), "doctor warns");
        String out = plain(server.run("vdt mspt"));
        assertTrue(out.contains("Per-world MSPT: paper/load-proxy(") && out.contains("[estimated] (warming up)"), out);
        assertFalse(out.contains("% of tick"), out);
    }

    @Test
    void placeholdersGiveTheFiguresOfVdtMspt() {
        boot();
        String out = plain(server.run("vdt mspt"));
        String figures = plain(server.run("papi Alex %viewdistancetweaks_worst_world% "
                + "%viewdistancetweaks_world_mspt_world% %viewdistancetweaks_world_mspt_share_world%"));
        Matcher m = ENTRY.matcher(out);
        assertTrue(m.find(), out);
        assertEquals(m.group(1) + " " + m.group(2) + " " + m.group(3), figures, out);
    }

    @Test
    void simulateShowsThePerWorldPartOfTheReason() {
        boot();
        String out = plain(server.run("vdt simulate world_nether"));
        assertTrue(Pattern.compile("\\| per-world: carries \\d+% of the tick, "
                + "judged at [\\d.,]+ instead of server-wide [\\d.,]+").matcher(out).find(), out);
    }

    /** Between the thresholds the server-wide MSPT holds every world; each world's own share moves it. */
    @Test
    void checksJudgeEachWorldAtItsShare() {
        boot("adjustment-mode: reactive",
                "start-delay: 130",
                "ticks-per-check: 20",
                "passed-checks-for-increase: 1",
                "reactive-mode-settings:",
                "  increase-mspt-threshold: 8.0",
                "  decrease-mspt-threshold: 14.0",
                "  mspt-tracker-settings:",
                "    collection-period: 20",
                "    mspt-prediction:",
                "      enabled: false",
                "    mspt-variance:",
                "      enabled: false");
        // About 10 ms a tick: the busy world is judged above 14, the quiet one below 8.
        server.run("lag 10");
        server.tick(160);
        assertTrue(Bukkit.getWorld("world").getSimulationDistance() < 10, String.join("\n", server.console()));
        assertTrue(Bukkit.getWorld("world_nether").getSimulationDistance() > 10, String.join("\n", server.console()));
    }

    @Test
    void twoConsumersObtainingATrackerShareOneCore() throws Exception {
        boot();
        Object second = obtainAgain();
        assertTrue(plain(server.console()).contains("Per-world MSPT active (paper/load-proxy("), "the plugin hosts");
        assertFalse((Boolean) call(second, "isHost"));
        // It joined a core that has measured already: a new one would have no data before its first tick.
        assertTrue((Boolean) call(second, "hasData"));
        assertTrue(((String) call(second, "describeSource")).endsWith("(hosted by another plugin)"));
    }

    @Test
    void aJoinedConsumerMovesToTheCoreTheHostRestartsOnReload() throws Exception {
        boot();
        Object second = obtainAgain();
        server.run("vdt reload");
        // It left the stopped core, which still holds data, for the new one the plugin published, which has none
        // before its first tick, rather than hosting a third.
        assertFalse((Boolean) call(second, "hasData"));
        assertFalse((Boolean) call(second, "isHost"));
        server.tick(1);
        assertTrue((Boolean) call(second, "hasData"));
    }

    /** Boots with PlaceholderAPI and per-world MSPT, two players in world (with hoppers) and one in world_nether. */
    private void boot(String... config) {
        List<String> lines = new ArrayList<>(List.of("update-notify: false",
                "per-world-mspt:",
                "  enabled: true",
                "  sample-interval: 1",
                "  min-attribution-factor: 0.25"));
        lines.addAll(List.of(config));
        server = start(folder, PlaceholderAPIPlugin::new, lines.toArray(new String[0]));
        server.run("join Alex world 0 0");
        server.run("join Bea world 0 0");
        server.run("join Sam world_nether 0 0");
        server.run("tile world 0 0 HOPPER 3000");
        server.tick(5);
    }

    /** A second consumer's tracker, obtained through the API as the plugin's own class loader resolves it. */
    private Object obtainAgain() throws ReflectiveOperationException {
        Plugin vdt = Bukkit.getPluginManager().getPlugin("ViewDistanceTweaks");
        Class<?> options = Class.forName("de.garberel.worldmspttracker.api.TrackerOptions", true,
                vdt.getClass().getClassLoader());
        return api().getMethod("obtain", Plugin.class, options)
                .invoke(null, vdt, options.getMethod("defaults").invoke(null));
    }

    private static Object call(Object tracker, String method) throws ReflectiveOperationException {
        return api().getMethod(method).invoke(tracker);
    }

    private static Class<?> api() throws ClassNotFoundException {
        ClassLoader loader = Bukkit.getPluginManager().getPlugin("ViewDistanceTweaks").getClass().getClassLoader();
        return Class.forName("de.garberel.worldmspttracker.api.WorldMsptTracker", true, loader);
    }

    /** The share the per-world block of /vdt mspt gives the world. */
    private static int shareOf(String out, String world) {
        Matcher m = ENTRY.matcher(out);
        while (m.find()) if (m.group(1).equals(world)) return Integer.parseInt(m.group(3));
        throw new AssertionError("no entry for " + world + " in\n" + out);
    }
}
