package de.garberel.viewDistanceTweaks.report;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * @brief Collects the report window from the session diagnostics files.
 * @details Files whose name sorts before the date three days ahead of the
 *          window start are skipped; a file name is expected to start with
 *          the date on which the file was opened.
 *
 *          {@code .jsonl} and {@code .jsonl.gz} files are read in
 *          lexicographic file name order. A damaged file only costs that
 *          file; a broken line inside it costs only the line. No exception
 *          leaves this class.
 *
 *          The final list has its lines capped at {@link #MAX_LINES} by
 *          dropping the oldest sample lines first.
 */
public final class ReportCollector {

    /** Upper bound for lines that the filter is given. */
    static final int MAX_LINES = 25_000;

    private ReportCollector() {}

    /**
     * @brief Collects the report window from all files in
     *        {@code diagDir}.
     * @details If the window starts in mid-session, the last session start
     *          before the window is included, so the timeline still has a
     *          start marker.
     * @param diagDir directory of the files (not created if missing);
     *                {@code null} yields an empty list.
     * @param from    lower bound of the window (inclusive).
     * @return lines within the window in file order, sample lines dropped
     *         down to {@link #MAX_LINES}. Never throws.
     */
    public static List<JsonObject> collect(File diagDir,
                                           Instant from) {
        List<JsonObject> out = new ArrayList<>();
        if (diagDir == null || !diagDir.isDirectory()) {
            return out;
        }
        // listFiles returns null if the directory cannot be listed.
        File[] files = diagDir.listFiles((d, n) ->
                n.endsWith(".jsonl") || n.endsWith(".jsonl.gz"));
        if (files == null) {
            return out;
        }
        // Because names start with the opening date, name order is also chronological order.
        Arrays.sort(files, Comparator.comparing(
                File::getName));
        JsonObject lastStartBefore = null;
        boolean startInWindow = false;
        // Three days before the window start, as a yyyy-MM-dd prefix.
        String oldest = from.minusSeconds(259200L).toString()
                .substring(0, 10);
        for (File f : files) {
            // Instant.toString starts with yyyy-MM-dd, so the prefix is the date. A name starting
            // with that same date sorts after the bare prefix and is kept. Files opened up to
            // three days early may still hold lines inside the window; their lines are filtered by
            // time below.
            if (f.getName().compareTo(oldest) < 0) {
                continue;
            }
            // The file stream is a resource of its own, so it is closed when a damaged gzip
            // header makes the GZIPInputStream constructor throw.
            try (InputStream in = Files.newInputStream(f.toPath());
                    BufferedReader r = new BufferedReader(new InputStreamReader(
                    f.getName().endsWith(".gz") ? new GZIPInputStream(in) : in,
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // Cheap pre-check that skips lines which cannot be a JSON object before
                    // parsing them.
                    if (line.isBlank() || line.charAt(0) != '{') {
                        continue;
                    }
                    JsonObject o;
                    try {
                        o = JsonParser.parseString(line).getAsJsonObject();
                    } catch (Exception e) {
                        continue;
                    }
                    // Lines without time or a plain type are dropped here, so limit() can rely on
                    // "type" being present.
                    if (!o.has("time") || !o.has("type") || !o.get("type").isJsonPrimitive()) {
                        continue;
                    }
                    Instant t;
                    try {
                        t = Instant.parse(o.get("time").getAsString());
                    } catch (Exception e) {
                        continue;
                    }
                    boolean isStart = o.get("type").getAsString()
                            .equals("start");
                    if (t.isBefore(from)) {
                        if (isStart) {
                            // Overwritten on each match, so this ends up as the last start in file
                            // order before the window.
                            lastStartBefore = o;
                        }
                        continue;
                    }
                    if (isStart) {
                        startInWindow = true;
                    }
                    out.add(o);
                }
            } catch (Exception ignored) {
                // An unreadable file only costs this file.
            }
        }
        if (!startInWindow && lastStartBefore != null) {
            // Index 0 puts the start marker ahead of every line in the window.
            out.add(0, lastStartBefore);
        }
        return limit(out);
    }

    /**
     * @brief Caps the number of lines to {@link #MAX_LINES}.
     * @details Only sample and spike lines are dropped, oldest first, so
     *          all other lines survive.
     */
    static List<JsonObject> limit(List<JsonObject> lines) {
        if (lines.size() <= MAX_LINES) {
            return lines;
        }
        List<JsonObject> keep = new ArrayList<>();
        // The excess is taken from the earliest sample or spike lines. Example: 25_010 lines drops
        // the first 10 such lines.
        int dropSamples = Math.max(lines.size() - MAX_LINES, 0);
        for (JsonObject o : lines) {
            String t = o.get("type").getAsString();
            boolean sample = t.equals("sample") || t.equals("spike");
            if (sample && dropSamples > 0) {
                dropSamples--;
                continue;
            }
            keep.add(o);
        }
        return keep;
    }
}
