package de.garberel.viewDistanceTweaks.report;

import com.google.gson.JsonObject;

import de.garberel.viewDistanceTweaks.config.VdtConfig;
import de.garberel.viewDistanceTweaks.engine.DiagnosticsLog;
import de.garberel.viewDistanceTweaks.util.SchedulerAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Builds the filtered, uploadable report and sends it to the report site. */
public final class ReportService {

    /** Result of building a report from raw records. {@code gz} is the gzipped upload file. */
    public record Built(byte[] gz, int lines, int worlds, String first, String last) {}

    /**
     * tickDaily matches this exact text to tell an empty report from a failed upload, so it must
     * stay distinct from any error the client returns.
     */
    static final String NOTHING = "nothing recorded in the last 24 hours";

    private final Plugin plugin;
    private final VdtConfig config;
    private final SchedulerAdapter scheduler;
    private final DiagnosticsLog diagnostics;
    private final ReportClient client;
    private final ReportStore store;

    private static final ReportFilter FILTER = new ReportFilter();

    public ReportService(Plugin plugin, VdtConfig config, SchedulerAdapter scheduler, DiagnosticsLog diagnostics) {
        this.plugin = plugin;
        this.config = config;
        this.scheduler = scheduler;
        this.diagnostics = diagnostics;
        this.client = new ReportClient(plugin.getDescription().getVersion());
        this.store = new ReportStore(plugin.getDataFolder());
    }

    public ReportStore store() { return store; }

    /** Address of the report site's privacy page. */
    public String privacyUrl() { return config.reportUrl + "/privacy"; }

    /** Current worlds mapped to their environment names. */
    private static Map<String, String> worldEnvironments() {
        Map<String, String> env = new HashMap<>();
        for (World w : Bukkit.getWorlds()) {
            String name = w.getName();
            String kind;
            switch (w.getEnvironment()) {
                case NORMAL -> kind = "overworld";
                case NETHER -> kind = "nether";
                case THE_END -> kind = "end";
                default -> kind = "custom";
            }
            env.put(name, kind);
        }
        return env;
    }

    /** Builds the report from the last 24 hours of records. Returns {@code null} when there is nothing worth sending. */
    public Built build(Map<String, String> env) {
        // The window is 24 × 3600 = 86,400 seconds back from now.
        List<JsonObject> raw = ReportCollector.collect(diagnostics.folder(), Instant.now().minusSeconds(24 * 3600));
        return buildFrom(raw, env);
    }

    static Built buildFrom(List<JsonObject> raw, Map<String, String> env) {
        ReportFilter.WorldMapper mapper = new ReportFilter.WorldMapper(env);
        StringBuilder sb = new StringBuilder();
        int n = 0;
        String first = null, last = null;
        boolean hasSample = false;
        for (JsonObject line : raw) {
            JsonObject clean = FILTER.filterLine(line, mapper);
            if (clean == null) continue;
            String type = clean.get("type").getAsString();
            // Only sample or spike lines make a report worth sending; other record types alone
            // yield null.
            if (type.equals("sample") || type.equals("spike")) hasSample = true;
            sb.append(clean).append('\n');
            n++;
            String t = clean.get("time").getAsString();
            // The earliest and latest are chosen by string order, which follows time order only
            // while every time string has the same fixed-width format.
            if (first == null || t.compareTo(first) < 0) first = t;
            if (last == null || t.compareTo(last) > 0) last = t;
        }
        if (n == 0 || !hasSample) return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The gzip trailer is written only when the stream closes, so the bytes are read after
            // the try block ends.
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new Built(bos.toByteArray(), n, mapper.count(), first, last);
        } catch (Exception e) {
            return null;
        }
    }

    /** Builds a report for the current worlds without sending it. */
    public Built preview() { return build(worldEnvironments()); }

    /**
     * Builds and uploads the last 24 hours asynchronously and remembers successful uploads.
     * {@code trigger} is sent along with the upload and stored with the entry.
     */
    public void send(String trigger, Consumer<ReportClient.Result> callback) {
        // The world list is read on the calling thread; the async task only uses this snapshot.
        Map<String, String> env = worldEnvironments();
        scheduler.runAsync(() -> {
            Built b = build(env);
            if (b == null) {
                // The callback runs on the async thread, both here and after an upload.
                callback.accept(new ReportClient.Result(false, null, null, null, NOTHING));
                return;
            }
            ReportClient.Result r = client.upload(config.reportUrl, b.gz(), trigger);
            if (r.ok()) store.add(new ReportStore.Entry(r.id(), r.readUrl(), r.deleteKey(), System.currentTimeMillis(), trigger));
            callback.accept(r);
        });
    }

    /** Deletes a report from the site and forgets it locally; forgets it locally even if the site is gone. */
    public void delete(String id, Consumer<String> callback) {
        ReportStore.Entry e = store.find(id);
        if (e == null) {
            callback.accept("unknown report id");
            return;
        }
        scheduler.runAsync(() -> {
            String err = client.delete(config.reportUrl, e.id(), e.deleteKey());
            // 404 means it is already gone on the site; drop our copy either way.
            if (err == null || err.equals("HTTP 404")) {
                store.remove(id);
                callback.accept(null);
            } else {
                callback.accept(err);
            }
        });
    }

    /** Parses {@code report-upload.daily.time} as {@code HH:mm}. {@code null} when unparseable. */
    public static LocalTime parseDailyTime(String s) {
        try {
            // A single-digit hour gets a leading zero, so "9:30" becomes "09:30"; LocalTime.parse
            // needs two hour digits.
            return LocalTime.parse(s.length() == 4 ? "0" + s : s);
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the daily report is due: the time has passed and nothing was sent today. */
    public static boolean due(LocalTime now, LocalTime at, String lastDaily, LocalDate today) {
        // This compares today's ISO date with the stored string. An empty lastDaily never matches,
        // so the first report is due once the time has passed. For example, with at 06:00 and now
        // 07:15, it is due unless today was already recorded.
        return !now.isBefore(at) && !today.toString().equals(lastDaily);
    }

    // Earliest time of the next daily attempt after an upload could not be sent.
    private volatile long nextDailyTry = 0;
    // Guards against overlapping in-flight daily uploads from consecutive ticks.
    private volatile boolean dailyBusy = false;

    /** Sends the daily report when due, at most once a day. */
    public void tickDaily() {
        if (!config.reportDailyEnabled || dailyBusy) return;
        LocalTime at = parseDailyTime(config.reportDailyTime);
        if (at == null) return;
        // This waits out the retry delay set after a failed upload.
        if (System.currentTimeMillis() < nextDailyTry) return;
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        if (!due(LocalTime.now(zone), at, store.lastDaily(), today)) return;

        // The flag is set before the async send and cleared only in the callback's finally block,
        // so ticks that come in meanwhile return early.
        dailyBusy = true;
        send("daily", r -> {
            try {
                if (r.ok()) {
                    // today was captured before sending, so an upload that finishes after midnight
                    // still marks the day it was due for.
                    store.setLastDaily(today.toString());
                    plugin.getLogger().info("Daily report sent. View it at " + r.readUrl() + " (delete with /vdt diagnose delete " + r.id() + ").");
                } else if (NOTHING.equals(r.error())) {
                    // The server had no recent diagnostics (diagnostics off, or a quiet 24 h).
                    // Retrying for 24 h can never change this, so consume the day.
                    store.setLastDaily(today.toString());
                    plugin.getLogger().info("Daily report skipped: nothing was recorded in the last 24 hours. Is diagnostics.enabled on?");
                } else {
                    // Temporary failure such as a rate limit or network outage. Retry later instead of marking the day as sent.
                    nextDailyTry = System.currentTimeMillis() + 30 * 60_000L;
                    plugin.getLogger().warning("Daily report could not be sent: " + r.error() + ". Trying again in 30 minutes.");
                }
            } finally {
                dailyBusy = false;
            }
        });
    }
}
