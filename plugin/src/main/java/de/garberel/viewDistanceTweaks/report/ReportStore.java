/*
 * Keeps a record of the reports this server has sent, plus the date of the last daily report, in
 * one JSON object on disk. Every public read or change is synchronized and goes to the file again:
 * it reads the whole object, edits one key and writes the whole object back. Edits to one key
 * therefore leave the other key intact. A missing or broken file reads as an empty object, so it
 * shows no reports and a last daily date of "".
 */
package de.garberel.viewDistanceTweaks.report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Reports this server has sent (up to 20) and the date of the last daily report,
 * kept in {@code reports.json} in the plugin's data folder. */
public final class ReportStore {

    /**
     * Limit on stored entries: add keeps only the newest 20 and drops the rest.
     */
    private static final int KEEP = 20;

    public record Entry(String id, String readUrl, String deleteKey, long time, String kind) {}

    private final File file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public ReportStore(File dataFolder) {
        this.file = new File(dataFolder, "reports.json");
    }

    /**
     * Missing, unreadable or non-object content falls back to an empty object, so callers never
     * see a parse error.
     */
    private synchronized JsonObject read() {
        try {
            if (file.isFile()) return JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ignored) {}
        return new JsonObject();
    }

    /**
     * Creates the data folder first because it may not exist yet. Write failures are swallowed, so
     * a change can be lost without any notice.
     */
    private synchronized void write(JsonObject o) {
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.writeString(file.toPath(), gson.toJson(o), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    public synchronized List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        JsonObject o = read();
        if (!o.has("reports")) return out;
        // Each array element is read with all five fields: id, readUrl, deleteKey, time and kind.
        for (JsonElement e : o.getAsJsonArray("reports")) {
            JsonObject r = e.getAsJsonObject();
            out.add(new Entry(r.get("id").getAsString(), r.get("readUrl").getAsString(),
                    r.get("deleteKey").getAsString(), r.get("time").getAsLong(), r.get("kind").getAsString()));
        }
        return out;
    }

    /**
     * Puts the new entry at index 0, so the list stays newest first. For example, with 20 entries
     * stored, adding one writes the new entry plus the 19 newest of the old ones. The object is
     * re-read so that lastDaily is kept.
     */
    public synchronized void add(Entry e) {
        List<Entry> all = list();
        all.add(0, e);
        JsonObject o = read();
        JsonArray arr = new JsonArray();
        for (int i = 0; i < Math.min(all.size(), KEEP); i++) {
            Entry x = all.get(i);
            JsonObject r = new JsonObject();
            r.addProperty("id", x.id());
            r.addProperty("readUrl", x.readUrl());
            r.addProperty("deleteKey", x.deleteKey());
            r.addProperty("time", x.time());
            r.addProperty("kind", x.kind());
            arr.add(r);
        }
        o.add("reports", arr);
        write(o);
    }

    public synchronized Entry find(String id) {
        for (Entry e : list()) if (e.id().equals(id)) return e;
        return null;
    }

    /**
     * Rebuilds the array without the matching id. An unknown id still rewrites the file with the
     * same entries.
     */
    public synchronized void remove(String id) {
        JsonObject o = read();
        JsonArray arr = new JsonArray();
        for (Entry e : list()) {
            if (e.id().equals(id)) continue;
            JsonObject r = new JsonObject();
            r.addProperty("id", e.id());
            r.addProperty("readUrl", e.readUrl());
            r.addProperty("deleteKey", e.deleteKey());
            r.addProperty("time", e.time());
            r.addProperty("kind", e.kind());
            arr.add(r);
        }
        o.add("reports", arr);
        write(o);
    }

    /** The day (server date) the last daily report was sent, or "" if never. */
    public synchronized String lastDaily() {
        JsonObject o = read();
        return o.has("lastDaily") ? o.get("lastDaily").getAsString() : "";
    }

    /**
     * Read-modify-write, so the reports array survives the date update.
     */
    public synchronized void setLastDaily(String date) {
        JsonObject o = read();
        o.addProperty("lastDaily", date);
        write(o);
    }
}
