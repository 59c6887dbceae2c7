package de.garberel.viewDistanceTweaks.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.garberel.viewDistanceTweaks.config.VdtConfig;
import de.garberel.viewDistanceTweaks.config.WorldSettings;
import de.garberel.viewDistanceTweaks.util.MemoryMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Writes a compact per-day JSON Lines file with server health samples and all real view-distance changes. The file is
 * intended for later analysis, not for daily reading. File I/O runs on a dedicated writer thread.
 */
public final class DiagnosticsLog {

    private final Plugin plugin;
    private final VdtConfig config;
    private final File folder;
    private ExecutorService writer;
    private boolean active;
    private long nextSampleAt;
    private long nextSpikeSampleAt;
    /** Entries written since midnight. */
    private final AtomicLong entriesToday = new AtomicLong();
    /** True after the size cap was reported for today, so the console warns once instead of every few minutes. */
    private volatile boolean sizeLimitReported;
    /** The day the counter above refers to; rolling over resets both. */
    private volatile LocalDate currentDay;

    public DiagnosticsLog(Plugin plugin, VdtConfig config) {
        this.plugin = plugin;
        this.config = config;
        // Without a plugin there is no folder, and start then does nothing.
        this.folder = plugin == null ? null : new File(plugin.getDataFolder(), "diagnostics");
    }

    public boolean isActive() { return active; }

    public File folder() { return folder; }

    public synchronized void start(String platform) {
        // Repeated starts are ignored while the log is active.
        if (active || folder == null) return;
        active = true;
        // Both due times start at now, so the first tick after start writes a regular sample at
        // once.
        nextSampleAt = System.nanoTime();
        nextSpikeSampleAt = nextSampleAt;
        sizeLimitReported = false;
        writer = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ViewDistanceTweaks diagnostics");
            // Daemon, so a queue that has not drained cannot keep the JVM alive on shutdown.
            t.setDaemon(true);
            return t;
        });
        // Queued before any entry on the single writer thread, so old files are pruned and
        // compressed before the first write of this session.
        writer.execute(this::housekeeping);
        JsonObject start = entry("start");
        start.addProperty("plugin", plugin.getDescription().getVersion());
        start.addProperty("server", Bukkit.getName() + " " + Bukkit.getVersion());
        start.addProperty("minecraft", Bukkit.getMinecraftVersion());
        start.addProperty("platform", platform);
        start.addProperty("cores", Runtime.getRuntime().availableProcessors());
        start.addProperty("java", System.getProperty("java.version"));
        start.addProperty("heapMaxMb", MemoryMonitor.maxMb());
        start.add("config", configSummary());
        write(start);
    }

    /**
     * Records a config reload as its own timeline entry, carrying the full config again. The diagnostics section is
     * part of the summary, so retargeting the logger mid session shows up in the event stream.
     */
    public void configReloaded() {
        if (!active) return;
        JsonObject o = entry("config");
        o.add("config", configSummary());
        write(o);
    }

    /**
     * Records the active configuration, so a reader of this file can see exactly what was in force: the tuning, the
     * feature flags, per world limits and the diagnostics settings themselves.
     */
    private JsonObject configSummary() {
        JsonObject cfg = new JsonObject();
        cfg.addProperty("mode", config.adjustmentMode);
        cfg.addProperty("ticksPerCheck", config.ticksPerCheck);
        cfg.addProperty("increaseMspt", config.increaseMsptThreshold);
        cfg.addProperty("decreaseMspt", config.decreaseMsptThreshold);
        cfg.addProperty("tickingTarget", config.globalTickingChunkTarget);
        cfg.addProperty("nonTickingTarget", config.globalNonTickingChunkTarget);
        cfg.addProperty("afk", config.afkThrottleEnabled);
        cfg.addProperty("ping", config.pingThrottleEnabled);
        cfg.addProperty("density", config.densityScalingEnabled);
        cfg.addProperty("perWorldMspt", config.perWorldMsptEnabled);
        cfg.addProperty("chunkGenSafeguard", config.chunkGenSafeguardEnabled);
        cfg.addProperty("chunkGenMinMspt", config.chunkGenMinMspt);
        cfg.addProperty("memorySafeguard", config.memorySafeguardEnabled);
        cfg.addProperty("passedChecksForIncrease", config.passedChecksForIncrease);
        cfg.addProperty("maxIncreaseStep", config.maxIncreaseStep);
        cfg.addProperty("maxDecreaseStep", config.maxDecreaseStep);
        cfg.addProperty("clientViewCap", config.clientViewCapEnabled);
        cfg.addProperty("clientViewCapHeadroom", config.clientViewCapHeadroom);
        cfg.addProperty("profile", config.activeProfile);
        cfg.addProperty("passedChecksForDecrease", config.passedChecksForDecrease);
        cfg.addProperty("startDelay", config.startDelay);
        cfg.addProperty("prioritizeSimulationDistance", config.prioritizeSimulationDistance);
        cfg.addProperty("revertIncreaseIfOverloaded", config.revertIncreaseIfOverloaded);
        cfg.addProperty("msptVariance", config.msptVarianceEnabled);
        cfg.addProperty("msptVarianceThreshold", config.msptVarianceThreshold);
        cfg.addProperty("emptyWorldTarget", config.emptyWorldTarget);
        cfg.addProperty("chunkGenThreshold", config.chunkGenPerSecondThreshold);
        cfg.addProperty("chunkGenLockIncrease", config.chunkGenLockIncrease);
        cfg.addProperty("chunkGenEmergencyView", config.chunkGenEmergencyViewDistance);

        cfg.addProperty("afkMinutes", config.afkTimeMinutes);
        cfg.addProperty("afkSim", config.afkSimDistance);
        cfg.addProperty("afkView", config.afkViewDistance);

        cfg.addProperty("pingMs", config.pingThresholdMs);
        cfg.addProperty("pingSim", config.pingSimDistance);
        cfg.addProperty("pingView", config.pingViewDistance);

        cfg.addProperty("densityRadius", config.densityClusterRadius);
        cfg.addProperty("densityMaxBonus", config.densityMaxBonus);
        cfg.addProperty("memoryMinFreePercent", config.memoryMinFreePercent);

        JsonObject grace = new JsonObject();
        grace.addProperty("enabled", config.startupGraceEnabled);
        grace.addProperty("sim", config.startupGraceSim);
        grace.addProperty("view", config.startupGraceView);
        grace.addProperty("durationTicks", config.startupGraceDurationTicks);
        cfg.add("startupGrace", grace);

        JsonArray limits = new JsonArray();
        for (World w : Bukkit.getWorlds()) {
            WorldSettings ws = config.getSettings(w.getName());
            JsonObject o = new JsonObject();
            o.addProperty("name", w.getName());
            o.addProperty("minSim", ws.minSimDistance);
            o.addProperty("maxSim", ws.maxSimDistance);
            o.addProperty("minView", ws.minViewDistance);
            o.addProperty("maxView", ws.maxViewDistance);
            o.addProperty("chunkWeight", ws.chunkWeight);
            o.addProperty("priority", ws.priorityWorld);
            o.addProperty("neverReduceBelowPlayers", ws.neverReduceBelowPlayers);
            o.addProperty("excludeSim", ws.excludeSimulation);
            o.addProperty("excludeView", ws.excludeView);
            limits.add(o);
        }
        cfg.add("worldLimits", limits);

        JsonObject diag = new JsonObject();
        diag.addProperty("intervalSeconds", config.diagnosticsIntervalSeconds);
        diag.addProperty("extraSampleAboveMspt", config.diagnosticsSpikeMspt);
        diag.addProperty("perWorld", config.diagnosticsPerWorld);
        JsonArray worlds = new JsonArray();
        config.diagnosticsWorlds.forEach(worlds::add);
        diag.add("worlds", worlds);
        cfg.add("diagnostics", diag);
        return cfg;
    }

    /** Writes the closing entry and releases the writer thread. */
    public synchronized void stop() {
        if (!active) return;
        write(entry("stop"));
        active = false;
        // Shutdown still runs the tasks already queued, including the stop entry written just
        // above.
        writer.shutdown();
        writer = null;
    }

    /** Writes a regular sample on the configured interval plus optional spike samples. */
    public void tick(DistanceEngine engine, MsptTracker mspt) {
        if (!active || !config.diagnosticsSamples) return;
        long now = System.nanoTime();
        // Subtracting and comparing with zero keeps the test correct even if nanoTime wraps.
        boolean regular = now - nextSampleAt >= 0;
        // A spike sample is only considered when no regular sample is due. A spike limit of 0 or
        // below turns spike samples off.
        boolean spike = !regular && config.diagnosticsSpikeMspt > 0.0 && now - nextSpikeSampleAt >= 0
                && mspt.getAverageMspt() > config.diagnosticsSpikeMspt;
        if (!regular && !spike) return;
        // A spike sample is still rate limited to once per ten seconds so a sustained burst cannot flood the file.
        nextSpikeSampleAt = now + 10_000_000_000L;
        // The interval has a floor of 10 seconds: a configured 5 samples every 10 seconds.
        if (regular) nextSampleAt = now + Math.max(config.diagnosticsIntervalSeconds, 10) * 1_000_000_000L;

        JsonObject s = entry(regular ? "sample" : "spike");
        s.addProperty("players", Bukkit.getOnlinePlayers().size());
        s.addProperty("mspt", round(mspt.getAverageMspt()));
        s.addProperty("tps", round(mspt.getTps()));
        // The spread is worth keeping in the file: two averages can match while one of them swings wildly. Only written
        // once enough samples exist, so a fresh reading never claims a stddev of zero.
        if (mspt.hasEnoughVarianceSamples()) s.addProperty("stddev", round(mspt.getMsptStdDev()));
        // On Folia the single MSPT number hides the event: one region can be spiking while the rest idle. Only written when readings actually came in.
        int regions = mspt.freshRegionReadings();
        if (regions > 0) {
            JsonArray regionMspt = new JsonArray();
            mspt.freshRegionMspt().forEach(v -> regionMspt.add(round(v)));
            s.add("regionMspt", regionMspt);
        }
        s.addProperty("pluginEnabled", config.pluginEnabled);
        s.addProperty("heapFreePct", round(engine.getFreeMemoryPercent()));
        s.addProperty("heapUsedMb", MemoryMonitor.usedMb()); // with heapMaxMb this shows how close to the cap the server runs
        s.addProperty("memoryBlocking", engine.isMemoryBlocking());
        if (config.afkThrottleEnabled) s.addProperty("afk", engine.playerSnapshot().countAfk());
        if (config.pingThrottleEnabled) s.addProperty("pingThrottled", engine.playerSnapshot().countPingThrottled());
        JsonArray relief = new JsonArray();
        engine.emergencyRelief().activeWorlds().forEach(relief::add);
        // The relief field is left out when no world is under emergency relief.
        if (!relief.isEmpty()) s.add("relief", relief);

        if (!config.diagnosticsPerWorld) {
            write(s);
            return;
        }

        // One entry per world instead of one aggregated line: lets a single world's players and chunks be correlated
        // against an MSPT spike.
        JsonArray worlds = new JsonArray();
        for (World w : Bukkit.getWorlds()) {
            // An empty world list means every world is included.
            if (!config.diagnosticsWorlds.isEmpty() && !config.diagnosticsWorlds.contains(w.getName())) continue;
            WorldSettings ws = config.getSettings(w.getName());
            // Index 0 holds ticking chunks and index 1 non-ticking chunks.
            int[] chunks = engine.countChunks(w, ws);
            JsonObject o = new JsonObject();
            o.addProperty("name", w.getName());
            o.addProperty("sim", w.getSimulationDistance());
            o.addProperty("view", w.getViewDistance());
            o.addProperty("players", engine.playerSnapshot().countIn(w.getName()));
            // The highest client view distance among this world's players.
            if (config.clientViewCapEnabled) o.addProperty("clientViewMax", engine.playerSnapshot().maxClientViewDistance(w.getName()));
            o.addProperty("ticking", chunks[0]);
            o.addProperty("nonTicking", chunks[1]);
            if (config.chunkGenSafeguardEnabled) {
                o.addProperty("genRate", engine.chunkGenTracker().getRate(w.getName()));
                o.addProperty("generating", engine.chunkGenTracker().isGenerating(w.getName()));
            }
            if (config.densityScalingEnabled) o.addProperty("clusterBonus", engine.clusterBonusFor(w));
            worlds.add(o);
        }
        s.add("worlds", worlds);
        write(s);
    }

    /** Records one real distance change, unless changes are not logged or the world is filtered out. */
    public void change(DistanceEngine.HistoryEntry e) {
        if (!active || !config.diagnosticsChanges) return;
        // The same world filter as per-world samples. An empty list lets every change through.
        if (!config.diagnosticsWorlds.isEmpty() && !config.diagnosticsWorlds.contains(e.world())) return;
        JsonObject c = entry("change");
        c.addProperty("world", e.world());
        c.addProperty("oldSim", e.oldSim());
        c.addProperty("newSim", e.newSim());
        c.addProperty("oldView", e.oldView());
        c.addProperty("newView", e.newView());
        c.addProperty("reason", e.reason());
        write(c);
    }

    /**
     * Writes an operator note into the timeline. The text is untrusted input, so it is stored as a plain field, never
     * interpreted, and capped in length.
     * @return false when collection is off and the marker was not recorded.
     */
    public boolean note(String text) {
        if (!active) return false;
        JsonObject n = entry("note");
        // Capped at 500 characters.
        n.addProperty("text", text.length() > 500 ? text.substring(0, 500) : text);
        write(n);
        return true;
    }

    /** Today's file; each day starts its own. */
    public File todayFile() { return new File(folder, LocalDate.now(ZoneId.systemDefault()) + ".jsonl"); }

    /** Entries written since midnight, across regular samples, changes, notes and lifecycle marks. */
    public long entriesToday() { return entriesToday.get(); }

    private static JsonObject entry(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("time", Instant.now().toString());
        o.addProperty("type", type);
        return o;
    }

    private static double round(double v) { return Math.round(v * 100.0) / 100.0; }

    private synchronized void write(JsonObject o) {
        // Synchronized with stop, so nothing is queued after the writer has been released.
        if (writer == null) return;
        // Gson writes the object compactly and escapes line breaks inside strings, so each entry
        // is exactly one line.
        String line = o + "\n";
        // Changes, notes and lifecycle marks are never size capped: the timeline of what was done around a spike is
        // the interesting part. Samples are the bulk and stop at the configured cap, until tomorrow brings a fresh
        // file.
        boolean always = !o.get("type").getAsString().equals("sample") && !o.get("type").getAsString().equals("spike");
        writer.execute(() -> {
            try {
                // The day is read when the task runs, not when the entry was made. An entry queued
                // just before midnight can land in the next day's file with the earlier timestamp.
                LocalDate today = LocalDate.now(ZoneId.systemDefault());
                if (!today.equals(currentDay)) {
                    // Crossing midnight is rare and cheap; this is also when housekeeping catches a long running server.
                    if (currentDay != null) housekeeping();
                    currentDay = today;
                    entriesToday.set(0);
                    sizeLimitReported = false;
                }
                Files.createDirectories(folder.toPath());
                File file = new File(folder, today + ".jsonl");
                // The size is checked before appending, so the file can end up one line over the
                // cap. A missing file reads as length 0. A cap of 10 MB compares against
                // 10,485,760 bytes.
                if (!always && file.length() > config.diagnosticsMaxFileMb * 1024L * 1024L) {
                    if (!sizeLimitReported) {
                        sizeLimitReported = true;
                        plugin.getLogger().warning("Diagnostics file for today reached diagnostics.max-file-size-mb ("
                                + config.diagnosticsMaxFileMb + " MB); samples pause until tomorrow, "
                                + "changes and notes are still written.");
                    }
                    // Dropped samples are not added to entriesToday.
                    return;
                }
                Files.writeString(file.toPath(), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                entriesToday.incrementAndGet();
            } catch (IOException e) {
                // A failed write is logged but not counted, and is not retried.
                plugin.getLogger().warning("Could not write diagnostics: " + e.getMessage());
            }
        });
    }

    /**
     * Deletes files older than the retention window and, when enabled, compresses plain text files of earlier days
     * to .gz.
     */
    private void housekeeping() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".jsonl") || name.endsWith(".jsonl.gz"));
        // Null when the folder does not exist yet or cannot be listed.
        if (files == null) return;
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        // At least one day is kept. With 7, files from today and the seven days before it stay,
        // and older ones are deleted.
        LocalDate oldest = today.minusDays(Math.max(config.diagnosticsKeepDays, 1));
        for (File f : files) {
            try {
                // The first ten characters are the yyyy-MM-dd date that todayFile writes. Names
                // that do not parse throw and are skipped by the catch.
                LocalDate day = LocalDate.parse(f.getName().substring(0, 10));
                if (day.isBefore(oldest)) {
                    Files.deleteIfExists(f.toPath());
                } else if (config.diagnosticsCompressOld && day.isBefore(today) && f.getName().endsWith(".jsonl")) {
                    File gz = new File(folder, f.getName() + ".gz");
                    try (InputStream in = Files.newInputStream(f.toPath());
                         GZIPOutputStream out = new GZIPOutputStream(Files.newOutputStream(gz.toPath()))) {
                        in.transferTo(out);
                    }
                    // The plain file is deleted only after try-with-resources has closed the gzip
                    // stream and its trailer is written. If compression fails, the original stays.
                    Files.delete(f.toPath());
                }
            } catch (Exception ignored) {
                // Housekeeping is opportunistic.
            }
        }
    }
}
