/*
 * Resolves the plugin's PlaceholderAPI placeholders through the papi command of a StandInServer
 * booted with PlaceholderAPI and two online players. resolve joins the requested names into one
 * line, runs it for Alex and splits the reply back by SEPARATOR into an ordered name-to-value map,
 * which each test matches against regex shapes or exact fallback values. The flag passed to boot
 * turns per-world MSPT sampling on or off, which changes what the world-specific MSPT placeholders
 * return.
 */
package de.garberel.viewDistanceTweaks.integration;

import static de.garberel.viewDistanceTweaks.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import de.garberel.viewDistanceTweaks.TestServer;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

/** The PlaceholderAPI expansion: every placeholder it lists, resolved through PlaceholderAPI, and its fallbacks. */
class PlaceholderTest extends TestServer {

    /**
     * Two decimal places after either a dot or a comma, whichever the default locale uses.
     */
    private static final String DECIMAL = "\\d+[.,]\\d\\d";
    private static final String COUNT = "\\d+";
    /**
     * Any positive count, with no leading zero.
     */
    private static final String LOADED = "[1-9]\\d*";
    /**
     * An ampersand colour code: a, e or c.
     */
    private static final String COLOUR = "&[aec]";
    /**
     * Must not occur inside any resolved value, or the split in resolve yields the wrong number of
     * parts.
     */
    private static final String SEPARATOR = " ; ";

    @Test
    void everyPlaceholderResolves() {
        boot(true);
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("mspt", DECIMAL);
        expected.put("tps", DECIMAL);
        expected.put("mode", "mixed");
        expected.put("enabled", "true");
        expected.put("mspt_stddev", DECIMAL);
        expected.put("mspt_color", COLOUR);
        expected.put("tps_color", COLOUR);
        expected.put("mspt_stddev_color", COLOUR);
        expected.put("sim_distance", COUNT);
        expected.put("simulation_distance", COUNT);
        expected.put("view_distance", COUNT);
        expected.put("chunk_count", LOADED);
        expected.put("global_chunk_count", LOADED);
        expected.put("ticking_chunk_count", LOADED);
        expected.put("global_tick_chunk_count", LOADED);
        expected.put("nonticking_chunk_count", COUNT);
        expected.put("global_no_tick_chunk_count", COUNT);
        // Any text that ends with the [estimated] (hosting) markers.
        expected.put("per_world_mspt_state", ".+ \\[estimated\\] \\(hosting\\)");
        expected.put("worst_world", "world|world_nether|world_the_end");
        expected.put("worst_world_mspt", DECIMAL);
        expected.put("world_mspt_share_world", "\\d{1,3}");
        expected.put("world_mspt_world", DECIMAL);
        expected.put("sim_distance_world", COUNT);
        expected.put("simulation_distance_world", COUNT);
        expected.put("view_distance_world", COUNT);
        // The world's configured bounds: sim 4 to 12, view 6 to 16.
        expected.put("min_sim_distance_world", "4");
        expected.put("max_sim_distance_world", "12");
        expected.put("min_view_distance_world", "6");
        expected.put("max_view_distance_world", "16");
        expected.put("chunk_count_world", LOADED);
        expected.put("ticking_chunk_count_world", LOADED);
        expected.put("nonticking_chunk_count_world", COUNT);
        expected.put("chunk_weight_world", "1\\.0");

        Map<String, String> got = resolve(expected.keySet());
        // Each value must match its whole pattern, since String.matches anchors at both ends; the
        // message shows the value on failure.
        expected.forEach((name, pattern) -> assertTrue(got.get(name).matches(pattern), name + " = " + got.get(name)));
        // The aliases give the same figures, and the per-world ones the world's live distances.
        assertEquals(got.get("sim_distance"), got.get("simulation_distance"));
        assertEquals(got.get("chunk_count"), got.get("global_chunk_count"));
        assertEquals(got.get("ticking_chunk_count"), got.get("global_tick_chunk_count"));
        assertEquals(got.get("nonticking_chunk_count"), got.get("global_no_tick_chunk_count"));
        assertEquals(String.valueOf(Bukkit.getWorld("world").getSimulationDistance()),
                got.get("simulation_distance_world"));
        assertEquals(got.get("sim_distance_world"), got.get("simulation_distance_world"));
        assertEquals(String.valueOf(Bukkit.getWorld("world").getViewDistance()), got.get("view_distance_world"));
    }

    @Test
    void unknownPlaceholderIsLeftAndUnknownWorldsSaySo() {
        boot(true);
        // An unknown name is returned unchanged as the literal placeholder.
        assertEquals("%viewdistancetweaks_nonsense%", plain(server.run("papi Alex %viewdistancetweaks_nonsense%")));
        Map<String, String> got = resolve(List.of("sim_distance_nowhere", "simulation_distance_nowhere",
                "view_distance_nowhere", "world_mspt_nowhere", "world_mspt_share_nowhere",
                "chunk_count_nowhere", "ticking_chunk_count_nowhere", "nonticking_chunk_count_nowhere",
                "max_view_distance_nowhere"));
        // For a missing world, distance and MSPT lookups say unknown, chunk counts read 0, and
        // max_view_distance still gives the configured 16.
        assertEquals(List.of("unknown", "unknown", "unknown", "unknown", "unknown", "0", "0", "0", "16"),
                new ArrayList<>(got.values()));
    }

    @Test
    void perWorldPlaceholdersFallBackWhilePerWorldMsptIsOff() {
        boot(false);
        Map<String, String> got = resolve(List.of("per_world_mspt_state", "worst_world", "worst_world_mspt",
                "world_mspt_share_world", "world_mspt_world", "mspt"));
        // With per-world MSPT off, the state reads disabled, the worst world is unknown with 0.00
        // MSPT, and no share is given.
        assertEquals("disabled", got.get("per_world_mspt_state"));
        assertEquals("unknown", got.get("worst_world"));
        assertTrue(got.get("worst_world_mspt").matches("0[.,]00"), got.get("worst_world_mspt"));
        assertEquals("unknown", got.get("world_mspt_share_world"));
        // A world's MSPT is then the server-wide one.
        assertEquals(got.get("mspt"), got.get("world_mspt_world"));
    }

    @Test
    void coloursFollowTheLoad() {
        boot(false);
        // About 56 ms a tick over the whole window: above the decrease threshold (47), TPS between 15 and 19.
        server.run("lag 55");
        server.tick(101);
        // Red for MSPT and yellow for TPS, in the order asked for.
        assertEquals(List.of("&c", "&e"), new ArrayList<>(resolve(List.of("mspt_color", "tps_color")).values()));
    }

    /** Boots with PlaceholderAPI, Alex in world and Sam in world_nether. */
    private void boot(boolean perWorld) {
        server = start(folder, PlaceholderAPIPlugin::new,
                "update-notify: false",
                "per-world-mspt:",
                "  enabled: " + perWorld,
                "  sample-interval: 1",
                // The MSPT the colours read is then the stand-in's last 100 ticks, not a mean of means.
                "reactive-mode-settings:",
                "  mspt-tracker-settings:",
                "    collection-period: 1");
        server.run("join Alex world 0 0");
        server.run("join Sam world_nether 0 0");
        // Runs five ticks so tick timings exist before any placeholder is read.
        server.tick(5);
    }

    /** Resolves the placeholders in one line for Alex, by name. */
    private Map<String, String> resolve(Iterable<String> names) {
        List<String> list = new ArrayList<>();
        names.forEach(list::add);
        // For the names mspt and tps the command reads %viewdistancetweaks_mspt% ;
        // %viewdistancetweaks_tps%.
        String line = plain(server.run("papi Alex %viewdistancetweaks_"
                + String.join("%" + SEPARATOR + "%viewdistancetweaks_", list) + "%"));
        // A limit of -1 keeps trailing empty strings, so an empty last value still counts toward
        // the length check.
        String[] values = line.split(SEPARATOR, -1);
        assertEquals(list.size(), values.length, line);
        Map<String, String> got = new LinkedHashMap<>();
        // LinkedHashMap keeps request order, which the tests rely on when comparing values() with
        // a list.
        for (int i = 0; i < values.length; i++) got.put(list.get(i), values[i]);
        return got;
    }
}
