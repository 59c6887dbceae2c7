package de.garberel.viewDistanceTweaks.engine;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.garberel.viewDistanceTweaks.config.VdtConfig;
import de.garberel.viewDistanceTweaks.util.MemoryMonitor;
import de.garberel.viewDistanceTweaks.util.SchedulerAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Generation of a square of chunks around a centre point, started by an operator, by a daily
 * schedule or by idle auto-start.
 *
 * <p>The run only advances while no guard rail (free memory, players online, MSPT) blocks it;
 * when one does it pauses with its progress retained and resumes itself once the blocker
 * clears.</p>
 *
 * <p>Progress is written to {@code pregen.json} every few seconds and on operator pauses and
 * stops, so a restart can resume where it stopped rather than from zero.</p>
 */
public final class PreGenerator {

    private static final String STATE_FILE = "pregen.json";
    private static final String DONE_FILE = "pregen-done.json";
    private static final int RATE_WINDOW = 64;
    private static final long SAVE_INTERVAL_MS = 5_000L;
    /**
     * How many probes may be issued per chunk of generation budget; also sizes the window that
     * bounds probes in flight plus chunks queued for generation.
     */
    private static final int SCAN_BUDGET_FACTOR = 64;
    private static final int NO_INDEX = -1;

    private final JavaPlugin plugin;
    private final VdtConfig config;
    private final MsptTracker msptTracker;
    private final ChunkGenTracker chunkGenTracker;
    private final SchedulerAdapter scheduler;

    private boolean running = false;
    private boolean paused = false;
    /** True when the current pause was imposed by a guard rail, so it may lift itself. */
    private boolean autoPaused = false;
    /** True when an operator typed the command, so the players-online rail stands down. */
    private boolean startedManually = false;
    private String pauseReason = "";

    /** A pending {@code /vdt pregen schedule}; {@code null} when nothing is scheduled. */
    record ScheduledStart(String worldName, int radius, long fireAtEpochMilli) {
        /** Same time tomorrow - the schedule is daily, and a daylight-saving change keeps the time of day. */
        ScheduledStart nextDay() {
            return new ScheduledStart(worldName, radius, Instant.ofEpochMilli(fireAtEpochMilli)
                    .atZone(ZoneId.systemDefault()).plusDays(1).toInstant().toEpochMilli());
        }
    }

    private ScheduledStart scheduledStart = null;

    private String worldName = null;
    private int centerX = 0;
    private int centerZ = 0;
    private int radius = 0;
    /** Next position on the spiral that has not yet been dispatched. */
    private int index = 0;
    private final AtomicInteger generated = new AtomicInteger(0);
    private final AtomicInteger alreadyPresent = new AtomicInteger(0);
    /** Generation requests issued but not yet completed. */
    private final AtomicInteger inFlight = new AtomicInteger(0);
    /** Read-only existence checks issued but not yet resolved. */
    private final AtomicInteger probesInFlight = new AtomicInteger(0);
    /** Spiral indexes that proved to be missing, awaiting generation, in the order their probes resolved. */
    private final ConcurrentLinkedDeque<Integer> pendingGeneration = new ConcurrentLinkedDeque<>();
    /**
     * Spiral indexes that have been dispatched but whose outcome is not yet known. Progress is
     * never claimed past the lowest of these: the saved position is the smaller of {@link #index}
     * and that lowest entry.
     */
    private final ConcurrentSkipListSet<Integer> unresolved = new ConcurrentSkipListSet<>();
    /**
     * Bumped whenever in-flight work is abandoned, so a {@code whenComplete} callback that was
     * already scheduled when the run changed cannot decrement the counter for a run that is no
     * longer this one.
     */
    private final AtomicInteger runToken = new AtomicInteger(0);

    /** True once {@code pregen.json} has been consulted, so it is only ever acted on once. */
    private boolean stateProbed = false;
    /**
     * The area the last <em>idle</em> pre-generation finished, as {@code world:x:z:radius}. Kept
     * so idle mode does not re-run an identical area forever - see {@link #maybeAutoStart}.
     */
    private String completedSignature = null;
    private boolean completedProbed = false;

    /** {time, processedCount, generated} samples for the throughput window. */
    private final Deque<long[]> rateSamples = new ArrayDeque<>();

    private int tickCounter = 0;
    private long lastSaveAt = 0L;

    public PreGenerator(JavaPlugin plugin, VdtConfig config, MsptTracker msptTracker,
            ChunkGenTracker chunkGenTracker, SchedulerAdapter scheduler) {
        this.plugin = plugin;
        this.config = config;
        this.msptTracker = msptTracker;
        this.chunkGenTracker = chunkGenTracker;
        this.scheduler = scheduler;
    }

    /**
     * Starts a manual run centred on the given chunk.
     *
     * @return {@code null} on success, or a human-readable reason it could not start.
     */
    public String start(World world, int centerChunkX, int centerChunkZ, int radiusChunks) {
        return start(world, centerChunkX, centerChunkZ, radiusChunks, true);
    }

    /**
     * @param manual true when an operator typed the command; false for idle or scheduled starts
     */
    public String start(World world, int centerChunkX, int centerChunkZ, int radiusChunks, boolean manual) {
        if (running) return "a pre-generation run is already active - stop or cancel it first";
        if (world == null) return "world not found";
        if (radiusChunks < 1) return "radius must be at least 1 chunk";
        if (radiusChunks > config.pregenMaxRadius) {
            // Refused rather than truncated.
            return "radius " + radiusChunks + " exceeds the configured maximum of " + config.pregenMaxRadius;
        }

        // Never pre-generate outside the world border; the radius is clamped rather than refused.
        int effectiveRadius = radiusChunks;
        if (config.pregenRespectWorldBorder) {
            int borderCap = maxRadiusWithinBorder(world, centerChunkX, centerChunkZ);
            if (borderCap < 1) {
                return "the world border leaves no room to pre-generate around chunk "
                        + centerChunkX + "," + centerChunkZ;
            }
            effectiveRadius = Math.min(radiusChunks, borderCap);
        }

        worldName = world.getName();
        centerX = centerChunkX;
        centerZ = centerChunkZ;
        radius = effectiveRadius;
        index = 0;
        generated.set(0);
        alreadyPresent.set(0);
        running = true;
        paused = false;
        autoPaused = false;
        startedManually = manual;
        pauseReason = "";
        rateSamples.clear();
        // Clears any leftovers of an earlier run and bumps the token, so its late callbacks are
        // ignored; it also marks the state file as consulted.
        abandonInFlight();
        // Saved at once so pregen.json describes the new run and not a previous one.
        save();
        String clampNote = effectiveRadius < radiusChunks
                ? " (clamped from " + radiusChunks + " by the world border)" : "";
        plugin.getLogger().info("Pre-generation started for " + worldName + ": radius "
                + radius + clampNote + " chunks around chunk " + centerX + "," + centerZ
                + " (" + totalChunks() + " chunks total).");
        return null;
    }

    /**
     * The largest radius, in chunks, around {@code (centerChunkX, centerChunkZ)} that stays
     * inside the world border.
     *
     * <p>The border is a square of side {@code size}; the distance from the given chunk to the
     * nearer edge is measured on each axis and the smaller one is taken.</p>
     *
     * @return the radius, or {@code 0} when there is no room
     */
    private static int maxRadiusWithinBorder(World world, int centerChunkX, int centerChunkZ) {
        WorldBorder border = world.getWorldBorder();
        // Example: a border of size 1000 gives floor(1000/2/16) = 31 chunks from the centre to
        // each edge.
        int halfSizeChunks = (int) Math.floor(border.getSize() / 2.0 / 16.0);
        Location center = border.getCenter();
        // Block coordinates floor to the chunk that contains them; the result can be negative,
        // hence Math.floor rather than an integer divide.
        int borderCenterChunkX = (int) Math.floor(center.getX() / 16.0);
        int borderCenterChunkZ = (int) Math.floor(center.getZ() / 16.0);
        int fromX = halfSizeChunks - Math.abs(centerChunkX - borderCenterChunkX);
        int fromZ = halfSizeChunks - Math.abs(centerChunkZ - borderCenterChunkZ);
        // Example: half-size 31 with a centre 40 chunks away on X gives -9, clamped to 0, which
        // start() refuses.
        return Math.max(Math.min(fromX, fromZ), 0);
    }

    // ---- scheduled start (/vdt pregen schedule) ----------------------------------------------

    /**
     * Arms a daily start at the given time of day, around the world's spawn. {@link #start}
     * validates the radius again when it fires. Re-issuing the command replaces whatever was
     * scheduled.
     */
    public void scheduleStart(String worldName, int radius, LocalTime timeOfDay) {
        scheduledStart = new ScheduledStart(worldName, radius,
                nextFireTime(timeOfDay, Clock.systemDefaultZone()));
    }

    public void cancelScheduledStart() {
        scheduledStart = null;
    }

    public boolean hasScheduledStart() {
        return scheduledStart != null;
    }

    public String scheduledWorldName() {
        return scheduledStart == null ? null : scheduledStart.worldName();
    }

    public int scheduledRadius() {
        return scheduledStart == null ? -1 : scheduledStart.radius();
    }

    public long scheduledFireAtEpochMilli() {
        return scheduledStart == null ? -1L : scheduledStart.fireAtEpochMilli();
    }

    /**
     * Tomorrow at the given time when today's has already passed - otherwise today's. The clock
     * is a parameter so the result does not depend on the machine's current time.
     */
    static long nextFireTime(LocalTime timeOfDay, Clock clock) {
        ZonedDateTime now = ZonedDateTime.now(clock);
        // Seconds are kept and nanos dropped. Example: at 14:00 asking for 03:30 gives 03:30
        // tomorrow.
        ZonedDateTime candidate = now.with(timeOfDay).withNano(0);
        // Equal to now also counts as passed, so a schedule armed at exactly the target second
        // fires tomorrow.
        if (!candidate.isAfter(now)) candidate = candidate.plusDays(1);
        return candidate.toInstant().toEpochMilli();
    }

    /**
     * Fires a due scheduled start. It rolls to the next day the moment it is <em>due</em>, not
     * only once it fires - whether the start succeeded, failed or was skipped because a run was
     * already active - so a due schedule is not retried on every following tick.
     */
    private void maybeScheduledStart() {
        if (scheduledStart == null || System.currentTimeMillis() < scheduledStart.fireAtEpochMilli()) return;
        try {
            // The finally block still rolls the schedule forward, so a busy day skips that day's
            // start instead of deferring it.
            if (running) return; // a run is already active - today's start is skipped
            World world = Bukkit.getWorld(scheduledStart.worldName());
            if (world == null) {
                plugin.getLogger().warning("Scheduled pre-generation for '" + scheduledStart.worldName()
                        + "' could not start - that world is not loaded.");
                return;
            }
            // Started as a non-manual run, so the players-online guard rail applies to it.
            int spawnChunkX = world.getSpawnLocation().getBlockX() >> 4;
            int spawnChunkZ = world.getSpawnLocation().getBlockZ() >> 4;
            String error = start(world, spawnChunkX, spawnChunkZ, scheduledStart.radius(), false);
            if (error != null) {
                plugin.getLogger().warning("Scheduled pre-generation for '"
                        + scheduledStart.worldName() + "' could not start: " + error);
            }
        } catch (Throwable t) {
            // A failed start must not escape the run loop; the schedule still recurs the next day.
            plugin.getLogger().warning("Scheduled pre-generation for '" + scheduledStart.worldName()
                    + "' failed to start: " + t);
        } finally {
            scheduledStart = scheduledStart.nextDay();
        }
    }

    public void pause() {
        // A repeated operator pause is ignored; a guard-rail pause is turned into an operator
        // pause so it no longer lifts itself.
        if (!running || (paused && !autoPaused)) return;
        paused = true;
        autoPaused = false;
        pauseReason = "paused by an operator";
        chunkGenTracker.clearPreGenClaims();
        save();
    }

    public boolean resume() {
        if (!running || !paused) return false;
        paused = false;
        autoPaused = false;
        pauseReason = "";
        save();
        return true;
    }

    /** Stops the run but keeps {@code pregen.json}, so it can be continued later. */
    public void stop() {
        if (!running) return;
        paused = true;
        autoPaused = false;
        pauseReason = "stopped - progress kept, use /vdt pregen resume to continue";
        chunkGenTracker.clearPreGenClaims();
        save();
        plugin.getLogger().info("Pre-generation stopped at " + generated.get() + "/" + totalChunks()
                + " chunks. Progress kept.");
    }

    /** Stops the run and discards its progress. */
    public void cancel() {
        running = false;
        paused = false;
        autoPaused = false;
        pauseReason = "";
        chunkGenTracker.clearPreGenClaims();
        rateSamples.clear();
        abandonInFlight();
        deleteState();
        plugin.getLogger().info("Pre-generation cancelled - progress discarded.");
    }

    /**
     * Forgets everything in flight from the run it belonged to, so an abandoned request cannot
     * skew a counter belonging to the next one. The callbacks themselves still fire - they just
     * recognise by {@link #runToken} that nothing here is theirs any more.
     */
    private void abandonInFlight() {
        runToken.incrementAndGet();
        inFlight.set(0);
        probesInFlight.set(0);
        pendingGeneration.clear();
        unresolved.clear();
        // Without this a later idle pass would still read pregen.json on its first visit and could
        // resume a run that was just cancelled or finished.
        stateProbed = true; // a cancel must not be undone by the next idle loop
    }

    /** The run loop; does its work once every {@code pregenTickInterval} calls. */
    public void tick() {
        // Returns early with nothing to run, nothing to auto-start and nothing scheduled, so the
        // tick counter does not advance either.
        if (!running && !config.pregenEnabled && scheduledStart == null) return;
        // The interval is treated as at least 1, so a zero or negative setting means working on
        // every call.
        if (++tickCounter < Math.max(config.pregenTickInterval, 1)) return;
        tickCounter = 0;

        if (!running) {
            if (config.pregenEnabled && config.pregenAutoStart) maybeAutoStart();
            // a due schedule only gets its turn when auto-start did not begin a run
            if (!running) maybeScheduledStart();
            if (!running) return;
        } else {
            // A schedule that falls due while a run is active or stopped skips that day.
            maybeScheduledStart();
        }

        // An explicit /vdt pregen pause is an operator decision - never override it with a guard.
        if (paused && !autoPaused) return;

        // --- the guard rails ---
        String blocker = currentBlocker();
        if (blocker != null) {
            // Re-applied only when the blocker changes, so an unchanged blocker does not clear the
            // claims again on every tick.
            if (!paused || !blocker.equals(pauseReason)) {
                paused = true;
                autoPaused = true;
                pauseReason = blocker;
                // A pause releases the pre-generation claims.
                chunkGenTracker.clearPreGenClaims();
            }
            return;
        }
        if (paused) {
            // The last blocker has cleared - carry on where we left off.
            paused = false;
            autoPaused = false;
            pauseReason = "";
        }

        submitBatch();
        sampleRate();
    }

    /** @return a guard-rail reason to stand down for, or {@code null} when it is green to work. */
    private String currentBlocker() {
        if (config.memorySafeguardEnabled) {
            double free = MemoryMonitor.freePercent();
            if (free < config.pregenMinFreeMemoryPercent) {
                return String.format("free heap %.1f%% is below the %.1f%% pre-generation floor",
                        free, config.pregenMinFreeMemoryPercent);
            }
        }
        World world = Bukkit.getWorld(worldName);
        if (world == null) return "world '" + worldName + "' is not loaded";
        // A manual run does not stand down for online players; other runs do.
        if (!startedManually && config.pregenPauseWithPlayers
                && !Bukkit.getOnlinePlayers().isEmpty()) {
            return "players are online";
        }
        double mspt = msptTracker.getAverageMspt();
        if (mspt > config.pregenPauseAboveMspt) {
            return String.format("server is busy (MSPT %.1f above the %.1f pre-generation limit)",
                    mspt, config.pregenPauseAboveMspt);
        }
        return null;
    }

    /**
     * Starts up to {@code pregenChunksPerBatch} generations this tick, minus those still in
     * flight, and probes ahead on the spiral.
     *
     * <p>Probing only checks whether a chunk exists, so it gets a larger budget of
     * {@link #SCAN_BUDGET_FACTOR} probes per chunk of generation budget, capped by a window so
     * the pending queue stays bounded.</p>
     */
    private void submitBatch() {
        World world = Bukkit.getWorld(worldName);
        if (world == null) return;

        // Generations still in flight count against this tick's allowance, so no more than
        // pregenChunksPerBatch are ever outstanding at once.
        int generateBudget = config.pregenChunksPerBatch - inFlight.get();
        if (generateBudget <= 0) return;

        // Clamped to at least 1 so a zero or negative batch size still leaves a usable window.
        int window = Math.max(config.pregenChunksPerBatch, 1) * SCAN_BUDGET_FACTOR;
        // Probe budget is the smaller of the per-budget allowance and what is left of the window.
        // Example: 8 chunks per batch and 3 in flight gives a budget of 5, so 5*64=320 minus
        // probes in flight; the window is 8*64=512 minus the queue and probes in flight. Either
        // term can go negative, and then the loop below issues no probes.
        int probeBudget = Math.min(Math.max(generateBudget, 1) * SCAN_BUDGET_FACTOR - probesInFlight.get(),
                window - pendingGeneration.size() - probesInFlight.get());

        // Drain the queue first and from the front.
        while (generateBudget > 0 && !pendingGeneration.isEmpty()) {
            beginGeneration(world, pendingGeneration.pollFirst());
            generateBudget--;
        }
        for (int probed = 0; probed < probeBudget; probed++) {
            // Reaching the end of the spiral does not finish the run by itself; it only completes
            // once every probe and generation has come back.
            if (index >= totalChunks()) {
                finishWhenDrained();
                return;
            }
            probe(world, index++);
        }
        saveThrottled();
    }

    /**
     * Checks one chunk without generating it. If it exists it is counted and forgotten; if it does
     * not, it goes on the queue - the claim is taken only when it is generated.
     */
    private void probe(World world, int idx) {
        final int token = runToken.get();
        final int cx = centerX + ComplexityWeigher.spiralOffset(idx)[0];
        final int cz = centerZ + ComplexityWeigher.spiralOffset(idx)[1];
        unresolved.add(idx);
        probesInFlight.incrementAndGet();
        // Run on the scheduler responsible for this chunk.
        scheduler.runForChunk(world, cx, cz, () -> {
            // The run may have been cancelled or finished between dispatch and execution; stale
            // work is dropped without touching any counter.
            if (runToken.get() != token) return;
            try {
                // generate=false: this must never create a chunk while we are checking.
                world.getChunkAtAsync(cx, cz, false).whenComplete((chunk, error) -> {
                    // Counters were reset by abandonInFlight when the token changed, so a late
                    // completion from the old run must not decrement them.
                    if (runToken.get() != token) return;
                    probesInFlight.decrementAndGet();
                    if (error == null && chunk != null) {
                        alreadyPresent.incrementAndGet();
                        unresolved.remove(idx); // nothing to do - this one is settled
                    } else {
                        // An error is treated the same as a missing chunk, so the position is
                        // queued for generation instead of being lost.
                        pendingGeneration.addLast(idx);
                    }
                });
            } catch (Throwable t) {
                // The future was never created, so this probe's bookkeeping is undone here because
                // no callback will run; the position is queued for generation, as a failed probe
                // is, so a resume does not skip it.
                probesInFlight.decrementAndGet();
                pendingGeneration.addLast(idx);
                handleRequestFailure(t, cx, cz);
            }
        });
    }

    /** Claims a chunk the probe pass found missing and generates it. */
    private void beginGeneration(World world, int idx) {
        int cx = centerX + ComplexityWeigher.spiralOffset(idx)[0];
        int cz = centerZ + ComplexityWeigher.spiralOffset(idx)[1];
        chunkGenTracker.claimForPreGen(worldName, cx, cz);
        inFlight.incrementAndGet();
        requestChunk(world, cx, cz, idx);
    }

    private void finishWhenDrained() {
        // Only complete once every request has actually returned.
        if (probesInFlight.get() <= 0 && inFlight.get() <= 0
                && pendingGeneration.isEmpty() && unresolved.isEmpty()) {
            finish();
        }
    }

    private void saveThrottled() {
        long now = System.currentTimeMillis();
        // At most one write every five seconds from the batch path; pause, stop and start write
        // straight away.
        if (now - lastSaveAt < SAVE_INTERVAL_MS) return;
        lastSaveAt = now;
        save();
    }

    private void requestChunk(World world, int cx, int cz) {
        requestChunk(world, cx, cz, NO_INDEX);
    }

    private void requestChunk(World world, int cx, int cz, int idx) {
        final int token = runToken.get();
        // Dispatched on the scheduler responsible for this chunk. The completion callback only
        // touches concurrent-safe state.
        scheduler.runForChunk(world, cx, cz, () -> requestChunkNow(world, cx, cz, idx, token));
    }

    /** Body of {@link #requestChunk} once it has been handed to the chunk's scheduler. */
    private void requestChunkNow(World world, int cx, int cz, int idx, int token) {
        if (runToken.get() != token) return;
        try {
            world.getChunkAtAsync(cx, cz, true).whenComplete((chunk, error) -> {
                if (runToken.get() != token) return;
                inFlight.decrementAndGet();
                // The position is released on failure too; a failed chunk counts as processed and
                // is not retried in this run.
                release(idx);
                if (error != null) {
                    plugin.getLogger().warning("Pre-generation failed for chunk " + cx + "," + cz
                            + ": " + error);
                    return;
                }
                generated.incrementAndGet();
            });
        } catch (Throwable t) {
            // The request itself could not be made - stop the run and keep the persisted state
            // so it can be continued.
            if (runToken.get() == token) {
                inFlight.decrementAndGet();
                // Queued again rather than released, so a resume generates it.
                if (idx != NO_INDEX) pendingGeneration.addFirst(idx);
            }
            handleRequestFailure(t, cx, cz);
        }
    }

    /** A position has left the unresolved set - it is done or it failed. */
    private void release(int idx) {
        if (idx != NO_INDEX) unresolved.remove(idx);
    }

    /** A request itself could not be made - the run is stopped with its progress kept. */
    private void handleRequestFailure(Throwable t, int cx, int cz) {
        boolean apiMissing = t instanceof NoSuchMethodError || t instanceof UnsupportedOperationException;
        plugin.getLogger().warning(apiMissing
                ? "Pre-generation needs Paper's async chunk API (" + t.getClass().getSimpleName()
                        + ") - run stopped, progress kept."
                : "Pre-generation could not request chunk " + cx + "," + cz + " (" + t
                        + ") - run stopped, progress kept. Use /vdt pregen resume to continue.");
        // stop() keeps running true and saves, so the failed position remains unresolved in the
        // saved index and is retried after resume.
        stop();
    }

    /**
     * Synchronized together with the rate readers, since those may be called from another thread
     * while samples are added.
     */
    private synchronized void sampleRate() {
        rateSamples.addLast(new long[]{System.currentTimeMillis(), processedCount(), generated.get()});
        while (rateSamples.size() > RATE_WINDOW) rateSamples.pollFirst();
    }

    private void finish() {
        plugin.getLogger().info("Pre-generation for " + worldName + " complete: "
                + generated.get() + " chunks generated, " + alreadyPresent.get() + " already existed.");
        running = false;
        paused = false;
        chunkGenTracker.clearPreGenClaims();
        // Remember what a non-manual run finished so idle mode does not repeat it; a manual run
        // is not recorded.
        if (!startedManually) {
            completedSignature = signature(worldName, centerX, centerZ, radius);
            saveCompleted();
        }
        // Clear the in-flight bookkeeping before deleting the state: the run is over.
        abandonInFlight();
        deleteState();
    }

    /** Identifies an area for {@code pregen-done.json} - change any of it and it runs again. */
    private static String signature(String world, int cx, int cz, int radius) {
        return world + ":" + cx + ":" + cz + ":" + radius;
    }

    // ---- idle auto-start ----------------------------------------------------------------------

    /**
     * Starts pre-generation only when the server is empty and an auto world is configured and
     * loaded: an interrupted run from {@code pregen.json} is resumed first, otherwise a run around
     * that world's spawn is started unless that exact area was already completed.
     */
    private void maybeAutoStart() {
        // Idle auto-start only happens with nobody online.
        if (!Bukkit.getOnlinePlayers().isEmpty()) return;

        // No configured target means there is nowhere to pre-generate - regardless of any saved progress.
        if (config.pregenAutoWorld == null || config.pregenAutoWorld.isBlank()) return;
        World target = Bukkit.getWorld(config.pregenAutoWorld);
        if (target == null) return;

        if (!stateProbed) {
            stateProbed = true;
            // An interrupted run wins over starting a new one.
            if (loadState()) {
                plugin.getLogger().info("Resuming interrupted pre-generation for " + worldName
                        + " at " + generated.get() + "/" + totalChunks() + " chunks.");
                return;
            }
        }

        int spawnChunkX = target.getSpawnLocation().getBlockX() >> 4;
        int spawnChunkZ = target.getSpawnLocation().getBlockZ() >> 4;

        // Read the completion marker lazily, on the first idle pass that reaches this point.
        if (!completedProbed) {
            completedProbed = true;
            loadCompleted();
        }
        // An area already finished by a non-manual run is not repeated until it changes. A run
        // records the radius it used, so the border clamp start() applies is applied here too.
        int autoRadius = config.pregenRespectWorldBorder
                ? Math.min(config.pregenAutoRadius, maxRadiusWithinBorder(target, spawnChunkX, spawnChunkZ))
                : config.pregenAutoRadius;
        String wanted = signature(target.getName(), spawnChunkX, spawnChunkZ, autoRadius);
        // Raising the radius or the border, or moving spawn, changes the signature and lets the
        // area run again.
        if (wanted.equals(completedSignature)) return;

        // Any refusal from start() is ignored here; the next idle pass simply tries again.
        start(target, spawnChunkX, spawnChunkZ, config.pregenAutoRadius, false);
    }

    // ---- accessors ----------------------------------------------------------------------------

    public boolean isRunning() { return running; }
    public boolean isManual() { return startedManually; }
    public boolean isPaused() { return paused; }
    public String pauseReason() { return pauseReason; }
    public String world() { return worldName; }
    public int radius() { return radius; }
    public int generatedCount() { return generated.get(); }
    public int alreadyPresentCount() { return alreadyPresent.get(); }

    /** Where this run is centred. */
    public int centerChunkX() { return centerX; }
    public int centerChunkZ() { return centerZ; }

    public int totalChunks() {
        int side = 2 * radius + 1;
        return side * side;
    }

    /**
     * How many spiral positions are accounted for: everything below the lowest position whose
     * outcome is still unknown, capped at {@link #totalChunks}.
     */
    public int processedCount() {
        // Capped so the count never exceeds the area, even if the saved index points past the end.
        return Math.min(resolvedIndex(), totalChunks());
    }

    /** The lowest spiral position that is not yet resolved, or {@link #index} if that is lower. */
    private int resolvedIndex() {
        // The set is sorted, so first() is its lowest entry. Example: with index 120 and 97 still
        // unresolved, progress is 97.
        Integer lowest = unresolved.isEmpty() ? null : unresolved.first();
        return lowest == null ? index : Math.min(lowest, index);
    }

    public double percentComplete() {
        int total = totalChunks();
        // Zero total cannot happen for radius at least 1, but it is reported as complete instead
        // of dividing by zero.
        return total == 0 ? 100.0 : Math.min(100.0, processedCount() * 100.0 / total);
    }

    /** Positions accounted for per second over the sample window, whether generated or already present. */
    public synchronized double chunksPerSecond() {
        return rateOver(1);
    }

    /** Chunks generated per second over the sample window. */
    public synchronized double generationRate() {
        return rateOver(2);
    }

    /** Positions accounted for per second beyond those generated - see {@link #chunksPerSecond}. */
    public synchronized double skipRate() {
        return Math.max(chunksPerSecond() - generationRate(), 0.0);
    }

    private double rateOver(int column) {
        if (rateSamples.size() < 2) return 0.0;
        long[] oldest = rateSamples.peekFirst();
        long[] newest = rateSamples.peekLast();
        long spanMs = newest[0] - oldest[0];
        long done = newest[column] - oldest[column];
        // A span of zero or a count that did not rise reads as zero; fewer than two samples also
        // give zero.
        return spanMs > 0 && done > 0 ? done * 1000.0 / spanMs : 0.0;
    }

    /** Seconds until the remaining chunks are done at the current generation rate, or -1. */
    public long etaSeconds() {
        double rate = generationRate();
        if (rate <= 0) return -1;
        // Based on the generation rate only, so a stretch of mostly existing chunks gives a rough
        // figure; -1 means there is no rate yet.
        int remaining = totalChunks() - processedCount();
        return (long) (remaining / rate);
    }

    // ---- persistence --------------------------------------------------------------------------

    private Path statePath() {
        return plugin.getDataFolder().toPath().resolve(STATE_FILE);
    }

    private void save() {
        // Nothing is written once a run is over or cancelled, so a late save cannot bring back a
        // deleted pregen.json.
        if (!running) return;
        JsonObject o = new JsonObject();
        o.addProperty("world", worldName);
        o.addProperty("centerX", centerX);
        o.addProperty("centerZ", centerZ);
        o.addProperty("radius", radius);
        // Save the resolved position, not the dispatch position, so a restart never assumes a
        // position was finished when its outcome was still unknown.
        o.addProperty("index", resolvedIndex());
        o.addProperty("generated", generated.get());
        o.addProperty("alreadyPresent", alreadyPresent.get());
        // Only an operator pause is written, so a guard-rail pause does not survive a restart as a
        // hard pause.
        o.addProperty("paused", paused && !autoPaused);
        o.addProperty("manual", startedManually);
        try {
            Files.createDirectories(statePath().getParent());
            Files.writeString(statePath(), o.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save pre-generation progress: " + e.getMessage());
        }
    }

    /**
     * Restores a persisted run, including whether an operator had paused it.
     *
     * <p>A radius outside {@code [1, pregenMaxRadius]} is rejected rather than used.</p>
     */
    public boolean loadState() {
        Path path = statePath();
        if (!Files.isRegularFile(path)) return false;
        try {
            JsonObject o = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            worldName = o.get("world").getAsString();
            centerX = o.get("centerX").getAsInt();
            centerZ = o.get("centerZ").getAsInt();
            radius = o.get("radius").getAsInt();
            index = o.get("index").getAsInt();

            // Checked before anything else is restored, so a rejected file leaves the counters and
            // flags of the current state untouched.
            if (radius < 1 || radius > config.pregenMaxRadius) {
                plugin.getLogger().warning("Ignoring pregen.json: radius " + radius
                        + " is outside the allowed range 1-" + config.pregenMaxRadius
                        + ". Start a new run with /vdt pregen start.");
                running = false;
                return false;
            }

            // A negative saved index is treated as the start of the spiral.
            if (index < 0) index = 0;
            generated.set(o.has("generated") ? o.get("generated").getAsInt() : 0);
            alreadyPresent.set(o.has("alreadyPresent") ? o.get("alreadyPresent").getAsInt() : 0);
            // Only an operator pause is persisted; save() never writes a guard-rail pause as
            // paused, so that one is re-evaluated on the next tick instead.
            paused = o.has("paused") && o.get("paused").getAsBoolean();
            startedManually = o.has("manual") && o.get("manual").getAsBoolean();
            autoPaused = false;
            pauseReason = paused ? "paused before the last restart" : "";
            running = true;
            rateSamples.clear();
            // The dispatch queues are not persisted; the run continues from the saved resolved
            // position.
            pendingGeneration.clear();
            unresolved.clear();
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Could not read pregen.json (" + e.getMessage()
                    + ") - starting without a resumed run.");
            return false;
        }
    }

    // ---- idle completion marker (pregen-done.json) --------------------------------------------

    private Path donePath() {
        return plugin.getDataFolder().toPath().resolve(DONE_FILE);
    }

    private void saveCompleted() {
        JsonObject o = new JsonObject();
        o.addProperty("world", worldName);
        o.addProperty("centerX", centerX);
        o.addProperty("centerZ", centerZ);
        o.addProperty("radius", radius);
        try {
            Files.createDirectories(donePath().getParent());
            Files.writeString(donePath(), o.toString(), StandardCharsets.UTF_8);
            plugin.getLogger().info("Idle pre-generation will not repeat this area. Raise "
                    + "idle-pregeneration.radius, or delete pregen-done.json from the plugin folder, "
                    + "to have it run again.");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not record completed pre-generation: " + e.getMessage());
        }
    }

    private void loadCompleted() {
        Path path = donePath();
        if (!Files.isRegularFile(path)) return;
        try {
            JsonObject o = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            completedSignature = signature(o.get("world").getAsString(),
                    o.get("centerX").getAsInt(), o.get("centerZ").getAsInt(), o.get("radius").getAsInt());
        } catch (Exception e) {
            plugin.getLogger().warning("Could not read pregen-done.json (" + e.getMessage()
                    + ") - idle pre-generation will treat the area as unfinished.");
        }
    }

    private void deleteState() {
        try {
            Files.deleteIfExists(statePath());
        } catch (IOException e) {
            plugin.getLogger().warning("Could not delete pregen.json: " + e.getMessage());
        }
    }

    /** Saves any active run so it is not lost on shutdown. */
    public void shutdown() {
        if (!running) return;
        // Claims are released but running stays true, so the saved file still describes an active
        // run to resume.
        chunkGenTracker.clearPreGenClaims();
        save();
        plugin.getLogger().info("Pre-generation progress saved at " + processedCount() + "/" + totalChunks() + " chunks.");
    }
}
