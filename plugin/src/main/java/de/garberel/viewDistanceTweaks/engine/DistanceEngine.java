package de.garberel.viewDistanceTweaks.engine;

import de.garberel.viewDistanceTweaks.config.VdtConfig;
import de.garberel.viewDistanceTweaks.config.WorldSettings;
import de.garberel.viewDistanceTweaks.util.DistanceWriterScanner;
import de.garberel.viewDistanceTweaks.util.MemoryMonitor;
import de.garberel.viewDistanceTweaks.util.SchedulerAdapter;
import de.garberel.viewDistanceTweaks.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.ObjIntConsumer;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.java.JavaPlugin;

public final class DistanceEngine {

    public static final int MIN_DISTANCE = 2;
    public static final int MAX_DISTANCE = 32;
    private static final int FIXED_VIEW_CHECK_INTERVAL = 100;
    private static final int HISTORY_SIZE = 20;

    private final JavaPlugin plugin;
    private final VdtConfig config;
    private final MsptTracker msptTracker;
    /**
     * Per-player view distance held by the Folia region throttle. No entry means
     * the player's region is not throttled and the world view applies.
     */
    private final Map<UUID, Integer> regionView = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> regionIncreaseStreak = new ConcurrentHashMap<>();
    /**
     * Per-world MSPT corrected for how much of the tick each world actually uses.
     */
    private final PerWorldMsptTracker perWorldMspt;
    private final SchedulerAdapter scheduler;
    private final AfkTracker afkTracker;
    private final PingTracker pingTracker;
    private final ChunkGenTracker chunkGenTracker;
    private final ClusterAnalyzer clusterAnalyzer;
    private final EmergencyRelief emergencyRelief;
    private final ComplexityWeigher complexityWeigher;
    private final PreGenerator preGenerator;
    private final VectorPreloader vectorPreloader;
    private final PlayerSnapshot playerSnapshot;
    private final DiagnosticsLog diagnostics;

    /** Free heap, refreshed once per global check cycle (never on a hot path). */
    private double cachedFreeMemoryPercent = MemoryMonitor.freePercent();

    // per-world cluster bonus, rebuilt once per refresh cycle from the player snapshot
    private final Map<String, Integer> cachedClusterBonus = new HashMap<>();

    private final Map<String, Integer> increaseCounters = new HashMap<>();
    private final Map<String, Integer> decreaseCounters = new HashMap<>();
    /** Pre-increase distances for worlds where the last ramp should be reverted if overloaded. */
    private final Map<String, int[]> pendingIncreaseRevert = new HashMap<>();
    /**
     * Active temporary overrides: world name -> { simDist, viewDist, expiryTick }.
     *
     * <p>While an override is active the engine applies its values to that world
     * instead of computing its own.
     */
    private final Map<String, long[]> temporaryOverrides = new HashMap<>();

    /**
     * The distances this plugin last applied to each world, as (simDistance, viewDistance).
     * Read on the next apply: a different reading means something else wrote over us.
     */
    private final Map<String, int[]> lastApplied = new HashMap<>();

    /** Consecutive checks a world's distances have read differently from what was applied. */
    private final Map<String, Integer> contestedCounters = new HashMap<>();
    /**
     * Contested worlds and the values that kept appearing - those, rather than what the
     * engine wants.
     */
    private final Map<String, int[]> contestedWorlds = new HashMap<>();

    /** Consecutive mismatching reads before a world is treated as contested. */
    private static final int CONTESTED_THRESHOLD = 3;

    /**
     * Whether the scan listing installed plugins that are capable of setting
     * view or simulation distance has already run.
     */
    private boolean writerScanDone = false;

    /** Per-world tick counters — each world accumulates independently so different ticks-per-check values work correctly. */
    private final Map<String, Integer> worldCheckCounters = new HashMap<>();
    private final LinkedList<double[]> msptChunkHistory = new LinkedList<>();

    private long tickCounter = 0;
    private boolean startupGraceActive = false;
    private long startupGraceEndTick = 0;
    private long enableTick = 0;
    private long globalCycleCounter = 0;
    private int fixedViewCycleCounter = 0;
    private int snapshotCycleCounter = 0;
    private final PerPlayerOverride fixedView;
    private final PerPlayerOverride fixedSim;

    private final LinkedList<HistoryEntry> history = new LinkedList<>();

    private double cachedMspt = 50.0;
    private double cachedMsptStdDev = 0.0;
    private boolean cachedVarianceOverload = false;
    private double cachedWeightSum = 0.0001;
    private int cachedActiveWorlds = 1;

    private volatile int revertEventCount = 0;

    // Causes of a decrease, combined as a bitmask.
    public static final int WHY_NONE = 0;
    public static final int WHY_BUDGET = 1;
    public static final int WHY_MSPT = 2;
    public static final int WHY_VARIANCE = 4;
    public static final int WHY_PROFILE = 8;
    public static final int WHY_TERRAIN = 16;
    public static final int WHY_CLIENT_CAP = 32;
    private static final long CLIENT_CAP_HOLD_NANOS = 180000000000L;

    public DistanceEngine(JavaPlugin plugin, VdtConfig config, MsptTracker msptTracker, SchedulerAdapter scheduler) {
        this(plugin, config, msptTracker, scheduler, new PerWorldMsptTracker(plugin, config));
    }

    public DistanceEngine(JavaPlugin plugin, VdtConfig config, MsptTracker msptTracker, SchedulerAdapter scheduler,
                          PerWorldMsptTracker perWorldMspt) {
        this.plugin = plugin;
        this.config = config;
        this.msptTracker = msptTracker;
        this.perWorldMspt = perWorldMspt;
        this.scheduler = scheduler;
        this.afkTracker = new AfkTracker(plugin, config);
        this.pingTracker = new PingTracker(config);
        this.chunkGenTracker = new ChunkGenTracker(config);
        this.clusterAnalyzer = new ClusterAnalyzer(config);
        this.emergencyRelief = new EmergencyRelief(plugin, config);
        this.complexityWeigher = new ComplexityWeigher(config, scheduler);
        this.playerSnapshot = new PlayerSnapshot(scheduler, afkTracker, pingTracker);
        this.diagnostics = new DiagnosticsLog(plugin, config);
        this.preGenerator = new PreGenerator(plugin, config, msptTracker, chunkGenTracker, scheduler);
        this.vectorPreloader = new VectorPreloader(plugin, config, msptTracker, scheduler);
        this.fixedView = new PerPlayerOverride("per-player-fixed-view-distance", "Player#setViewDistance",
                () -> config.perPlayerFixedViewEnabled, () -> config.perPlayerFixedViewPermPrefix,
                World::getViewDistance, Player::setViewDistance,
                () -> config.afkViewDistance, () -> config.pingViewDistance,
                this::regionThrottledView);
        this.fixedSim = new PerPlayerOverride("per-player-fixed-simulation-distance", "Player#setSimulationDistance",
                () -> config.perPlayerFixedSimEnabled, () -> config.perPlayerFixedSimPermPrefix,
                World::getSimulationDistance, Player::setSimulationDistance,
                () -> config.afkSimDistance, () -> config.pingSimDistance, null);
    }

    
    public void armSchedule() {
        // The start delay is counted from here. Clearing the world counters makes each world wait
        // a full interval after it.
        enableTick = tickCounter;
        worldCheckCounters.clear();
        // Pre-loaded so the first global cycle after the delay refreshes the snapshot on its first
        // tick, before any world check reads the cached values.
        globalCycleCounter = config.ticksPerCheck;
    }

    
    public void tick() {
        tickCounter++;
        msptTracker.sampleTick();

        // keep the chunk-generation tracker fed even when the plugin is disabled
        chunkGenTracker.tick();
        // periodic memory-pressure sample
        MemoryMonitor.sample();

        diagnostics.tick(this, msptTracker);
        preGenerator.tick();
        vectorPreloader.tick();

        if (!temporaryOverrides.isEmpty()) {
            // Index 2 is the expiry tick; an override stops taking effect on the tick it names.
            temporaryOverrides.entrySet().removeIf(e -> tickCounter >= e.getValue()[2]);
        }

        // Player snapshot cadence is independent of the main adjustment cycle.
        // This keeps player-count and AFK-based features live even when auto-adjustment is disabled.
        if (++snapshotCycleCounter >= FIXED_VIEW_CHECK_INTERVAL) {
            snapshotCycleCounter = 0;
            // Only refreshed while some enabled feature reads it.
            if (needsPlayerSnapshot()) {
                playerSnapshot.refresh();
            }
            // On Folia each region times its own ticks; sample them here so a
            // region with players that runs expensively can be throttled.
            if (scheduler.isFolia()) {
                sampleRegionMspt();
            }
        }

        boolean needsFixedCheck = config.perPlayerFixedViewEnabled
                || config.perPlayerFixedSimEnabled
                || config.afkThrottleEnabled
                || config.pingThrottleEnabled
                || config.regionThrottleEnabled
                || hasPerPlayerOverrides();
        // This uses its own counter, separate from the snapshot counter, although both use the
        // same interval.
        if (needsFixedCheck && ++fixedViewCycleCounter >= FIXED_VIEW_CHECK_INTERVAL) {
            fixedViewCycleCounter = 0;
            applyPerPlayerOverrides();
        }

        // If the plugin gets disabled while an emergency relief state is still armed,
        // restore the pre-relief distances now so a world is never left stuck at its
        // relief values with the plugin off.
        if (!config.pluginEnabled && emergencyRelief.hasActive()) {
            emergencyRelief.restoreAll();
        }

        // Hysteresis release of armed emergency-relief states, judged at each world's
        // own MSPT rather than only the server-wide average.
        emergencyRelief.releaseRecovered(cachedMspt,
                w -> perWorldMspt.effectiveMspt(w, cachedMspt, cachedActiveWorlds));

        // Everything above runs even while disabled: the trackers keep their history, and relief
        // is released or restored.
        if (!config.pluginEnabled) return;
        if (tickCounter - enableTick < config.startDelay) return;

        if (startupGraceActive) {
            if (tickCounter < startupGraceEndTick) return;
            startupGraceActive = false;
            plugin.getLogger().info("Startup grace period ended, resuming normal adjustment.");
        }

        // Global cycle: refresh the global snapshot every ticks-per-check
        globalCycleCounter++;
        // The global snapshot is refreshed before the per-world loop in the same tick, so a check
        // due now sees fresh values.
        if (globalCycleCounter >= config.ticksPerCheck) {
            globalCycleCounter = 0;
            refreshGlobalSnapshot();
        }

        // Per-world cycle: each world accumulates independently so different ticks-per-check values work
        for (World world : Bukkit.getWorlds()) {
            WorldSettings ws = config.getSettings(world.getName());
            int interval = ws.effectiveTicksPerCheck(config);
            // A world's counter is created at 0 on its first tick, the tick of the first global
            // refresh, so a world on the global interval is checked on the tick of each refresh.
            int elapsed = worldCheckCounters.compute(world.getName(), (k, n) -> n == null ? 0 : n + 1);
            if (elapsed >= interval) {
                worldCheckCounters.put(world.getName(), 0);
                checkWorld(world, ws);
            }
        }
    }

    /**
     * Drop all state kept for a world that was removed from the server, so the
     * per-world maps here do not keep an entry for a deleted world.
     */
    public void forgetWorld(String worldName) {
        increaseCounters.remove(worldName);
        decreaseCounters.remove(worldName);
        worldCheckCounters.remove(worldName);
        pendingIncreaseRevert.remove(worldName);
        cachedClusterBonus.remove(worldName);
        temporaryOverrides.remove(worldName);
        lastApplied.remove(worldName);
        contestedCounters.remove(worldName);
        contestedWorlds.remove(worldName);
        clientCapHold.remove(worldName);
        complexityWeigher.forget(worldName);
        chunkGenTracker.forget(worldName);
    }

    public long getTickCounter() { return tickCounter; }

    static int countActiveWorlds() {
        int active = 0;
        for (World w : Bukkit.getWorlds()) {
            if (!w.getPlayers().isEmpty()) active++;
        }
        // At least 1, because callers divide the MSPT across this count.
        return Math.max(active, 1);
    }

    public int getActiveWorlds() { return cachedActiveWorlds; }

    public long getTicksUntilNextCheck(String worldName) {
        if (!config.pluginEnabled) return -1;
        // Returns -1 while disabled. During the start delay it returns the ticks left in the delay
        // instead of a per-world count.
        long delayRemaining = (enableTick + config.startDelay) - tickCounter;
        if (delayRemaining > 0) return delayRemaining;
        WorldSettings ws = config.getSettings(worldName);
        int interval = ws.effectiveTicksPerCheck(config);
        int elapsed = worldCheckCounters.getOrDefault(worldName, 0);
        return Math.max(interval - elapsed, 0);
    }

    public int getAndResetRevertEventCount() {
        int c = revertEventCount;
        revertEventCount = 0;
        return c;
    }

    private int requiredIncreaseChecks(double mspt) {
        int base = config.passedChecksForIncrease;
        // Shortly after the startup grace ended, a clearly idle server ramps back up
        // with fewer confirming checks.
        if (startupGraceEndTick > 0 && !startupGraceActive
                && tickCounter < startupGraceEndTick + 6000
                && mspt < config.increaseMsptThreshold / 4.0) {
            // Within 6000 ticks of the grace end, a server under a quarter of the increase
            // threshold needs a third of the checks, and at least 3. For example, base 12 becomes
            // 4.
            return Math.max(3, base / 3);
        }
        return base;
    }

    public boolean isStartupGraceActive() { return startupGraceActive; }
    public long getStartupGraceEndTick() { return startupGraceEndTick; }

    public void applyStartupGrace() {
        if (config.adjustmentMode.equals("off")) {
            plugin.getLogger().info("Startup grace skipped: adjustment-mode is off.");
            return;
        }
        startupGraceActive = true;
        startupGraceEndTick = tickCounter + config.startupGraceDurationTicks;
        for (World world : Bukkit.getWorlds()) {
            WorldSettings ws = config.getSettings(world.getName());
            // Sim is capped at the world maximum, and view is kept at or above sim.
            int sim = ws.excludeSimulation
                    ? world.getSimulationDistance()
                    : Math.min(config.startupGraceSim, ws.maxSimDistance);
            // view distance is never below simulation distance
            int view = ws.excludeView
                    ? world.getViewDistance()
                    : Math.max(sim, Math.min(config.startupGraceView, ws.maxViewDistance));
            // Logged as a normal change, so it also shows in the history and in announcements.
            applyDistances(world, sim, view, true, "startup grace period");
        }
        plugin.getLogger().info("Startup grace active: sim=" + config.startupGraceSim
                + ", view=" + config.startupGraceView + " for " + config.startupGraceDurationTicks + " ticks.");
    }

    public void setTemporaryOverride(String worldName, int simDist, int viewDist, long expiryTick) {
        // Values are stored as longs next to the expiry; readers cast sim and view back to int.
        temporaryOverrides.put(worldName, new long[]{simDist, viewDist, expiryTick});
        // A deliberate command is not interference - do not leave it parked as contested.
        clearContested(worldName);
    }

    public void clearAllTemporaryOverrides() {
        temporaryOverrides.clear();
    }

    /**
     * Side-effect-free look at what a single adjustment cycle would decide for each
     * world (or only the filtered one), using the same target computation as a real
     * run and showing which confirmations or vetoes currently apply.
     */
    public List<PlanEntry> computePlan(String worldFilter) {
        List<PlanEntry> plan = new ArrayList<>();
        if (!config.pluginEnabled) return plan;

        // Reads the tracker directly, not the cached cycle values, so a preview can differ
        // slightly from what the next check decides.
        double globalMspt = msptTracker.getAverageMspt();
        double msptStdDev = msptTracker.getMsptStdDev();
        boolean varianceOverload = config.msptVarianceEnabled
                && msptTracker.hasEnoughVarianceSamples()
                && msptStdDev > config.msptVarianceThreshold
                && globalMspt >= config.msptVarianceMinAvgMspt;
        // the same active-world count the live cycle splits the MSPT across, so a
        // preview grades each world against the load it will actually be judged at
        int planActiveWorlds = countActiveWorlds();

        double totalWeight = 0;
        for (World world : Bukkit.getWorlds()) {
            WorldSettings ws = config.getSettings(world.getName());
            if (!world.getPlayers().isEmpty()) totalWeight += weightOf(world, ws);
        }
        // Same floor as cachedWeightSum, and only worlds with players are counted.
        double weightSum = Math.max(totalWeight, 0.0001);

        for (World world : Bukkit.getWorlds()) {
            if (worldFilter != null && !world.getName().equalsIgnoreCase(worldFilter)) continue;

            WorldSettings ws = config.getSettings(world.getName());
            int currentSim = world.getSimulationDistance();
            int currentView = world.getViewDistance();

            // A contested world is skipped by the real check, so nothing is planned for it.
            if (contestedWorlds.containsKey(world.getName())) {
                plan.add(new PlanEntry(world.getName(), currentSim, currentView,
                        currentSim, currentView, false,
                        "not managed: overwritten by something else (/vdt reload resumes it)"));
                continue;
            }

            // temporary override shown as current/target
            if (temporaryOverrides.containsKey(world.getName())) {
                long[] ov = temporaryOverrides.get(world.getName());
                plan.add(new PlanEntry(world.getName(), currentSim, currentView,
                        (int) ov[0], (int) ov[1], true,
                        "Active temporary override (/vdt simulationdistance|viewdistance)"));
                continue;
            }

            if (config.adjustmentMode.equals("off")) {
                plan.add(new PlanEntry(world.getName(), currentSim, currentView,
                        currentSim, currentView, false,
                        "adjustment-mode is off - automatic distance management disabled"));
                continue;
            }

            // the MSPT this world would be judged at, not only the server average
            double currentMspt = perWorldMspt.effectiveMspt(world, globalMspt, planActiveWorlds);

            int[] target = computeTarget(world, ws, currentSim, currentView, currentMspt, varianceOverload, weightSum);
            int targetSim = target[0];
            int targetView = target[1];

            StringBuilder reason = new StringBuilder();
            switch (config.adjustmentMode) {
                case "proactive" -> reason.append("proactive: chunk-budget target");
                case "reactive" -> reason.append(String.format("reactive: mspt=%.1f", currentMspt));
                case "mixed" -> {
                    if (currentMspt > config.decreaseMsptThreshold) {
                        reason.append(String.format("mixed: overloaded (mspt=%.1f > %.1f), taking lower of proactive/reactive",
                                currentMspt, config.decreaseMsptThreshold));
                    } else {
                        reason.append(String.format("mixed: mspt=%.1f, taking higher of proactive/reactive", currentMspt));
                    }
                }
                default -> reason.append("unknown adjustment-mode");
            }
            if (currentMspt != globalMspt) {
                reason.append(String.format(" | per-world: carries %.0f%% of the tick, judged at %.1f instead of server-wide %.1f",
                        Math.max(perWorldMspt.shareOf(world), 0.0) * 100.0, currentMspt, globalMspt));
            }
            if (varianceOverload) {
                reason.append(String.format(" | high MSPT variance (stddev=%.1fms > %.1fms): forcing decrease",
                        msptStdDev, config.msptVarianceThreshold));
            }

            // simulation and view are evaluated independently against their current value
            boolean simIncreasing = targetSim > currentSim;
            boolean viewIncreasing = targetView > currentView;
            boolean anyIncrease = simIncreasing || viewIncreasing;
            boolean anyDecrease = targetSim < currentSim || targetView < currentView;

            String veto = increaseVeto(world.getName(), varianceOverload, anyIncrease, anyDecrease);
            // predicted from the server-wide MSPT/chunk history
            boolean blockedByPrediction = false;
            if (!anyDecrease && anyIncrease && config.msptPredictionEnabled) {
                blockedByPrediction = wouldPredictionBlock(targetSim, targetView);
            }

            boolean wouldApplyNow;
            if (veto != null) {
                wouldApplyNow = false;
                reason.append(" | ").append(veto);
                targetSim = currentSim;
                targetView = currentView;
            } else if (anyDecrease) {
                // Plus one to show the count the next real check would reach; the counters
                // themselves are not changed.
                int curDecreaseCount = decreaseCounters.getOrDefault(world.getName(), 0) + 1;
                wouldApplyNow = curDecreaseCount >= config.passedChecksForDecrease;
                reason.append(String.format(" | decrease confirm %d/%d", curDecreaseCount, config.passedChecksForDecrease));
            } else if (anyIncrease) {
                if (blockedByPrediction) {
                    wouldApplyNow = false;
                    reason.append(" | increase blocked by MSPT prediction");
                    targetSim = currentSim;
                    targetView = currentView;
                } else {
                    int curIncreaseCount = increaseCounters.getOrDefault(world.getName(), 0) + 1;
                    wouldApplyNow = curIncreaseCount >= requiredIncreaseChecks(currentMspt);
                    reason.append(String.format(" | increase confirm %d/%d", curIncreaseCount, requiredIncreaseChecks(currentMspt)));
                }
            } else {
                wouldApplyNow = false;
                reason.append(" | no change needed");
            }

            plan.add(new PlanEntry(world.getName(), currentSim, currentView, targetSim, targetView, wouldApplyNow, reason.toString()));
        }
        return plan;
    }

    private void refreshGlobalSnapshot() {
        cachedMspt = msptTracker.getAverageMspt();
        cachedMsptStdDev = msptTracker.getMsptStdDev();
        cachedFreeMemoryPercent = MemoryMonitor.freePercent();
        // Refresh complexity signals from the current player snapshot.
        complexityWeigher.refresh(Bukkit.getWorlds(), playerSnapshot);
        // Cluster-bonus snapshot — only when density scaling is enabled, otherwise
        // left empty (never a per-tick scan).
        cachedClusterBonus.clear();
        if (config.densityScalingEnabled) {
            for (World w : Bukkit.getWorlds()) {
                cachedClusterBonus.put(w.getName(), clusterAnalyzer.bonusFor(playerSnapshot.inWorld(w.getName())));
            }
        }
        cachedVarianceOverload = config.msptVarianceEnabled
                && msptTracker.hasEnoughVarianceSamples()
                && cachedMsptStdDev > config.msptVarianceThreshold
                && cachedMspt >= config.msptVarianceMinAvgMspt;
        if (cachedVarianceOverload && config.logChanges) {
            plugin.getLogger().info(String.format(
                    "MSPT variance high (stddev=%.2fms > %.2fms threshold) - treating as overloaded.",
                    cachedMsptStdDev, config.msptVarianceThreshold));
        }

        // Pre-compute global weight and chunk totals for proactive mode — world list iterated once
        int totalTicking = 0;
        int totalNonTicking = 0;
        double totalWeight = 0;
        int activeWorlds = 0;
        for (World world : Bukkit.getWorlds()) {
            WorldSettings ws = config.getSettings(world.getName());
            int[] counts = countChunks(world, ws);
            // Chunk totals are scaled by each world's chunkWeight and truncated per world before
            // summing.
            totalTicking += (int) (counts[0] * ws.chunkWeight);
            totalNonTicking += (int) (counts[1] * ws.chunkWeight);
            if (!world.getPlayers().isEmpty()) {
                totalWeight += weightOf(world, ws);
                activeWorlds++;
            }
        }
        // Floored so the share computation never divides by zero when no world has players; empty
        // worlds return before using it.
        cachedWeightSum = Math.max(totalWeight, 0.0001);
        // Floored at 1 for the same reason as countActiveWorlds.
        cachedActiveWorlds = Math.max(activeWorlds, 1);

        // Collect MSPT/chunk correlation samples — one entry per measurement interval (not per tick)
        if (config.msptPredictionEnabled) {
            msptChunkHistory.addLast(new double[]{totalTicking + totalNonTicking, cachedMspt});
            // history length is in minutes; one sample per check interval
            int maxSamples = config.msptPredictionHistoryLength * 60
                    / Math.max(config.ticksPerCheck / 20, 1);
            // One sample per global cycle, so the cap is minutes * 60 / seconds per check. For
            // example, 10 minutes with ticksPerCheck 100 (5 s) keeps 120 samples. Integer division
            // makes any cycle shorter than 40 ticks count as 1 s, and at least one sample is
            // always kept.
            while (msptChunkHistory.size() > Math.max(maxSamples, 1)) {
                msptChunkHistory.pollFirst();
            }
        }
    }

    /**
     * Target computation for one world: mode formula, step caps, floors, caps and
     * safety clamps. Shared by the live cycle and the preview so the two can never
     * drift apart.
     *
     * @return { targetSim, targetView, why bitmask, client cap value, terrain rate }
     */
    private int[] computeTarget(World world, WorldSettings ws, int currentSim, int currentView,
                                double currentMspt, boolean varianceOverload, double weightSum) {
        int targetSim;
        int targetView;
        // Bitmask of the rules behind any reduction this result makes.
        int why = WHY_NONE;
        // Measurements captured by the client-cap and terrain clamps, so the reason
        // can cite the actual values.
        int capValue = 0;
        int terrainRate = 0;

        switch (config.adjustmentMode) {
            case "proactive" -> {
                targetSim = calcProactiveSimDist(world, ws, weightSum);
                targetView = calcProactiveViewDist(world, ws, weightSum, targetSim);
            }
            case "reactive" -> {
                targetSim = calcReactiveDist(currentSim, ws.minSimDistance, ws.maxSimDistance, currentMspt);
                targetView = calcReactiveDist(currentView, ws.minViewDistance, ws.maxViewDistance, currentMspt);
            }
            case "mixed" -> {
                int proSim = calcProactiveSimDist(world, ws, weightSum);
                int proView = calcProactiveViewDist(world, ws, weightSum, proSim);
                int reactSim = calcReactiveDist(currentSim, ws.minSimDistance, ws.maxSimDistance, currentMspt);
                int reactView = calcReactiveDist(currentView, ws.minViewDistance, ws.maxViewDistance, currentMspt);
                // Under overload the lower of the two formulas wins, so either one can force a
                // decrease; otherwise the higher wins, so either one can allow an increase.
                if (currentMspt > config.decreaseMsptThreshold) {
                    targetSim = Math.min(proSim, reactSim);
                    targetView = Math.min(proView, reactView);
                } else {
                    targetSim = Math.max(proSim, reactSim);
                    targetView = Math.max(proView, reactView);
                }
            }
            default -> {
                plugin.getLogger().warning("Unknown adjustment-mode: " + config.adjustmentMode);
                targetSim = currentSim;
                targetView = currentView;
            }
        }

        // A reduction from the mode formula blames load (MSPT-driven modes) or the chunk budget.
        if (targetSim < currentSim || targetView < currentView) {
            // Set only when the mode formula itself went down. Later clamps add their own bits.
            boolean msptDriven = config.adjustmentMode.equals("reactive")
                    || (config.adjustmentMode.equals("mixed") && currentMspt > config.decreaseMsptThreshold);
            why |= msptDriven ? WHY_MSPT : WHY_BUDGET;
        }

        // Variance/burst override: force a decrease step regardless of mode.
        if (varianceOverload) {
            why |= WHY_VARIANCE;
            // This runs before the step clamp, so the forced drop plus the mode's own drop
            // together still move at most maxDecreaseStep per cycle. For an excluded sim, the drop
            // is discarded by the range clamp further down.
            targetSim = Math.max(ws.minSimDistance, targetSim - config.maxDecreaseStep);
            if (!ws.excludeView) {
                targetView = Math.max(ws.minViewDistance, targetView - config.maxDecreaseStep);
            }
        }

        // Hard per-cycle step clamp: prevents any mode from oscillating wildly
        targetSim = clampStep(currentSim, targetSim, config.maxIncreaseStep, config.maxDecreaseStep);
        targetView = clampStep(currentView, targetView, config.maxIncreaseStep, config.maxDecreaseStep);

        // Small-increase hold: skip a raise smaller than the minimum increase step
        // unless it reaches the world maximum, so the value does not toggle +N/-N.
        targetSim = holdSmallIncrease(currentSim, targetSim, ws.maxSimDistance);
        // Example: with minIncreaseStep 2, current 8 and target 9 stay at 8 while the world
        // maximum is 12. If the maximum is 9, the 9 is allowed.
        targetView = holdSmallIncrease(currentView, targetView, ws.maxViewDistance);

        // Sim-priority overload shedding: while this world is overloaded (load or variance)
        // and simulation distance can still be lowered, hold view distance so sim is shed first.
        if (config.prioritizeSimulationDistance
                && (currentMspt > config.decreaseMsptThreshold || varianceOverload)) {
            // An excluded sim counts as "at minimum", so view is not frozen waiting on a value
            // this plugin never lowers.
            boolean simAtMinimum = currentSim <= ws.minSimDistance || ws.excludeSimulation;
            if (!simAtMinimum && targetView < currentView) {
                targetView = currentView;
            }
        }

        // clamp into the configured range; excluded distances stay as they are
        if (!ws.excludeSimulation) {
            // The range clamp runs after the step clamp, so a current value above the configured
            // maximum is pulled into range in one cycle, by more than maxDecreaseStep.
            // decreaseReason reports that case separately.
            targetSim = Math.max(ws.minSimDistance, Math.min(ws.maxSimDistance, targetSim));
        } else {
            targetSim = currentSim;
        }
        if (!ws.excludeView) {
            targetView = Math.max(ws.minViewDistance, Math.min(ws.maxViewDistance, targetView));
        } else {
            targetView = currentView;
        }

        // never reduce below the number of players in the world (bounded by the
        // current value and the configured maximum)
        if (ws.neverReduceBelowPlayers) {
            int inWorld = world.getPlayers().size();
            if (!ws.excludeSimulation) {
                // Example: 5 players, current sim 8, max 10 gives a floor of 5. With current sim 3
                // the floor is 3, so this can only slow a decrease, never force an increase.
                int floor = Math.min(Math.min(inWorld, currentSim), ws.maxSimDistance);
                targetSim = Math.max(targetSim, floor);
            }
            if (!ws.excludeView) {
                int floor = Math.min(Math.min(inWorld, currentView), ws.maxViewDistance);
                targetView = Math.max(targetView, floor);
            }
        }

        // invariant: view distance is never below simulation distance
        if (!ws.excludeView) {
            // View is raised to sim and then capped at the view maximum. If that maximum is below
            // sim, sim is lowered instead, so view >= sim holds either way.
            targetView = Math.max(targetView, targetSim);
            targetView = Math.min(targetView, ws.maxViewDistance);
            if (targetView < targetSim) targetSim = targetView;
        }

        // per-profile hard ceilings - can only lower the target
        if (config.profileMaxSimCap > 0 && !ws.excludeSimulation && targetSim > config.profileMaxSimCap) {
            // The profile caps, terrain lock and client cap run after the range clamp and can only
            // lower values. Each lowers sim with view to keep view >= sim.
            targetSim = config.profileMaxSimCap;
            why |= WHY_PROFILE;
        }
        if (config.profileMaxViewCap > 0 && !ws.excludeView && targetView > config.profileMaxViewCap) {
            targetView = config.profileMaxViewCap;
            targetSim = Math.min(targetSim, targetView); // keep invariant
            why |= WHY_PROFILE;
        }

        // terrain-generation lock: hold view distance at the emergency value while
        // this world is generating new terrain.
        if (chunkGenTracker.isGenerating(world.getName(), currentMspt)
                && config.chunkGenEmergencyViewDistance > 0 && !ws.excludeView) {
            // The emergency value never goes below the world minimum, and it only ever lowers
            // view.
            int clamp = Math.max(config.chunkGenEmergencyViewDistance, ws.minViewDistance);
            if (clamp < targetView) {
                targetView = clamp;
                targetSim = Math.min(targetSim, targetView); // keep invariant
                why |= WHY_TERRAIN;
                terrainRate = chunkGenTracker.getRate(world.getName());
            }
        }

        // client-view cap: hold view distance near what clients in this world actually
        // request, plus headroom, so the server does not serve chunks nobody sees.
        if (config.clientViewCapEnabled && !ws.excludeView) {
            // held, not instant - see heldClientViewDistance
            int highest = heldClientViewDistance(world.getName(),
                    playerSnapshot.maxClientViewDistance(world.getName()));
            if (highest > 0) {
                // never below the world minimum, and never cutting view below the
                // simulation distance already in place or decided
                int cap = Math.max(
                        Math.max(ws.minViewDistance, highest + config.clientViewCapHeadroom),
                        Math.min(targetSim, currentSim));
                // Example: highest client 8, headroom 2, world minimum 4, and sim 6 both current
                // and decided gives a cap of 10. The sim term keeps the cap from pushing view
                // under a sim distance that is already in place.
                if (cap < targetView) {
                    targetView = cap;
                    targetSim = Math.min(targetSim, targetView); // keep invariant
                    why |= WHY_CLIENT_CAP;
                    capValue = highest;
                }
            }
        }

        // Indices 2 to 4 only feed decreaseReason; a target that did not go down may still carry
        // why bits from the mode formula.
        return new int[] {targetSim, targetView, why, capValue, terrainRate};
    }

    private void checkWorld(World world, WorldSettings ws) {
        // A contested world is left entirely to the other writer.
        if (contestedWorlds.containsKey(world.getName())) return;

        // temporary override: apply its values, no automatic adjustment
        if (temporaryOverrides.containsKey(world.getName())) {
            long[] ov = temporaryOverrides.get(world.getName());
            applyDistances(world, (int) ov[0], (int) ov[1], false, "temporary override active");
            return;
        }

        // adjustment-mode off: no automatic recalculation
        if (config.adjustmentMode.equals("off")) return;

        // the MSPT this world is judged at - see computePlan
        double currentMspt = perWorldMspt.effectiveMspt(world, cachedMspt, cachedActiveWorlds);
        boolean varianceOverload = cachedVarianceOverload;
        double weightSum = cachedWeightSum;
        if (config.perWorldMsptLogAttribution && plugin != null && currentMspt != cachedMspt) {
            plugin.getLogger().info(String.format(
                    "%s judged at %.2fms instead of %.2fms (carries %.0f%% of the tick).",
                    world.getName(), currentMspt, cachedMspt,
                    Math.max(perWorldMspt.shareOf(world), 0.0) * 100.0));
        }
        int currentSim = world.getSimulationDistance();
        int currentView = world.getViewDistance();

        int[] target = computeTarget(world, ws, currentSim, currentView, currentMspt, varianceOverload, weightSum);
        int targetSim = target[0];
        int targetView = target[1];

        String key = world.getName();

        // revert last increase on MSPT spike
        if (config.revertIncreaseIfOverloaded && pendingIncreaseRevert.containsKey(key)) {
            // The pending revert is consumed on the first check after the increase, whatever the
            // outcome, so only the check right after a raise can undo it.
            int[] preIncrease = pendingIncreaseRevert.remove(key);
            if (currentMspt > config.decreaseMsptThreshold || varianceOverload) {
                applyDistances(world, preIncrease[0], preIncrease[1], true,
                        String.format("reverted last increase (mspt=%.1f%s)", currentMspt, varianceOverload ? ", high variance" : ""));
                // Both counters restart, so neither direction carries confirmations from before
                // the revert. The early return also skips relief evaluation this check.
                increaseCounters.put(key, 0);
                decreaseCounters.put(key, 0);
                revertEventCount++;
                return;
            }
        }

        // each distance is compared independently against its current value
        boolean simIncreasing = targetSim > currentSim;
        boolean viewIncreasing = targetView > currentView;
        boolean simDecreasing = targetSim < currentSim;
        boolean viewDecreasing = targetView < currentView;
        boolean anyIncrease = simIncreasing || viewIncreasing;
        boolean anyDecrease = simDecreasing || viewDecreasing;

        // Only increase-only cycles are vetoed; a cycle with any decrease always goes through the
        // decrease gate. The decrease counter is left as it was.
        if (increaseVeto(key, varianceOverload, anyIncrease, anyDecrease) != null) {
            increaseCounters.put(key, 0);
            evaluateRelief(world, ws, currentMspt);
            return;
        }

        // hysteresis — consecutive-check gate before applying any decrease; a distance
        // that would rise in the same cycle is kept at its current value.
        if (anyDecrease) {
            decreaseCounters.merge(key, 1, Integer::sum);
            increaseCounters.put(key, 0);
            if (decreaseCounters.get(key) >= config.passedChecksForDecrease) {
                // In a mixed cycle only the falling distance moves; the rising one stays put until
                // a later increase-only cycle confirms it.
                int applySim = simIncreasing ? currentSim : targetSim;
                int applyView = viewIncreasing ? currentView : targetView;
                applyDistances(world, applySim, applyView, true, decreaseReason(ws, currentSim, currentView, currentMspt, varianceOverload, target[2], target[3], target[4]));
                decreaseCounters.put(key, 0);
            }
        } else if (anyIncrease) {
            increaseCounters.merge(key, 1, Integer::sum);
            decreaseCounters.put(key, 0);
            // When the predictor blocks, the counter is not reset, so every following check
            // retries at once instead of gathering confirmations again.
            if (increaseCounters.get(key) >= requiredIncreaseChecks(currentMspt)) {
                // MSPT spike predictor — veto if the predicted server-wide load
                // would cross the threshold
                if (!config.msptPredictionEnabled || !wouldPredictionBlock(targetSim, targetView)) {
                    // save pre-increase state for potential revert
                    if (config.revertIncreaseIfOverloaded) {
                        // Recorded before applying, so the next check can restore exactly the
                        // pre-increase pair.
                        pendingIncreaseRevert.put(key, new int[]{currentSim, currentView});
                    }
                    applyDistances(world, targetSim, targetView, true,
                            String.format("increase (mspt=%.1f, mode=%s)", currentMspt, config.adjustmentMode));
                    increaseCounters.put(key, 0);
                }
            }
        } else {
            increaseCounters.put(key, 0);
            decreaseCounters.put(key, 0);
        }

        // after normal adjustment, evaluate the overload deadlock safety valve
        evaluateRelief(world, ws, currentMspt);
    }

    /** Emergency relief (deadlock valve), run after the normal per-world decision. */
    private void evaluateRelief(World world, WorldSettings ws, double currentMspt) {
        // relief only counts as engaged "at minimum" once every managed distance is at its floor
        boolean simAtFloor = ws.excludeSimulation || world.getSimulationDistance() <= ws.minSimDistance;
        boolean viewAtFloor = ws.excludeView || world.getViewDistance() <= ws.minViewDistance;
        if (emergencyRelief.evaluate(world, simAtFloor && viewAtFloor, currentMspt)) {
            // Old and new are the same reading, taken after evaluate; the entry records that
            // relief engaged, not a change made here.
            var entry = new HistoryEntry(System.currentTimeMillis(), world.getName(),
                    world.getSimulationDistance(), world.getSimulationDistance(),
                    world.getViewDistance(), world.getViewDistance(),
                    String.format("emergency relief engaged (mspt=%.1f, already at minimum)", currentMspt));
            history.addLast(entry);
            while (history.size() > HISTORY_SIZE) history.pollFirst();
            diagnostics.change(entry);
        }
    }

    /**
     * Veto reason for an increase-only change this cycle, or null. A single veto
     * covers the whole increase: while it holds, neither distance may grow.
     */
    private String increaseVeto(String worldName, boolean varianceOverload,
                                boolean anyIncrease, boolean anyDecrease) {
        // A cycle with no increase, or one that also decreases, is never vetoed.
        if (!anyIncrease || anyDecrease) return null;
        if (varianceOverload && config.msptVarianceBlockIncrease) {
            return "increase blocked by high MSPT variance";
        }
        if (isMemoryBlocking()) {
            return String.format(
                    "increase blocked by the memory safeguard (free heap %.1f%% below %.1f%%)",
                    cachedFreeMemoryPercent, config.memoryMinFreePercent);
        }
        if (config.chunkGenLockIncrease && chunkGenTracker.isGenerating(worldName, cachedMspt)) {
            return "increase blocked while terrain is being generated ("
                    + chunkGenTracker.getRate(worldName) + " chunks/s)";
        }
        return null;
    }

    /**
     * Plain-language reason for a decrease, recorded in the change history.
     */
    private String decreaseReason(WorldSettings ws, int currentSim, int currentView,
                                  double mspt, boolean varianceOverload) {
        return decreaseReason(ws, currentSim, currentView, mspt, varianceOverload, WHY_NONE, 0, 0);
    }

    private String decreaseReason(WorldSettings ws, int currentSim, int currentView,
                                  double mspt, boolean varianceOverload,
                                  int why, int capValue, int terrainRate) {
        // A value above its configured maximum is brought into range whatever else
        // applies - stating any other cause here would describe the wrong decision.
        boolean simOverMax = !ws.excludeSimulation && currentSim > ws.maxSimDistance;
        boolean viewOverMax = !ws.excludeView && currentView > ws.maxViewDistance;
        if (simOverMax || viewOverMax) {
            StringBuilder over = new StringBuilder("above the configured maximum (");
            if (simOverMax) over.append("sim ").append(currentSim).append(" > ").append(ws.maxSimDistance);
            if (simOverMax && viewOverMax) over.append(", ");
            if (viewOverMax) over.append("view ").append(currentView).append(" > ").append(ws.maxViewDistance);
            over.append(") - brought into range");
            return over.toString();
        }
        // Cite the measured values where a rule has them.
        List<String> rules = new ArrayList<>();
        if ((why & WHY_BUDGET) != 0) rules.add("chunk budget");
        if ((why & WHY_MSPT) != 0) {
            rules.add(String.format("MSPT above %.1f", config.decreaseMsptThreshold));
        }
        if ((why & WHY_VARIANCE) != 0) rules.add("high variance");
        if ((why & WHY_PROFILE) != 0) rules.add("profile cap (" + config.activeProfile + ")");
        if ((why & WHY_TERRAIN) != 0) {
            rules.add("terrain generation (" + terrainRate + " chunks/s)");
        }
        if ((why & WHY_CLIENT_CAP) != 0) {
            rules.add("client view cap (highest client " + capValue + " + " + config.clientViewCapHeadroom + " headroom)");
        }
        if (!rules.isEmpty()) {
            return String.format("decrease: %s (mspt=%.1f, mode=%s)",
                    String.join(" + ", rules), mspt, config.adjustmentMode);
        }
        return String.format("decrease (mspt=%.1f%s, mode=%s)",
                mspt, varianceOverload ? ", high variance" : "", config.adjustmentMode);
    }

    /**
     * Folia: on each online player's own region thread, record how long that
     * region took to tick ({@link MsptTracker#recordPlayerRegion}) and update the
     * region throttle from it.
     */
    private void sampleRegionMspt() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            // The UUID is captured before scheduling, so the offline branch can still clear this
            // player's entries.
            scheduler.runForPlayerNow(player, () -> {
                // The player may have quit between scheduling and running.
                if (player.isOnline()) {
                    msptTracker.recordPlayerRegion(id);
                    // sample-driven, so the throttle reacts the moment a region's
                    // duration moves, not one snapshot later
                    if (config.regionThrottleEnabled) evaluateRegionThrottle(player);
                } else {
                    // the player left before the task ran, so drop their entries
                    msptTracker.forgetPlayerRegion(id);
                    regionView.remove(id);
                    regionIncreaseStreak.remove(id);
                }
            });
        }
    }

    /**
     * Move one player's region view distance from its freshly sampled region
     * {@code tick()} duration: reduce immediately when overloaded, raise only once
     * the region has stayed idle for a sustained streak.
     */
    private void evaluateRegionThrottle(Player player) {
        UUID id = player.getUniqueId();
        Double mspt = msptTracker.regionMsptOf(id);
        if (mspt == null) return; // the region has not produced a duration yet

        World world = player.getWorld();
        int worldView = world.getViewDistance();
        // never reduce below this world's own minimum view distance
        WorldSettings ws = config.getSettings(world.getName());
        // The floor is capped at the world view so that calcReactiveDist always gets min <= max,
        // even when the configured region minimum is above the world's current view.
        int floor = Math.min(Math.max(config.regionMinViewDistance, ws.minViewDistance), worldView);

        // The recorded value is capped at the world view, since the world may have been lowered
        // below it since the last sample.
        int current = Math.min(regionView.getOrDefault(id, worldView), worldView);
        int next = current;
        if (mspt > config.decreaseMsptThreshold) {
            // region over budget: pull view in at once, and restart any rise streak
            regionIncreaseStreak.remove(id);
            next = calcReactiveDist(current, floor, worldView, mspt);
        } else if (mspt < config.increaseMsptThreshold) {
            // region comfortably idle: count toward allowing the rise back
            int streak = regionIncreaseStreak.merge(id, 1, Integer::sum);
            // The streak is not reset after a raise, so once it reaches the threshold every
            // further idle sample may raise again until the world view is reached.
            if (streak >= config.regionChecksBeforeIncrease) {
                next = calcReactiveDist(current, floor, worldView, mspt);
            }
        } else {
            // in the dead band between the thresholds: hold steady, reset the streak
            regionIncreaseStreak.remove(id);
        }

        // back at (or above) the world's view distance means there is no throttle:
        // forget the entry so every reader falls straight back to the world view
        if (next >= worldView) regionView.remove(id); else regionView.put(id, next);
    }

    /**
     * The player's region-throttled view distance, used by {@link PerPlayerOverride}.
     * Returns -1 when the feature is off or the player's region is not throttled.
     */
    private int regionThrottledView(Player player) {
        if (!config.regionThrottleEnabled) return -1;
        Integer v = regionView.get(player.getUniqueId());
        return v == null ? -1 : v;
    }

    private boolean needsPlayerSnapshot() {
        return config.afkThrottleEnabled
                || config.pingThrottleEnabled
                || config.perPlayerFixedViewEnabled
                || config.perPlayerFixedSimEnabled
                || config.densityScalingEnabled
                || config.complexityWeightingEnabled
                || config.clientViewCapEnabled
                || diagnostics.isActive()
                || hasPerPlayerOverrides();
    }

    /**
     * Re-apply each online player's effective per-player overrides.
     */
    public void applyPerPlayerOverrides() {
        fixedView.applyAll();
        fixedSim.applyAll();
    }

    /**
     * Apply the effective per-player overrides to one player. Safe to call on
     * join and after world changes.
     */
    public void applyPerPlayerOverrides(Player player) {
        applyPerPlayerOverrides(player, false);
    }

    /**
     * Apply the effective per-player overrides to one player, optionally forcing
     * the setter even when the recorded value already matches the target - used
     * after a world distance change so the player always converges on it.
     */
    public void applyPerPlayerOverrides(Player player, boolean force) {
        fixedView.apply(player, force);
        fixedSim.apply(player, force);
    }

    /**
     * True while any per-player override holds recorded state for at least one player.
     */
    public boolean hasPerPlayerOverrides() {
        return fixedView.isTracking() || fixedSim.isTracking();
    }

    /** Remove all per-player engine state for a UUID (call on quit, main thread). */
    public void forgetPlayer(UUID id) {
        vectorPreloader.forget(id);
        playerSnapshot.forget(id);
        fixedView.forget(id);
        fixedSim.forget(id);
        // drop the region-throttle state too, so a quitting player leaves no stale entry
        regionView.remove(id);
        regionIncreaseStreak.remove(id);
    }

    /**
     * One entry per online player whose view OR simulation distance the server is
     * currently overriding.
     */
    public List<FixedOverrideInfo> getActiveFixedOverrides() {
        List<FixedOverrideInfo> out = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // only players the snapshot places in a loaded world
            String worldName = playerSnapshot.worldOf(player.getUniqueId());
            // Players the snapshot has not yet placed in a world are left out, as are those whose
            // world has been unloaded.
            if (worldName == null) continue;
            World world = Bukkit.getWorld(worldName);
            if (world == null) continue;

            Integer view = fixedView.appliedValueIfOverridden(player);
            Integer sim = fixedSim.appliedValueIfOverridden(player);
            if (view == null && sim == null) continue; // no active override for this player

            out.add(new FixedOverrideInfo(player.getName(), worldName,
                    view, sim, world.getViewDistance(), world.getSimulationDistance(),
                    view == null ? null : fixedView.overrideSource(player),
                    sim == null ? null : fixedSim.overrideSource(player)));
        }
        return out;
    }

    /** Which mechanism is overriding a player's client distance. */
    public enum OverrideSource { PERMISSION, AFK, PING, REGION }

    /** A player whose client distance an override is holding. */
    public record FixedOverrideInfo(String playerName, String worldName,
                                    Integer fixedView, Integer fixedSim,
                                    int worldView, int worldSim,
                                    OverrideSource viewSource, OverrideSource simSource) {}

    /**
     * Generic per-player distance override used by the permission-based fixed
     * feature, the AFK/ping throttle and the region throttle. The setter runs on
     * the player's own thread via {@link SchedulerAdapter}.
     */
    private final class PerPlayerOverride {
        private record Applied(int value, OverrideSource source) {}

        private final String label;
        private final String apiName;
        /** UUID -> last-applied distance WITH its source (null source = world value restored). */
        private final Map<UUID, Applied> applied = new ConcurrentHashMap<>();
        /** Set when the Player setter is unavailable; checked synchronously per apply. */
        private volatile boolean apiUnavailable = false;

        private final BooleanSupplier enabled;
        private final Supplier<String> permissionPrefix;
        private final ToIntFunction<World> worldValue;
        private final ObjIntConsumer<Player> setter;
        private final IntSupplier afkValue;
        private final IntSupplier pingValue;
        /** Sample-driven per-region view value, or null when this override has no region source. */
        private final ToIntFunction<Player> regionValue;

        PerPlayerOverride(String label, String apiName,
                         BooleanSupplier enabled,
                         Supplier<String> permissionPrefix,
                         ToIntFunction<World> worldValue,
                         ObjIntConsumer<Player> setter,
                         IntSupplier afkValue,
                         IntSupplier pingValue,
                         ToIntFunction<Player> regionValue) {
            this.label = label;
            this.apiName = apiName;
            this.enabled = enabled;
            this.permissionPrefix = permissionPrefix;
            this.worldValue = worldValue;
            this.setter = setter;
            this.afkValue = afkValue;
            this.pingValue = pingValue;
            this.regionValue = regionValue;
        }

        boolean isTracking() { return !applied.isEmpty(); }

        /**
         * The player's last-applied distance, or null when no override source is
         * currently holding it.
         */
        Integer appliedValueIfOverridden(Player player) {
            // With the setter unavailable, nothing recorded is treated as an active override.
            if (apiUnavailable) return null;
            Applied held = applied.get(player.getUniqueId());
            return (held == null || held.source() == null) ? null : held.value();
        }

        /** Which mechanism set this player's override, or null if not overridden. */
        OverrideSource overrideSource(Player player) {
            if (apiUnavailable) return null;
            Applied held = applied.get(player.getUniqueId());
            return held == null ? null : held.source();
        }

        /**
         * Players are only visited when a source is enabled or earlier overrides still need
         * undoing.
         */
        void applyAll() {
            // Only touch player settings when a source is enabled OR there is
            // still state to undo (players who were overridden before).
            if (!enabled.getAsBoolean()
                    && !config.afkThrottleEnabled
                    && !config.pingThrottleEnabled
                    && !(regionValue != null && config.regionThrottleEnabled)
                    && applied.isEmpty()) {
                return;
            }
            for (Player p : Bukkit.getOnlinePlayers()) {
                apply(p, false);
            }
        }

        void apply(Player player, boolean force) {
            if (apiUnavailable) return; // checked synchronously: no scheduling once the API is known missing
            // The online check runs on the player's thread, because the player may leave before
            // the task executes.
            scheduler.runForPlayerNow(player, () -> {
                if (player.isOnline()) applyNow(player, force);
            });
        }

        private void applyNow(Player player, boolean force) {
            UUID id = player.getUniqueId();
            int fixed = enabled.getAsBoolean() ? resolve(player) : -1;
            // resolve returns -1 when no permission matched, so 2 and above means a permission
            // grant. A grant takes precedence over AFK, ping and region alike.
            OverrideSource source = fixed >= MIN_DISTANCE ? OverrideSource.PERMISSION : null;
            if (source == null) {
                // AFK and ping are independent triggers, each gated by its own enable flag.
                // When both fire the lower distance wins and the source follows the winner.
                boolean afk = config.afkThrottleEnabled
                        && afkTracker.isAfk(player);
                boolean ping = config.pingThrottleEnabled
                        && playerSnapshot.isPingThrottled(id);
                if (afk && ping) {
                    int afkFixed = afkValue.getAsInt();
                    int pingFixed = pingValue.getAsInt();
                    if (afkFixed <= pingFixed) { fixed = afkFixed; source = OverrideSource.AFK; }
                    else { fixed = pingFixed; source = OverrideSource.PING; }
                } else if (afk) {
                    fixed = afkValue.getAsInt(); source = OverrideSource.AFK;
                } else if (ping) {
                    fixed = pingValue.getAsInt(); source = OverrideSource.PING;
                }
                // sample-driven region throttle (Folia): only fixed-view supplies a
                // value; the lowest intended view wins among all active triggers
                int region = regionValue == null ? -1 : regionValue.applyAsInt(player);
                // The region value only replaces AFK or ping when it is lower. A value below 2
                // means this player's region is not throttled.
                if (region >= MIN_DISTANCE && (source == null || region < fixed)) {
                    fixed = region; source = OverrideSource.REGION;
                }
            }
            boolean isOverride = source != null;
            int desired;
            if (isOverride) {
                desired = fixed;
            } else {
                // With no source active, the player is restored to the world value once. The entry
                // stays with a null source, so isTracking keeps reporting state and later world
                // changes are still pushed to this player.
                if (!applied.containsKey(id)) return; // never touched: leave the player alone
                desired = worldValue.applyAsInt(player.getWorld());
            }
            Applied already = applied.get(id);
            // This skips a redundant client update when the value is unchanged. force is the way
            // to resend after the world distance moved underneath a recorded value.
            if (!force && already != null && already.value() == desired) {
                // value unchanged: only record a change of source
                if (already.source() != source) applied.put(id, new Applied(desired, source));
                return;
            }
            setAndRecord(player, desired, id, source);
        }

        int resolve(Player player) {
            String prefix = permissionPrefix.get().toLowerCase(Locale.ROOT);
            int best = -1;
            for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
                // Explicitly negated permissions are present but false, and must not grant a
                // value.
                if (!info.getValue()) continue;
                String perm = info.getPermission().toLowerCase(Locale.ROOT);
                if (!perm.startsWith(prefix)) continue;
                int value = TextUtil.parseInt(perm.substring(prefix.length()), -1);
                // The highest granted number wins, capped at 32; suffixes that do not parse, or
                // are below 2, are ignored. For example, prefix+"12" and prefix+"40" both granted
                // give 32.
                if (value >= MIN_DISTANCE) best = Math.max(best, Math.min(value, MAX_DISTANCE));
            }
            return best;
        }

        private void setAndRecord(Player player, int value, UUID id, OverrideSource source) {
            int clamped = Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, value));
            try {
                setter.accept(player, clamped);
                // The value is recorded only after the setter returned, so a failed call never
                // leaves a record that claims the player was changed.
                applied.put(id, new Applied(clamped, source));
            } catch (Throwable t) {
                // The Player setter is missing on this server (e.g. Spigot without Paper's API).
                // Resolved once - the flag is the only per-call check afterwards.
                apiUnavailable = true;
                // Clearing the map makes isTracking false, so the callers stop scheduling work for
                // a setter that cannot run.
                applied.clear();
                plugin.getLogger().warning(label + ": " + apiName
                        + " is not usable on this server (" + t
                        + ") - the feature is disabled for this session. Paper (or a fork) is required.");
            }
        }

        void forget(UUID id) { applied.remove(id); }
    }

    private double weightOf(World world, WorldSettings ws) {
        double base = ws.chunkWeight * (ws.priorityWorld ? 1.5 : 1.0);
        // complexity weighting divides the budget a world can claim by its
        // measured complexity multiplier
        double complexity = Math.max(complexityWeigher.multiplierFor(world.getName()), 0.01);
        // A priority world counts 1.5 times. Complexity is floored at 0.01 so the division is
        // always defined; for example, weight 1.0 with complexity 2.0 gives 0.5.
        return base / complexity;
    }

    private int calcProactiveSimDist(World world, WorldSettings ws, double weightSum) {
        if (ws.excludeSimulation) return world.getSimulationDistance();
        int inWorld = world.getPlayers().size();
        if (inWorld == 0) {
            // A world with no players returns here, before any division by its player count.
            return switch (config.emptyWorldTarget) {
                case "max"  -> ws.maxSimDistance;
                case "keep" -> world.getSimulationDistance();
                default     -> ws.minSimDistance; // "min"
            };
        }
        double myWeight = weightOf(world, ws);
        // A world's share of the global target is its weight over the sum for all worlds with
        // players. For example, weight 1.5 of 3.0 with a target of 8000 gives 4000. The cast
        // truncates.
        int allowedTicking = (int) (config.globalTickingChunkTarget * myWeight / weightSum);
        // Each player holds a square of (2s+1)^2 ticking chunks, so s = (sqrt(chunks per player) -
        // 1) / 2. For example, 4000 allowed chunks over 10 players is 400 each, sqrt gives 20, and
        // (20 - 1) / 2 = 9.5 rounds to 10, before the cluster bonus is added. Only the minimum is
        // applied here; computeTarget caps the maximum later.
        int result = (int) Math.round((Math.sqrt(allowedTicking / (double) inWorld) - 1.0) / 2.0) + clusterBonusFor(world);
        return Math.max(result, ws.minSimDistance);
    }

    private int calcProactiveViewDist(World world, WorldSettings ws, double weightSum, int simDist) {
        if (ws.excludeView) return world.getViewDistance();
        int inWorld = world.getPlayers().size();
        if (inWorld == 0) {
            return switch (config.emptyWorldTarget) {
                case "max" -> ws.maxViewDistance;
                case "keep" -> Math.max(world.getViewDistance(), simDist);
                default -> Math.max(ws.minViewDistance, simDist);
            };
        }
        double myWeight = weightOf(world, ws);
        int allowedNonTicking = (int) (config.globalNonTickingChunkTarget * myWeight / weightSum);
        // solve (2v+1)^2 = allowedNonTicking / players + (2s+1)^2 for the view radius v
        double simSide = 2.0 * simDist + 1.0;
        // The view square must hold both the ticking square and this world's share of non-ticking
        // chunks. For example, 3600 chunks over 4 players is 900 each; sim 5 gives a side of 11,
        // so 121 and rhs = 1021; sqrt is about 31.95, and (31.95 - 1) / 2 = 15.48 rounds to 15.
        double rhs = allowedNonTicking / (double) inWorld + simSide * simSide;
        int result = (int) Math.round((Math.sqrt(Math.max(rhs, 0.0)) - 1.0) / 2.0) + clusterBonusFor(world);
        // View is never returned below the sim distance it was solved against.
        return Math.max(result, simDist);
    }

    private int calcReactiveDist(int current, int min, int max, double mspt) {
        if (mspt > config.decreaseMsptThreshold && current > min) {
            double msOver = mspt - config.decreaseMsptThreshold;
            // One step, plus one more for each full 5 ms over the threshold, capped at
            // maxDecreaseStep. For example, threshold 45 and mspt 57 are 12 ms over, so floor(2.4)
            // = 2 and the step is 3. An mspt exactly at a threshold leaves the value unchanged.
            int step = 1 + (int) Math.floor(msOver / 5.0);
            step = Math.min(Math.max(step, 1), config.maxDecreaseStep);
            return Math.max(current - step, min);
        } else if (mspt < config.increaseMsptThreshold && current < max) {
            double msUnder = config.increaseMsptThreshold - mspt;
            // Mirrors the decrease side: one step plus one per full 5 ms under the increase
            // threshold, capped at maxIncreaseStep, and never above max.
            int step = 1 + (int) Math.floor(msUnder / 5.0);
            step = Math.min(Math.max(step, 1), config.maxIncreaseStep);
            return Math.min(current + step, max);
        }
        return current;
    }

    /**
     * Skip an upward move smaller than the minimum increase step (capped at the
     * maximum increase step), unless it reaches the world's maximum.
     */
    int holdSmallIncrease(int current, int target, int worldMax) {
        int min = Math.min(config.minIncreaseStep, config.maxIncreaseStep);
        // minIncreaseStep is capped at maxIncreaseStep, because a larger minimum would hold back
        // every raise the step clamp allows.
        if (target > current && target - current < min && target < worldMax) return current;
        return target;
    }

    /**
     * Hard per-cycle clamp: the target can never be more than maxIncrease above
     * or maxDecrease below the current value in a single adjustment cycle,
     * regardless of what the active mode computed.
     */
    private int clampStep(int current, int target, int maxIncrease, int maxDecrease) {
        // Example: current 10, target 4, maxDecrease 2 gives 8.
        if (target > current) return Math.min(target, current + maxIncrease);
        if (target < current) return Math.max(target, current - maxDecrease);
        return target;
    }

    private boolean wouldPredictionBlock(int newSim, int newView) {
        // Below the configured minimum sample count the fit is not trusted, and increases pass.
        if (msptChunkHistory.size() < config.msptPredictionMinSamples) return false;
        int players = Math.max(Bukkit.getOnlinePlayers().size(), 1); // lightweight proxy
        // The line is fitted on total chunks, so the whole loaded square of the proposed distances
        // (ticking and non-ticking, as countChunks counts them), times every online player on the
        // server, is fed into it.
        double newChunks = Math.pow(2.0 * Math.max(newSim, newView) + 1.0, 2) * players;
        double sumX = 0, sumY = 0, sumXY = 0, sumX2 = 0;
        int n = msptChunkHistory.size();
        for (double[] s : msptChunkHistory) {
            sumX += s[0]; sumY += s[1]; sumXY += s[0] * s[1]; sumX2 += s[0] * s[0];
        }
        double denom = n * sumX2 - sumX * sumX;
        // All samples sharing one chunk count make the denominator zero and the line undefined; no
        // prediction is made and the increase is not blocked.
        if (Math.abs(denom) < 1e-9) return false;
        // Least-squares line of MSPT against total chunk count. For example, samples (1000 chunks,
        // 30 ms) and (2000, 40) give slope 0.01 and intercept 20. Then view 6 with 10 players is
        // 169 * 10 = 1690 chunks, predicting 36.9 ms.
        double slope = (n * sumXY - sumX * sumY) / denom;
        double intercept = (sumY - slope * sumX) / n;
        double predicted = intercept + slope * newChunks;
        return predicted >= config.decreaseMsptThreshold;
    }

    public int[] countChunks(World world, WorldSettings ws) {
        int sim = world.getSimulationDistance();
        int view = world.getViewDistance();
        int players = world.getPlayers().size();
        if (players == 0) return new int[]{0, 0};
        // Square areas per player. For example, sim 4, view 8 and 3 players give 81 * 3 = 243
        // ticking and (289 - 81) * 3 = 624 non-ticking chunks.
        int ticking = (int) (Math.pow(2.0 * sim + 1.0, 2) * players);
        int nonTicking = (int) ((Math.pow(2.0 * view + 1.0, 2) - Math.pow(2.0 * sim + 1.0, 2)) * players);
        // A view below sim makes the ring negative; it is counted as zero.
        return new int[]{Math.max(ticking, 0), Math.max(nonTicking, 0)};
    }

    // Per-world held client view distance: world name -> { held value, last confirmed nanos, first-rise nanos (0 = none) }.
    private final Map<String, long[]> clientCapHold = new ConcurrentHashMap<>();

    /**
     * Smooth a world's highest client view distance over time.
     *
     * <p>A higher reading replaces the held value only once higher readings have
     * persisted for the hold time. A lower reading replaces it only once the held
     * value has not been confirmed for the hold time.
     *
     * @return the value to cap on, or 0 when the world has reported no client
     */
    int heldClientViewDistance(String worldName, int highestNow) {
        return heldClientViewDistance(worldName, highestNow, System.nanoTime());
    }

    int heldClientViewDistance(String worldName, int highestNow, long now) {
        // A zero or negative reading leaves the stored state untouched, so the hold resumes where
        // it was once clients report again.
        if (highestNow <= 0) return 0; // nobody reported
        long[] held = clientCapHold.get(worldName);
        if (held == null) {
            // The first reading for a world is adopted at once; there is nothing to smooth
            // against.
            clientCapHold.put(worldName, new long[]{highestNow, now, 0});
            return highestNow;
        }
        // held is { value, last confirmation, start of the current rise }. A higher reading counts
        // as a confirmation too, so a later drop also waits the full hold from it. The rise is
        // adopted only when every reading for 180 s has been higher than the held value.
        if (highestNow > held[0]) {
            // a larger request is only adopted after it has persisted for the hold time
            if (held[2] == 0) held[2] = now;
            held[1] = now;
            if (now - held[2] >= CLIENT_CAP_HOLD_NANOS) {
                clientCapHold.put(worldName, new long[]{highestNow, now, 0});
                return highestNow;
            }
            return (int) held[0];
        }
        // Any reading at or below the held value restarts the rise clock, so a higher request seen
        // at only some checks never gets adopted.
        held[2] = 0; // the rise did not persist
        // A lower reading is ignored until the held value has gone unconfirmed for the hold time.
        // A reading equal to the held value falls through and refreshes its confirmation time.
        if (highestNow != held[0] && now - held[1] <= CLIENT_CAP_HOLD_NANOS) return (int) held[0];
        clientCapHold.put(worldName, new long[]{highestNow, now, 0});
        return highestNow;
    }

    public record HistoryEntry(long timestamp, String world,
                                int oldSim, int newSim, int oldView, int newView, String reason) {}

    /** MSPT/total-chunk correlation samples, oldest first - one entry per check interval. */
    public List<double[]> getMsptChunkSamples() {
        List<double[]> out = new ArrayList<>(msptChunkHistory.size());
        for (double[] sample : msptChunkHistory) out.add(new double[]{sample[0], sample[1]});
        return out;
    }

    public List<HistoryEntry> getHistory() {
        List<HistoryEntry> out = new ArrayList<>(history);
        Collections.reverse(out);
        return out;
    }

    /**
     * Compare what a world actually holds against what the engine last applied.
     * After {@link #CONTESTED_THRESHOLD} mismatching reads in a row the world is
     * treated as contested and left alone, keeping the values that were found.
     */
    private void detectContested(World world, int currentSim, int currentView) {
        String name = world.getName();
        int[] mine = lastApplied.get(name);
        // No record yet: this is reading the world for the first time, not catching it writing.
        if (mine == null) return;
        if (mine[0] == currentSim && mine[1] == currentView) {
            contestedCounters.remove(name);
            return;
        }
        // Already contested: stay quiet.
        if (contestedWorlds.containsKey(name)) return;
        // Any matching read in between removes the counter, so only CONTESTED_THRESHOLD mismatches
        // in a row lock the world.
        if (contestedCounters.merge(name, 1, Integer::sum) < CONTESTED_THRESHOLD) return;
        // The values found are stored, and checkWorld then skips this world until clearContested
        // runs or a temporary override is set.
        contestedWorlds.put(name, new int[]{currentSim, currentView});
        contestedCounters.remove(name);
        if (plugin == null) return;
        StringBuilder what = new StringBuilder();
        if (mine[1] != currentView) {
            what.append("view distance set to ").append(mine[1]).append(" but found at ").append(currentView);
        }
        if (mine[0] != currentSim) {
            if (what.length() > 0) what.append(", ");
            what.append("simulation distance set to ").append(mine[0]).append(" but found at ").append(currentSim);
        }
        plugin.getLogger().warning("'" + name + "': " + what
                + " on the next check, 3 times in a row. Something else on this server writes these values too, "
                + "so anything set here is undone within one cycle - which makes chunks reload for players on "
                + "every pass. Leaving this world alone. Use /vdt reload to resume managing it once that is "
                + "sorted out.");
        namePossibleWriters();
    }

    /**
     * Once per engine, list the installed plugins that are capable of writing
     * view or simulation distance. Runs asynchronously since it reads plugin jars.
     */
    private void namePossibleWriters() {
        if (writerScanDone || scheduler == null) return;
        // Set before the async task starts, so several worlds turning contested trigger only one
        // scan.
        writerScanDone = true;
        scheduler.runAsync(() -> {
            List<String> found = DistanceWriterScanner.candidates(plugin.getDataFolder().getParentFile());
            found.removeIf(name -> name.equals(plugin.getName()));
            if (found.isEmpty()) {
                plugin.getLogger().warning("No other plugin here appears to write view or simulation distance, "
                        + "so the source may be a server setting, a proxy, or a plugin that does it in a way "
                        + "this check cannot see. Worth comparing the value against your server.properties.");
                return;
            }
            plugin.getLogger().warning("Plugins installed here that CAN write view or simulation "
                    + "distance: " + String.join(", ", found) + ". This lists what is capable of it, not "
                    + "what did it - a plugin whose feature is turned off still appears, and so does one "
                    + "that only changes it per player. Check their configs for a view-distance option "
                    + "before changing anything, and do not remove a plugin on the strength of this line.");
        });
    }

    /**
     * True while the world is treated as contested and left alone.
     */
    public boolean isContested(String worldName) {
        return contestedWorlds.containsKey(worldName);
    }

    /** The [sim, view] values that were detected as external, or null. */
    public int[] contestedValues(String worldName) {
        return contestedWorlds.get(worldName);
    }

    /** Forget everything - interference must show up again before a world is locked. */
    public void clearContested() {
        contestedWorlds.clear();
        contestedCounters.clear();
        lastApplied.clear();
    }

    /**
     * Release one world AND forget what was observed there.
     */
    public void clearContested(String worldName) {
        contestedWorlds.remove(worldName);
        contestedCounters.remove(worldName);
        lastApplied.remove(worldName);
    }

    public void applyDistances(World world, int simDist, int viewDist, boolean log) {
        applyDistances(world, simDist, viewDist, log, "unspecified");
    }

    /**
     * Apply new distance values, record them in the history, log, and notify admins.
     * Public so manual commands reuse exactly the path the automatic cycle uses.
     *
     * @param reason human-readable cause, recorded in the changelog history
     */
    public void applyDistances(World world, int simDist, int viewDist, boolean log, String reason) {
        // Hard safety net: a value outside [2..32] must never reach a setter. Clamp
        // + warn so a bad value degrades to a working distance.
        int safeSim = Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, simDist));
        int safeView = Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, viewDist));
        // The warning is only logged when a value was out of range. The rest of the method always
        // uses the clamped values.
        if (safeSim != simDist || safeView != viewDist) {
            if (plugin != null) {
                plugin.getLogger().warning("Distance out of range for " + world.getName()
                        + " (sim=" + simDist + ", view=" + viewDist + ", allowed " + MIN_DISTANCE + "-"
                        + MAX_DISTANCE + ") - clamped to sim=" + safeSim + ", view=" + safeView
                        + ". Reason: " + reason);
            }
            simDist = safeSim;
            viewDist = safeView;
        }

        int oldSim = world.getSimulationDistance();
        int oldView = world.getViewDistance();
        // Reads the world before any write, so another writer's change since the last apply is
        // caught before it is overwritten.
        detectContested(world, oldSim, oldView);
        // A world found contested just now keeps the values the other writer put there.
        if (contestedWorlds.containsKey(world.getName())) return;

        boolean changed = false;
        WorldSettings ws = config.getSettings(world.getName());
        // An excluded distance is never written, even when a command passes a value for it.
        if (!ws.excludeSimulation && simDist != oldSim) {
            world.setSimulationDistance(simDist);
            changed = true;
        }
        boolean viewChanged = !ws.excludeView && viewDist != oldView;
        if (viewChanged) {
            world.setViewDistance(viewDist);
            changed = true;
        }
        // No setter ran; recording the observed pair keeps the next read from counting as external
        // interference.
        if (!changed) {
            // Re-record the observed values so a following check does not mistake
            // this unchanged apply for external interference.
            lastApplied.put(world.getName(), new int[]{oldSim, oldView});
            return;
        }

        // Read back after writing, so lastApplied and the history hold what the world reports
        // rather than what was requested.
        int appliedSim = world.getSimulationDistance();
        int appliedView = world.getViewDistance();
        // Remember the values actually set, so the next apply can compare against them.
        lastApplied.put(world.getName(), new int[]{appliedSim, appliedView});
        var entry = new HistoryEntry(System.currentTimeMillis(), world.getName(), oldSim, appliedSim, oldView, appliedView, reason);
        history.addLast(entry);
        while (history.size() > HISTORY_SIZE) history.pollFirst();
        diagnostics.change(entry);

        // re-apply per-player overrides so they hold against the new world values
        if (viewChanged || hasPerPlayerOverrides()) {
            // With force, each player's setter runs even if their recorded value matches, so
            // clients follow the new world value.
            for (Player p : world.getPlayers()) applyPerPlayerOverrides(p, true);
        }

        if (log && config.logChanges) {
            plugin.getLogger().info(String.format("[%s] Sim: %d→%d | View: %d→%d",
                    world.getName(), oldSim, appliedSim, oldView, appliedView));
        }
        if (config.announceChangesInChat) {
            String msg = TextUtil.colorize(config.announceFormat
                    .replace("{world}", world.getName())
                    .replace("{oldSim}", String.valueOf(oldSim))
                    .replace("{newSim}", String.valueOf(appliedSim))
                    .replace("{oldView}", String.valueOf(oldView))
                    .replace("{newView}", String.valueOf(appliedView)));
            Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("viewdistancetweaks.notify"))
                    .forEach(p -> p.sendMessage(msg));
        }
    }

    public AfkTracker afkTracker() { return afkTracker; }
    public ChunkGenTracker chunkGenTracker() { return chunkGenTracker; }
    public ClusterAnalyzer clusterAnalyzer() { return clusterAnalyzer; }
    public EmergencyRelief emergencyRelief() { return emergencyRelief; }
    public PerWorldMsptTracker perWorldMspt() { return perWorldMspt; }

    /**
     * Names of the worlds currently treated as contested, sorted.
     */
    public Set<String> contestedWorldNames() {
        return new TreeSet<>(contestedWorlds.keySet());
    }

    public ComplexityWeigher complexityWeigher() { return complexityWeigher; }
    public PreGenerator preGenerator() { return preGenerator; }
    public VectorPreloader vectorPreloader() { return vectorPreloader; }
    public PlayerSnapshot playerSnapshot() { return playerSnapshot; }
    public DiagnosticsLog diagnostics() { return diagnostics; }

    /** Free heap as a percentage of max heap; cached once per refresh cycle. */
    public double getFreeMemoryPercent() { return cachedFreeMemoryPercent; }

    /** Additive distance bonus granted to this world by the current player-density clustering. */
    public int clusterBonusFor(World world) {
        if (!config.densityScalingEnabled) return 0;
        return cachedClusterBonus.getOrDefault(world.getName(), 0);
    }

    /** True when free heap is below the configured floor and the safeguard is enabled. */
    public boolean isMemoryBlocking() {
        return config.memorySafeguardEnabled && cachedFreeMemoryPercent < config.memoryMinFreePercent;
    }
}
