/*
 * Exercises the diagnostics recorder through the file it writes, diagnostics/<today>.jsonl under
 * the plugin's data folder, which holds one JSON object per line with a type field. Because the
 * plugin writes on its own thread, await ticks and sleeps until the expected content appears
 * before anything is asserted. today reads the file fresh on each call and gives an empty string
 * while it is absent, and entry parses those lines to find the first object of a type.
 */
package de.garberel.viewDistanceTweaks.engine;

import static de.garberel.viewDistanceTweaks.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import de.garberel.viewDistanceTweaks.TestServer;

/** /vdt diagnose on, off, status and note, the daily JSON Lines file, the worlds filter and housekeeping of old files. */
class DiagnosticsTest extends TestServer {

    @Test
    void onNoteAndOffWriteTodaysFile() throws Exception {
        server = TestServer.start(folder, "update-notify: false");
        assertTrue(plain(server.run("vdt diagnose status")).contains("Diagnostics are off."));
        String on = plain(server.run("vdt diagnose on"));
        assertTrue(on.contains("Diagnostics are recording to"), on);
        assertTrue(on.contains("Today: " + LocalDate.now() + ".jsonl"), on);
        // One tick records exactly one sample between the start and the note, giving the sequence
        // checked below.
        server.tick(1);
        assertTrue(plain(server.run("vdt diagnose note lag near spawn")).contains("Note saved."));
        assertTrue(plain(server.run("vdt diagnose off")).contains("Diagnostics are off."));
        // A note sent after recording has stopped is refused, so no second note line appears.
        assertTrue(plain(server.run("vdt diagnose note too late")).contains("Diagnostics are off."));
        // The stop line is written later, on the plugin's thread, so the test waits for it before
        // reading the types.
        await(() -> today().contains("\"type\":\"stop\""));
        List<String> types = today().lines().map(l -> JsonParser.parseString(l).getAsJsonObject().get("type").getAsString()).toList();
        assertEquals(List.of("start", "sample", "note", "stop"), types);
        assertTrue(today().contains("\"text\":\"lag near spawn\""));
    }

    @Test
    void worldsFilterLimitsSamplesAndChanges() throws Exception {
        // Only world_nether is listed, so samples and changes for the overworld must be left out.
        server = TestServer.start(folder, "update-notify: false", "diagnostics:", "  enabled: true", "  worlds: [world_nether]");
        server.tick(1);
        server.run("vdt simulationdistance 6 world");
        server.run("vdt simulationdistance 6 world_nether");
        // Both worlds were changed, but exactly one change line, for the nether, may reach the
        // file.
        await(() -> today().contains("\"type\":\"change\""));
        JsonObject sample = entry("sample");
        assertEquals(1, sample.getAsJsonArray("worlds").size());
        assertEquals("world_nether", sample.getAsJsonArray("worlds").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("world_nether", entry("change").get("world").getAsString());
        assertEquals(1, today().lines().filter(l -> l.contains("\"type\":\"change\"")).count());
    }

    @Test
    void oldFilesAreDeletedOrCompressed() throws Exception {
        // These files are seeded before boot so that housekeeping meets them at startup.
        File dir = new File(TestServer.dataFolder(folder), "diagnostics");
        Files.createDirectories(dir.toPath());
        File expired = write(dir, LocalDate.now().minusDays(8) + ".jsonl");
        File expiredGz = write(dir, LocalDate.now().minusDays(30) + ".jsonl.gz");
        File kept = write(dir, LocalDate.now().minusDays(7) + ".jsonl");
        File foreign = write(dir, "notes.jsonl");
        // With keep-days 7, files 8 and 30 days old are deleted, the 7-day-old plain file is
        // gzipped and its original removed, and a name that is not a date is left untouched.
        server = TestServer.start(folder, "update-notify: false", "diagnostics:", "  enabled: true", "  keep-days: 7");
        File gz = new File(dir, kept.getName() + ".gz");
        await(() -> gz.exists() && !kept.exists());
        assertFalse(expired.exists());
        assertFalse(expiredGz.exists());
        assertTrue(foreign.exists());
        // The gzipped content must match the seeded line byte for byte.
        try (var in = new GZIPInputStream(Files.newInputStream(gz.toPath()))) {
            assertEquals("{\"type\":\"sample\"}\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static File write(File dir, String name) throws IOException {
        File f = new File(dir, name);
        // Every seeded file holds the same single sample line, which the compressed copy is
        // checked against.
        Files.writeString(f.toPath(), "{\"type\":\"sample\"}\n", StandardCharsets.UTF_8);
        return f;
    }

    private String today() {
        try {
            File f = new File(TestServer.dataFolder(folder), "diagnostics/" + LocalDate.now() + ".jsonl");
            return f.exists() ? Files.readString(f.toPath()) : "";
        } catch (IOException e) {
            // The checked exception is wrapped because today is called inside lambdas such as
            // BooleanSupplier, which cannot throw it.
            throw new java.io.UncheckedIOException(e);
        }
    }

    private JsonObject entry(String type) {
        return today().lines().map(l -> JsonParser.parseString(l).getAsJsonObject())
                .filter(o -> o.get("type").getAsString().equals(type)).findFirst().orElseThrow();
    }

    /** Ticks until the condition holds; the files are written on the plugin's own thread. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of one tick and a 20 ms sleep, about four seconds, before the final
        // assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            server.tick(1);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
