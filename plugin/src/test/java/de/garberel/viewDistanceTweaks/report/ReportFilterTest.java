/*
 * Checks how ReportFilter.filterLine reduces one parsed diagnostics line: it returns the kept
 * object, or null when the whole line is dropped. World names become world_N with an env taken
 * from the WorldMapper, unlisted types and fields go, free text is masked, and
 * ReportService.buildFrom gives null without a sample.
 */
package de.garberel.viewDistanceTweaks.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The whitelist in report-schema.json as ReportFilter applies it. */
class ReportFilterTest {

    private static final String TIME = "\"time\":\"2025-01-01T10:00:00Z\"";
    private final ReportFilter filter = new ReportFilter();
    /**
     * The map values become each world entry's env field, as "nether" for lobby_nether below.
     */
    private final ReportFilter.WorldMapper worlds = new ReportFilter.WorldMapper(
            Map.of("lobby", "overworld", "lobby_nether", "nether"));

    @Test
    void worldsArePseudonymisedInOrderOfAppearance() {
        // lobby_nether, first in the worlds array, becomes world_1 and lobby world_2, although
        // lobby appears earlier in relief; relief reuses the same pseudonym.
        JsonObject out = filter.filterLine(line("{" + TIME + ",\"type\":\"sample\",\"players\":3,"
                + "\"relief\":[\"lobby\"],\"worlds\":[{\"name\":\"lobby_nether\",\"view\":8},{\"name\":\"lobby\",\"view\":10}]}"), worlds);
        assertEquals("world_1", out.getAsJsonArray("worlds").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("nether", out.getAsJsonArray("worlds").get(0).getAsJsonObject().get("env").getAsString());
        assertEquals("world_2", out.getAsJsonArray("relief").get(0).getAsString());
        assertFalse(out.toString().contains("lobby"));
    }

    @Test
    void notesUnknownTypesAndUnlistedFieldsAreDropped() {
        // Both give null: neither note nor player lines are kept at all.
        assertNull(filter.filterLine(line("{" + TIME + ",\"type\":\"note\",\"text\":\"Alex lags\"}"), worlds));
        assertNull(filter.filterLine(line("{" + TIME + ",\"type\":\"player\",\"name\":\"Alex\"}"), worlds));
        JsonObject change = filter.filterLine(line("{" + TIME + ",\"type\":\"change\",\"world\":\"lobby\",\"newView\":6,"
                + "\"reason\":\"manual /vdt command by Alex\",\"ip\":\"10.0.0.1\"}"), worlds);
        // reason and ip go while the line stays; the full key set is compared, so any extra kept
        // field fails.
        assertEquals(Set.of("time", "type", "world", "newView"), change.keySet());
    }

    @Test
    void freeTextIsMasked() {
        JsonObject start = filter.filterLine(line("{" + TIME + ",\"type\":\"start\",\"server\":\"lobby at 10.0.0.1 <ok> or 2001:db8::7 or ::1\"}"), worlds);
        // lobby becomes world_1, the IPv4, the IPv6 and ::1 each become x, and the angle brackets
        // become _.
        assertEquals("world_1 at x _ok_ or x or x", start.get("server").getAsString());
    }

    @Test
    void aReportNeedsASample() {
        assertNull(ReportService.buildFrom(List.of(line("{" + TIME + ",\"type\":\"stop\"}")), Map.of()));
    }

    private static JsonObject line(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
