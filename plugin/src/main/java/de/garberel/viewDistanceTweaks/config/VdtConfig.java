/*
 * Turns a Bukkit FileConfiguration into public fields that the rest of the plugin reads directly.
 * Most numbers are clamped into a range as they are read, and missing keys fall back to built-in
 * defaults. load runs in a fixed order: it reads every field, builds the complexity weights, the
 * profiles and the per-world settings, then logs a version warning, then validates and corrects
 * modes, and finally snapshots the thresholds that tick profiles start from. Later, applyProfile
 * restores that snapshot and overlays one profile's values, and getSettings resolves a world name
 * to its settings or the "default" entry.
 */
package de.garberel.viewDistanceTweaks.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * load assigns every field in place on the same instance, so a reload overwrites values that
 * callers already hold a reference to through this object.
 */
public final class VdtConfig {

    public boolean pluginEnabled;
    /**
     * After load this is always one of proactive, reactive, mixed or off, because validate
     * replaces any other value with mixed.
     */
    public String adjustmentMode;
    public int globalTickingChunkTarget;
    public int globalNonTickingChunkTarget;
    public double increaseMsptThreshold;
    public double decreaseMsptThreshold;
    public int maxIncreaseStep;
    public int minIncreaseStep;
    public int maxDecreaseStep;
    /**
     * At least 20, because load raises smaller values, for example 5 becomes 20.
     */
    public int ticksPerCheck;
    public int passedChecksForIncrease;
    public int passedChecksForDecrease;
    /**
     * Never negative, because load clamps it at 0.
     */
    public int startDelay;
    public boolean logChanges;
    public boolean announceChangesInChat;
    public String announceFormat;
    public boolean autoUpdateEnabled;
    /**
     * Never empty after load. An empty or absent list becomes a single "release", and every entry
     * is lowercased into an unmodifiable list from Stream.toList.
     */
    public List<String> autoUpdateAcceptedTypes;
    public boolean autoUpdateRequireMatchingGameVersion;
    public boolean updateCheckerEnabled;
    /* Idle pre-generation */
    public boolean pregenEnabled;
    public boolean pregenAutoStart;
    public String pregenAutoWorld;
    public int pregenAutoRadius;
    public int pregenMaxRadius;
    public int pregenChunksPerBatch;
    public int pregenTickInterval;
    /**
     * Read as is with no clamp, unlike most pre-generation numbers.
     */
    public double pregenPauseAboveMspt;
    public double pregenMinFreeMemoryPercent;
    public boolean pregenPauseWithPlayers;
    public boolean pregenRespectWorldBorder;
    /* Predictive preloading */
    public boolean preloadEnabled;
    public int preloadTickInterval;
    public double preloadMinSpeed;
    public int preloadLookaheadChunks;
    public int preloadMaxChunksPerCycle;
    public double preloadPauseAboveMspt;
    public boolean preloadBlendLookDirection;
    public boolean preloadAllowGeneration;
    public boolean prioritizeSimulationDistance;
    public boolean revertIncreaseIfOverloaded;
    public int msptCollectionPeriod;
    /* MSPT prediction */
    public boolean msptPredictionEnabled;
    public int msptPredictionHistoryLength;
    public int msptPredictionMinSamples;
    /* MSPT variance detection */
    public boolean msptVarianceEnabled;
    public int msptVarianceSampleWindow;
    public double msptVarianceThreshold;
    public int msptVarianceMinSamples;
    public boolean msptVarianceBlockIncrease;
    public double msptVarianceMinAvgMspt;
    /* Per-player fixed view distance */
    public boolean perPlayerFixedViewEnabled;
    /**
     * Always lowercase and ending in a dot. A blank value falls back to the built-in prefix.
     */
    public String perPlayerFixedViewPermPrefix;
    /* Per-player fixed simulation distance */
    public boolean perPlayerFixedSimEnabled;
    public String perPlayerFixedSimPermPrefix;
    /* Empty-world target */
    public String emptyWorldTarget;
    /* Client-aware view-distance cap */
    public boolean clientViewCapEnabled;
    public int clientViewCapHeadroom;
    /* AFK throttling */
    public boolean afkThrottleEnabled;
    public int afkTimeMinutes;
    public int afkSimDistance;
    public int afkViewDistance;
    public boolean afkUseEssentials;
    /* Ping-based throttling */
    public boolean pingThrottleEnabled;
    public int pingThresholdMs;
    public int pingChecksBeforeThrottle;
    public int pingSimDistance;
    public int pingViewDistance;
    /* Chunk-generation safeguard */
    public boolean chunkGenSafeguardEnabled;
    public int chunkGenPerSecondThreshold;
    public boolean chunkGenLockIncrease;
    /**
     * Values of 1 or more are clamped to 2..32. Zero or negative values are kept as read, so -1
     * stays -1 while 1 becomes 2.
     */
    public int chunkGenEmergencyViewDistance;
    public double chunkGenMinMspt;
    /* Region throttling (Folia) */
    public boolean regionThrottleEnabled;
    public int regionMinViewDistance;
    public int regionChecksBeforeIncrease;
    /* Report upload */
    public String reportUrl;
    public boolean reportDailyEnabled;
    /**
     * Only trimmed here; the time format is not checked in this class.
     */
    public String reportDailyTime;
    /* Density-based per-population scaling */
    public boolean densityScalingEnabled;
    public int densityClusterRadius;
    public int densityClusterPlayerThreshold;
    public int densityMaxBonus;
    /* Emergency load relief */
    public boolean reliefEnabled;
    public boolean reliefClearWeather;
    public boolean reliefFreezeTime;
    public double reliefRecoverMspt;
    /* Long-term diagnostics */
    public boolean diagnosticsEnabled;
    public int diagnosticsIntervalSeconds;
    public int diagnosticsKeepDays;
    public boolean diagnosticsSamples;
    public boolean diagnosticsChanges;
    public boolean diagnosticsPerWorld;
    /**
     * Kept exactly as read, with no case folding or trimming, unlike the permission prefixes.
     */
    public List<String> diagnosticsWorlds;
    public double diagnosticsSpikeMspt;
    public int diagnosticsMaxFileMb;
    public boolean diagnosticsCompressOld;
    /* Memory safeguard */
    public boolean memorySafeguardEnabled;
    public double memoryMinFreePercent;
    /* Complexity weighting & pre-generation integration */
    public boolean complexityWeightingEnabled;
    public int complexitySampleChunks;
    public double complexityDefaultWeight;
    /**
     * Keys are upper-cased and trimmed, and weights are never negative. The map is rebuilt on each
     * load, either from the file section or, if that section is absent, from the built-in table.
     */
    public Map<String, Double> complexityWeights = new LinkedHashMap<>();
    /* Named tick profiles */
    public String activeProfile = "normal";
    /**
     * Maps each lowercased profile name to its leaf settings. Each leaf is keyed by its dotted
     * path inside that profile, so nested keys appear as "a.b".
     */
    public Map<String, Map<String, Object>> profiles = new LinkedHashMap<>();
    /**
     * -1 means no cap. Otherwise the value is in 2..32, and only applyProfile sets it.
     */
    public int profileMaxViewCap = -1;
    public int profileMaxSimCap = -1;

    /* Per-world MSPT attribution */
    public boolean perWorldMsptEnabled;
    public int perWorldMsptSampleInterval;
    public boolean perWorldMsptPreferExact;
    public double perWorldMsptMinFactor;
    /**
     * Never below perWorldMsptMinFactor, because load raises it to the minimum factor.
     */
    public double perWorldMsptMaxFactor;
    public boolean perWorldMsptLogAttribution;

    /* Startup grace period */
    public boolean startupGraceEnabled;
    public int startupGraceSim;
    public int startupGraceView;
    public int startupGraceDurationTicks;
    /**
     * An immutable table copied into the mutable complexityWeights only when the config has no
     * complexity-weights section.
     */
    private static final Map<String, Double> DEFAULT_COMPLEXITY_WEIGHTS = Map.ofEntries(
            Map.entry("HOPPER", 0.5), Map.entry("SPAWNER", 2.0),
            Map.entry("CHEST", 0.05), Map.entry("TRAPPED_CHEST", 0.05), Map.entry("BARREL", 0.05),
            Map.entry("FURNACE", 0.1), Map.entry("BLAST_FURNACE", 0.1), Map.entry("SMOKER", 0.1),
            Map.entry("BREWING_STAND", 0.1), Map.entry("BEACON", 0.5),
            Map.entry("CONDUIT", 0.5), Map.entry("PISTON", 0.1), Map.entry("STICKY_PISTON", 0.1));

    /**
     * Keyed by the world-settings section names exactly as written, so lookups are case-sensitive.
     * After load it always holds a "default" entry.
     */
    public final Map<String, WorldSettings> worldSettingsMap = new LinkedHashMap<>();

    /**
     * Version of the config structure this build reads. Older files trigger a warning that
     * lists the settings missing from them.
     */
    public static final int CURRENT_CONFIG_VERSION = 5;

    /**
     * Each field is read with its own default and clamp. The clear calls before the maps are
     * refilled make a reload drop entries removed from the file. The last three calls must stay
     * last, because validate checks the values read above and the snapshot must capture the
     * thresholds after loading.
     */
    public void load(FileConfiguration cfg, Logger logger) {
        this.pluginEnabled = cfg.getBoolean("enabled", true);
        this.adjustmentMode = readAdjustmentMode(cfg);
        // A negative delay is raised to 0.
        this.startDelay = Math.max(cfg.getInt("start-delay", 2400), 0);
        // Raised to a minimum of 20 ticks, so a configured 5 becomes 20.
        this.ticksPerCheck = Math.max(cfg.getInt("ticks-per-check", 200), 20);
        this.passedChecksForIncrease = Math.max(cfg.getInt("passed-checks-for-increase", 9), 1);
        this.passedChecksForDecrease = Math.max(cfg.getInt("passed-checks-for-decrease", 1), 1);
        this.logChanges = cfg.getBoolean("log-changes", true);
        this.announceChangesInChat = cfg.getBoolean("announce-changes-in-chat", false);
        this.announceFormat = cfg.getString("announce-format",
                "&7[VDT] &f{world}: Sim &e{oldSim}&7\u2192&a{newSim} &f| View &e{oldView}&7\u2192&a{newView}");
        // "update-checker" is read as a fallback when "update-notify" is absent.
        this.updateCheckerEnabled = cfg.getBoolean("update-notify", cfg.getBoolean("update-checker", true));

        this.autoUpdateEnabled = cfg.getBoolean("auto-update.enabled", false);
        this.pregenEnabled = cfg.getBoolean("idle-pregeneration.enabled", false);
        this.pregenAutoStart = cfg.getBoolean("idle-pregeneration.start-when-empty", true);
        this.pregenAutoWorld = cfg.getString("idle-pregeneration.world", "");
        // This and the following pre-generation counts are raised to at least 1, so 0 or negative
        // values cannot reach the pre-generation loop.
        this.pregenAutoRadius = Math.max(cfg.getInt("idle-pregeneration.radius", 250), 1);
        this.pregenMaxRadius = Math.max(cfg.getInt("idle-pregeneration.max-radius", 5000), 1);
        this.pregenChunksPerBatch = Math.max(cfg.getInt("idle-pregeneration.chunks-per-batch", 4), 1);
        this.pregenTickInterval = Math.max(cfg.getInt("idle-pregeneration.tick-interval", 5), 1);
        this.pregenPauseAboveMspt = cfg.getDouble("idle-pregeneration.pause-above-mspt", 35.0);
        this.pregenMinFreeMemoryPercent = cfg.getDouble("idle-pregeneration.min-free-memory-percent", 30.0);
        this.pregenPauseWithPlayers = cfg.getBoolean("idle-pregeneration.pause-when-players-online", true);
        this.pregenRespectWorldBorder = cfg.getBoolean("idle-pregeneration.respect-world-border", true);

        this.preloadEnabled = cfg.getBoolean("predictive-preloading.enabled", false);
        this.preloadTickInterval = Math.max(cfg.getInt("predictive-preloading.tick-interval", 10), 1);
        this.preloadMinSpeed = cfg.getDouble("predictive-preloading.min-speed-blocks-per-tick", 0.8);
        this.preloadLookaheadChunks = Math.max(cfg.getInt("predictive-preloading.lookahead-chunks", 4), 1);
        this.preloadMaxChunksPerCycle = Math.max(cfg.getInt("predictive-preloading.max-chunks-per-cycle", 8), 1);
        this.preloadPauseAboveMspt = cfg.getDouble("predictive-preloading.pause-above-mspt", 40.0);
        this.preloadBlendLookDirection = cfg.getBoolean("predictive-preloading.blend-look-direction", false);
        // Off by default: preloading may only pick chunks that were generated before.
        this.preloadAllowGeneration = cfg.getBoolean("predictive-preloading.allow-generation", false);

        // getStringList gives an empty list when the key is absent, which the next line turns into
        // a single "release".
        this.autoUpdateAcceptedTypes = cfg.getStringList("auto-update.accepted-release-types");
        if (this.autoUpdateAcceptedTypes.isEmpty()) this.autoUpdateAcceptedTypes = List.of("release");
        // Stored lowercase so comparisons are case-insensitive.
        this.autoUpdateAcceptedTypes = this.autoUpdateAcceptedTypes.stream()
                .map(s -> s.toLowerCase(Locale.ROOT)).toList();
        this.autoUpdateRequireMatchingGameVersion = cfg.getBoolean("auto-update.require-matching-game-version", true);

        // The chunk targets are taken unclamped, so zero or negative values pass through as
        // written.
        this.globalTickingChunkTarget = cfg.getInt("proactive-mode-settings.global-ticking-chunk-count-target", 5780);
        this.globalNonTickingChunkTarget = cfg.getInt("proactive-mode-settings.global-non-ticking-chunk-count-target", 6720);

        // Not clamped here. validate only warns when increase is not below decrease; it does not
        // swap or change them.
        this.increaseMsptThreshold = cfg.getDouble("reactive-mode-settings.increase-mspt-threshold", 40.0);
        this.decreaseMsptThreshold = cfg.getDouble("reactive-mode-settings.decrease-mspt-threshold", 47.0);
        this.prioritizeSimulationDistance = cfg.getBoolean("reactive-mode-settings.prioritize-simulation-distance", false);
        this.maxIncreaseStep = Math.max(cfg.getInt("reactive-mode-settings.max-increase-step", 2), 1);
        this.minIncreaseStep = Math.max(cfg.getInt("reactive-mode-settings.min-increase-step", 1), 1);
        this.maxDecreaseStep = Math.max(cfg.getInt("reactive-mode-settings.max-decrease-step", 4), 1);
        this.revertIncreaseIfOverloaded = cfg.getBoolean("reactive-mode-settings.revert-increase-if-overloaded", true);
        // The collection period is raised to at least 1 tick.
        this.msptCollectionPeriod = Math.max(cfg.getInt("reactive-mode-settings.mspt-tracker-settings.collection-period", 200), 1);

        this.msptPredictionEnabled = cfg.getBoolean("reactive-mode-settings.mspt-tracker-settings.mspt-prediction.enabled", true);
        this.msptPredictionHistoryLength = Math.max(cfg.getInt("reactive-mode-settings.mspt-tracker-settings.mspt-prediction.history-length", 30), 1);
        // Raised to at least 2 samples, so a configured 1 becomes 2.
        this.msptPredictionMinSamples = Math.max(cfg.getInt("reactive-mode-settings.mspt-tracker-settings.mspt-prediction.min-samples", 5), 2);

        this.msptVarianceEnabled = cfg.getBoolean("reactive-mode-settings.mspt-tracker-settings.mspt-variance.enabled", true);
        // Clamped to 2..100, so 250 becomes 100 and 1 becomes 2. validate later warns if
        // min-samples exceeds this window.
        this.msptVarianceSampleWindow = Math.min(Math.max(cfg.getInt("reactive-mode-settings.mspt-tracker-settings.mspt-variance.sample-window", 100), 2), 100);
        this.msptVarianceThreshold = Math.max(cfg.getDouble("reactive-mode-settings.mspt-tracker-settings.mspt-variance.variance-threshold", 8.0), 0.0);
        this.msptVarianceMinSamples = Math.max(cfg.getInt("reactive-mode-settings.mspt-tracker-settings.mspt-variance.min-samples", 20), 2);
        this.msptVarianceBlockIncrease = cfg.getBoolean("reactive-mode-settings.mspt-tracker-settings.mspt-variance.block-increase-on-high-variance", true);
        // Raised to at least 0, so a negative average-MSPT trigger becomes 0.
        this.msptVarianceMinAvgMspt = Math.max(cfg.getDouble("reactive-mode-settings.mspt-tracker-settings.mspt-variance.min-avg-mspt-to-trigger", 25.0), 0.0);

        this.perWorldMsptEnabled = cfg.getBoolean("per-world-mspt.enabled", false);
        this.perWorldMsptSampleInterval = Math.max(cfg.getInt("per-world-mspt.sample-interval", 20), 1);
        this.perWorldMsptPreferExact = cfg.getBoolean("per-world-mspt.prefer-exact-source", true);
        this.perWorldMsptMinFactor = Math.max(cfg.getDouble("per-world-mspt.min-attribution-factor", 0.5), 0.0);
        // The max factor is raised to the min factor, which is itself at least 0. For example, min
        // 1.5 with max 1.0 gives max 1.5, and min -0.3 becomes 0.0.
        this.perWorldMsptMaxFactor = Math.max(cfg.getDouble("per-world-mspt.max-attribution-factor", 2.0), this.perWorldMsptMinFactor);
        this.perWorldMsptLogAttribution = cfg.getBoolean("per-world-mspt.log-attribution", false);

        this.perPlayerFixedViewEnabled = cfg.getBoolean("per-player-fixed-view-distance.enabled", false);
        // Trimmed and lowercased, so "MyServer.Fixed " becomes "myserver.fixed" and the dot check
        // below then makes it "myserver.fixed.".
        this.perPlayerFixedViewPermPrefix =
                cfg.getString("per-player-fixed-view-distance.permission-prefix", "viewdistancetweaks.fixed.").trim().toLowerCase(Locale.ROOT);
        if (this.perPlayerFixedViewPermPrefix.isEmpty()) this.perPlayerFixedViewPermPrefix = "viewdistancetweaks.fixed.";
        if (!this.perPlayerFixedViewPermPrefix.endsWith(".")) this.perPlayerFixedViewPermPrefix += ".";

        this.perPlayerFixedSimEnabled = cfg.getBoolean("per-player-fixed-simulation-distance.enabled", false);
        // Normalised the same way as the view prefix. validate compares the two prefixes after
        // this normalisation.
        this.perPlayerFixedSimPermPrefix =
                cfg.getString("per-player-fixed-simulation-distance.permission-prefix", "viewdistancetweaks.simfixed.").trim().toLowerCase(Locale.ROOT);
        if (this.perPlayerFixedSimPermPrefix.isEmpty()) this.perPlayerFixedSimPermPrefix = "viewdistancetweaks.simfixed.";
        if (!this.perPlayerFixedSimPermPrefix.endsWith(".")) this.perPlayerFixedSimPermPrefix += ".";

        this.clientViewCapEnabled = cfg.getBoolean("client-view-distance-cap.enabled", false);
        // Headroom is never negative.
        this.clientViewCapHeadroom = Math.max(0, cfg.getInt("client-view-distance-cap.headroom-chunks", 1));

        // Lowercased and trimmed here; an unknown value is replaced with "min" by validate.
        this.emptyWorldTarget = cfg.getString("proactive-mode-settings.empty-world-target", "min").trim().toLowerCase(Locale.ROOT);

        this.afkThrottleEnabled = cfg.getBoolean("afk-player-throttling.enabled", false);
        this.afkTimeMinutes = Math.max(cfg.getInt("afk-player-throttling.afk-time-minutes", 5), 1);
        // Each distance is clamped to 2..32, and the view distance is raised to the sim distance.
        // For example, sim 10 with view 6 gives view 10, and sim 40 becomes 32.
        this.afkSimDistance = clampDistance(cfg.getInt("afk-player-throttling.afk-simulation-distance", 4));
        this.afkViewDistance = Math.max(clampDistance(cfg.getInt("afk-player-throttling.afk-view-distance", 6)), this.afkSimDistance);
        this.afkUseEssentials = cfg.getBoolean("afk-player-throttling.use-essentials-if-present", true);

        this.pingThrottleEnabled = cfg.getBoolean("ping-throttling.enabled", false);
        // A ping threshold below 0 is raised to 0.
        this.pingThresholdMs = Math.max(cfg.getInt("ping-throttling.ping-threshold-ms", 200), 0);
        this.pingChecksBeforeThrottle = Math.max(cfg.getInt("ping-throttling.checks-before-throttle", 3), 1);
        this.pingSimDistance = clampDistance(cfg.getInt("ping-throttling.ping-simulation-distance", 4));
        this.pingViewDistance = Math.max(clampDistance(cfg.getInt("ping-throttling.ping-view-distance", 6)), this.pingSimDistance);

        this.chunkGenSafeguardEnabled = cfg.getBoolean("chunk-generation-safeguard.enabled", true);
        this.chunkGenPerSecondThreshold = Math.max(cfg.getInt("chunk-generation-safeguard.chunks-per-second-threshold", 8), 1);
        this.chunkGenLockIncrease = cfg.getBoolean("chunk-generation-safeguard.lock-increase-during-gen", true);
        // Read raw first so that zero or negative values can skip the clamp below.
        this.chunkGenEmergencyViewDistance = cfg.getInt("chunk-generation-safeguard.emergency-view-distance", 8);
        if (this.chunkGenEmergencyViewDistance > 0) {
            this.chunkGenEmergencyViewDistance = clampDistance(this.chunkGenEmergencyViewDistance);
        }
        this.chunkGenMinMspt = Math.max(cfg.getDouble("chunk-generation-safeguard.min-mspt", 30.0), 0.0);

        this.regionThrottleEnabled = cfg.getBoolean("region-throttling.enabled", false);
        // The minimum region view distance is clamped to 2..32 like the other distances.
        this.regionMinViewDistance = clampDistance(cfg.getInt("region-throttling.min-view-distance", 4));
        this.regionChecksBeforeIncrease = Math.max(cfg.getInt("region-throttling.checks-before-increase", 6), 1);

        // Trailing slashes are cut, so "https://host/" and "https://host" give the same page
        // addresses. An empty url means no report site is configured.
        this.reportUrl = cfg.getString("report-upload.url", "").trim().replaceAll("/+$", "");
        this.reportDailyEnabled = cfg.getBoolean("report-upload.daily.enabled", false);
        // Only trimmed; the default time applies when the key is absent.
        this.reportDailyTime = cfg.getString("report-upload.daily.time", "04:00").trim();

        this.densityScalingEnabled = cfg.getBoolean("density-based-scaling.enabled", false);
        this.densityClusterRadius = Math.max(cfg.getInt("density-based-scaling.cluster-radius", 8), 1);
        // At least 2 players are needed to form a cluster, so 1 becomes 2.
        this.densityClusterPlayerThreshold = Math.max(cfg.getInt("density-based-scaling.cluster-player-threshold", 5), 2);
        this.densityMaxBonus = Math.max(cfg.getInt("density-based-scaling.max-bonus", 4), 0);

        this.reliefEnabled = cfg.getBoolean("emergency-relief.enabled", false);
        this.reliefClearWeather = cfg.getBoolean("emergency-relief.clear-weather", true);
        this.reliefFreezeTime = cfg.getBoolean("emergency-relief.freeze-time", true);
        // Not clamped, so any value from the file is used as written.
        this.reliefRecoverMspt = cfg.getDouble("emergency-relief.recover-below-mspt", 40.0);

        this.diagnosticsEnabled = cfg.getBoolean("diagnostics.enabled", false);
        // Raised to at least 10 seconds, so 5 becomes 10.
        this.diagnosticsIntervalSeconds = Math.max(cfg.getInt("diagnostics.interval-seconds", 60), 10);
        this.diagnosticsKeepDays = Math.max(cfg.getInt("diagnostics.keep-days", 7), 1);
        this.diagnosticsSamples = cfg.getBoolean("diagnostics.record-samples", true);
        this.diagnosticsChanges = cfg.getBoolean("diagnostics.record-changes", true);
        this.diagnosticsPerWorld = cfg.getBoolean("diagnostics.per-world", true);
        this.diagnosticsWorlds = cfg.getStringList("diagnostics.worlds");
        // Negative values become 0.
        this.diagnosticsSpikeMspt = Math.max(cfg.getDouble("diagnostics.extra-sample-above-mspt", 0.0), 0.0);
        this.diagnosticsMaxFileMb = Math.max(cfg.getInt("diagnostics.max-file-size-mb", 50), 1);
        this.diagnosticsCompressOld = cfg.getBoolean("diagnostics.compress-old-files", true);

        this.memorySafeguardEnabled = cfg.getBoolean("memory-safeguard.enabled", true);
        // Clamped to 0..95, so 120 becomes 95 and -5 becomes 0.
        this.memoryMinFreePercent = Math.min(Math.max(cfg.getDouble("memory-safeguard.min-free-percent", 15.0), 0.0), 95.0);

        this.complexityWeightingEnabled = cfg.getBoolean("proactive-mode-settings.use-complexity-weighting", false);
        this.complexitySampleChunks = Math.max(cfg.getInt("proactive-mode-settings.complexity-sample-chunks", 40), 1);
        this.complexityDefaultWeight = Math.max(cfg.getDouble("proactive-mode-settings.complexity-default-weight", 1.0), 0.0);
        // Cleared so that weights removed from the file do not survive a reload.
        complexityWeights.clear();
        ConfigurationSection cw =
                cfg.getConfigurationSection("proactive-mode-settings.complexity-weights");
        // A section that is present but empty leaves the map empty, and validate warns about that
        // when weighting is on. Only an absent section loads the defaults. Each key is normalised,
        // so " hopper " becomes "HOPPER", and negative weights become 0.
        if (cw != null) {
            for (String key : cw.getKeys(false)) {
                complexityWeights.put(key.trim().toUpperCase(Locale.ROOT), Math.max(cw.getDouble(key), 0.0));
            }
        } else {
            complexityWeights.putAll(DEFAULT_COMPLEXITY_WEIGHTS);
        }

        // Cleared so that a deleted profile disappears on reload.
        profiles.clear();
        ConfigurationSection profileSection = cfg.getConfigurationSection("profiles");
        if (profileSection != null) {
            for (String name : profileSection.getKeys(false)) {
                ConfigurationSection p = profileSection.getConfigurationSection(name);
                // A profile entry that is a plain value, not a section, is skipped.
                if (p == null) continue;
                Map<String, Object> values = new LinkedHashMap<>();
                // getKeys(true) walks the keys at every depth; intermediate sections are left out
                // so that only leaf values are kept.
                for (String key : p.getKeys(true)) {
                    if (!p.isConfigurationSection(key)) values.put(key, p.get(key));
                }
                // Names that differ only in case collide after lowercasing, and the later one
                // replaces the earlier one.
                profiles.put(name.toLowerCase(Locale.ROOT), values);
            }
        }

        this.startupGraceEnabled = cfg.getBoolean("startup-grace.enabled", false);
        // The grace view distance is never below the grace sim distance, as with the AFK and ping
        // pairs.
        this.startupGraceSim = clampDistance(cfg.getInt("startup-grace.simulation-distance", 4));
        this.startupGraceView = Math.max(clampDistance(cfg.getInt("startup-grace.view-distance", 6)), this.startupGraceSim);
        // The grace period lasts at least 20 ticks.
        this.startupGraceDurationTicks = Math.max(cfg.getInt("startup-grace.duration-ticks", 6000), 20);

        // Rebuilt on every load; world keys keep the case written in the file.
        worldSettingsMap.clear();
        ConfigurationSection ws =
                cfg.getConfigurationSection("world-settings");
        if (ws != null) {
            for (String key : ws.getKeys(false)) {
                ConfigurationSection sec = ws.getConfigurationSection(key);
                // An entry under world-settings that is not a section is skipped.
                if (sec == null) continue;
                WorldSettings s = new WorldSettings();
                s.excludeSimulation = sec.getBoolean("simulation-distance.exclude", false);
                s.minSimDistance = clampDistance(sec.getInt("simulation-distance.min-simulation-distance", 4));
                // Each max is raised to its min, so min 8 with max 6 gives max 8.
                s.maxSimDistance = Math.max(clampDistance(sec.getInt("simulation-distance.max-simulation-distance", 12)), s.minSimDistance);
                s.excludeView = sec.getBoolean("view-distance.exclude", false);
                s.minViewDistance = clampDistance(sec.getInt("view-distance.min-view-distance", 6));
                s.maxViewDistance = Math.max(clampDistance(sec.getInt("view-distance.max-view-distance", 16)), s.minViewDistance);
                s.chunkWeight = Math.max(sec.getDouble("chunk-weight", 1.0), 0.0);
                s.neverReduceBelowPlayers = sec.getBoolean("never-reduce-below-players", false);
                s.priorityWorld = sec.getBoolean("priority-world", false);
                // A value of 0 or below, or an absent key, becomes -1, which means no per-world
                // value. Any other value is raised to 20, so 5 becomes 20 and 300 stays 300.
                int rawTicksPerCheck = sec.getInt("ticks-per-check", -1);
                s.ticksPerCheck = rawTicksPerCheck <= 0 ? -1 : Math.max(rawTicksPerCheck, 20);
                worldSettingsMap.put(key, s);
            }
        }
        // Inserted so that getSettings always has a fallback entry, even when world-settings is
        // absent.
        if (!worldSettingsMap.containsKey("default")) {
            worldSettingsMap.put("default", new WorldSettings());
        }

        // The version check only logs. validate may rewrite the adjustment mode and the
        // empty-world target. The snapshot comes after both, so profiles restore the values that
        // validate saw.
        checkVersion(cfg, logger);
        validate(logger);
        snapshotProfileBase();
    }

    /**
     * Runs only for files older than CURRENT_CONFIG_VERSION, and a file without a version key
     * counts as 1. It checks a fixed list of top-level keys and reports which ones are absent.
     * Nothing is changed.
     */
    private void checkVersion(FileConfiguration cfg, Logger logger) {
        int fileVersion = cfg.getInt("version", 1);
        if (fileVersion >= CURRENT_CONFIG_VERSION) return;
        // These are top-level section names only. Keys missing inside a present section are not
        // reported.
        String[] known = {"update-notify", "auto-update", "idle-pregeneration",
                "predictive-preloading", "afk-player-throttling", "chunk-generation-safeguard",
                "density-based-scaling", "emergency-relief", "memory-safeguard", "profiles",
                "startup-grace", "per-player-fixed-view-distance",
                "per-player-fixed-simulation-distance", "diagnostics"};
        List<String> missing = new ArrayList<>();
        for (String key : known) {
            if (!cfg.contains(key)) missing.add(key);
        }
        // This warning is always logged for an outdated file; the messages below depend on whether
        // anything is missing.
        logger.warning("config.yml is version " + fileVersion + ", this build ships version "
                + CURRENT_CONFIG_VERSION + ".");
        if (missing.isEmpty()) {
            logger.warning("All known settings are present - only the version number is behind.");
        } else {
            logger.warning("These settings are missing and are running on built-in defaults: "
                    + String.join(", ", missing));
            logger.warning("Rename config.yml and restart to generate a complete one, or copy "
                    + "the missing blocks from the documentation.");
        }
    }

    /**
     * Returns "mixed" when the key is absent. Any other value is stringified and lowercased, so
     * "Reactive" becomes "reactive" and a number such as 3 becomes "3", which validate then
     * replaces with mixed.
     */
    private static String readAdjustmentMode(ConfigurationSection cfg) {
        Object raw = cfg.get("adjustment-mode");
        // true maps to "on", which is not a valid mode, so validate turns it into "mixed" with a
        // warning; false maps to "off", which is.
        if (raw instanceof Boolean b) return b ? "on" : "off"; // YAML 1.1: unquoted on/off -> boolean
        return raw == null ? "mixed" : String.valueOf(raw).toLowerCase(Locale.ROOT);
    }

    /**
     * Only the adjustment mode and the empty-world target are corrected. Every other check here
     * logs a warning and leaves the values as they are.
     */
    private void validate(Logger logger) {
        if (!adjustmentMode.equals("proactive") && !adjustmentMode.equals("reactive")
                && !adjustmentMode.equals("mixed") && !adjustmentMode.equals("off")) {
            logger.warning("Unknown adjustment-mode '" + adjustmentMode + "' - falling back to "
                    + "'mixed'. Valid values: proactive, reactive, mixed, off.");
            adjustmentMode = "mixed";
        }
        if (!emptyWorldTarget.equals("min") && !emptyWorldTarget.equals("max") && !emptyWorldTarget.equals("keep")) {
            logger.warning("Unknown proactive-mode-settings.empty-world-target '" + emptyWorldTarget
                    + "' - falling back to 'min'. Valid values: min, max, keep.");
            emptyWorldTarget = "min";
        }
        // Both permission systems are evaluated independently - with the same prefix,
        // a single permission node would silently set view AND simulation distance.
        if (perPlayerFixedViewEnabled && perPlayerFixedSimEnabled
                && perPlayerFixedViewPermPrefix.equals(perPlayerFixedSimPermPrefix)) {
            logger.warning("per-player-fixed-view-distance and per-player-fixed-simulation-distance "
                    + "use the same permission-prefix ('" + perPlayerFixedViewPermPrefix + "') - every "
                    + "permission would set BOTH values. Give them different prefixes.");
        }
        if (complexityWeightingEnabled && complexityWeights.isEmpty()) {
            logger.warning("use-complexity-weighting is on but complexity-weights is empty - every "
                    + "chunk then weighs the same and the feature has no effect. Remove the empty "
                    + "complexity-weights block to use the built-in weights.");
        }
        // Equal thresholds also trigger the warning, for example 40.0 and 40.0.
        if (increaseMsptThreshold >= decreaseMsptThreshold) {
            logger.warning(String.format(
                    "increase-mspt-threshold (%.1f) should be lower than decrease-mspt-threshold "
                            + "(%.1f) - otherwise increase/decrease conditions can conflict or "
                            + "leave a dead zone.",
                    increaseMsptThreshold, decreaseMsptThreshold));
        }
        // For example, min-samples 50 with a window of 20, which clamping allows because each is
        // only bounded separately.
        if (msptVarianceEnabled && msptVarianceMinSamples > msptVarianceSampleWindow) {
            logger.warning("mspt-variance.min-samples (" + msptVarianceMinSamples
                    + ") is greater than sample-window (" + msptVarianceSampleWindow
                    + ") - variance will never have enough samples to trigger.");
        }
        for (Map.Entry<String, WorldSettings> entry : worldSettingsMap.entrySet()) {
            WorldSettings s = entry.getValue();
            // Skipped when either distance is excluded for that world, because then the two ranges
            // are not adjusted together.
            if (!s.excludeView && !s.excludeSimulation && s.maxViewDistance < s.minSimDistance) {
                logger.warning("world-settings." + entry.getKey() + ": max-view-distance ("
                        + s.maxViewDistance + ") is lower than min-simulation-distance ("
                        + s.minSimDistance + ") - view distance will be forced down to match "
                        + "simulation distance, wasting the configured simulation-distance capacity.");
            }
        }
    }

    /**
     * Bounds every configured distance to 2..32, so 1 becomes 2 and 40 becomes 32.
     */
    private static int clampDistance(int value) {
        return Math.min(Math.max(value, 2), 32);
    }

    /* Tick profiles: the base thresholds are snapshot once after the config is loaded. A profile
       is always applied onto this snapshot, never on top of a previous profile. */
    private double baseDecreaseMspt, baseIncreaseMspt;
    private int baseMaxIncreaseStep, baseMaxDecreaseStep;
    private int basePassedIncrease, basePassedDecrease;
    private int baseTickingTarget, baseNonTickingTarget;

    /**
     * Called only at the end of load, so the base always matches the last loaded file rather than
     * any profile.
     */
    private void snapshotProfileBase() {
        baseDecreaseMspt = decreaseMsptThreshold;
        baseIncreaseMspt = increaseMsptThreshold;
        baseMaxIncreaseStep = maxIncreaseStep;
        baseMaxDecreaseStep = maxDecreaseStep;
        basePassedIncrease = passedChecksForIncrease;
        basePassedDecrease = passedChecksForDecrease;
        baseTickingTarget = globalTickingChunkTarget;
        baseNonTickingTarget = globalNonTickingChunkTarget;
    }

    /**
     * Resets only the eight fields a profile can override; the view and sim caps are reset
     * separately in applyProfile.
     */
    private void restoreProfileBase() {
        decreaseMsptThreshold = baseDecreaseMspt;
        increaseMsptThreshold = baseIncreaseMspt;
        maxIncreaseStep = baseMaxIncreaseStep;
        maxDecreaseStep = baseMaxDecreaseStep;
        passedChecksForIncrease = basePassedIncrease;
        passedChecksForDecrease = basePassedDecrease;
        globalTickingChunkTarget = baseTickingTarget;
        globalNonTickingChunkTarget = baseNonTickingTarget;
    }

    /**
     * Applies a profile ("normal" or a name from profiles:) in memory, on top of the
     * original base settings. Unknown override keys are reported through {@code logger}.
     * Returns false if the profile is unknown.
     */
    public boolean applyProfile(String name, Logger logger) {
        // A null name, a blank name or "normal" in any case selects the base settings. Other names
        // are trimmed and lowercased, so " Event " looks up "event".
        String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        boolean toNormal = key.equals("normal") || key.isEmpty();
        Map<String, Object> values = toNormal ? null : profiles.get(key);
        // An unknown profile returns before anything is reset, so the current profile and caps
        // stay in effect.
        if (!toNormal && values == null) return false;

        // Clearing the caps and restoring the base first keeps profiles from stacking. For
        // example, if profile A set max-increase-step to 5 and profile B does not set it,
        // switching to B returns the base value.
        profileMaxViewCap = -1;
        profileMaxSimCap = -1;
        restoreProfileBase();
        if (toNormal) {
            activeProfile = "normal";
            return true;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            switch (e.getKey()) {
                case "decrease-mspt-threshold" -> decreaseMsptThreshold = toDouble(v, decreaseMsptThreshold);
                case "increase-mspt-threshold" -> increaseMsptThreshold = toDouble(v, increaseMsptThreshold);
                // The step and check counts keep the same minimum of 1 that load uses.
                case "max-increase-step" -> maxIncreaseStep = Math.max((int) toDouble(v, maxIncreaseStep), 1);
                case "max-decrease-step" -> maxDecreaseStep = Math.max((int) toDouble(v, maxDecreaseStep), 1);
                case "passed-checks-for-increase" -> passedChecksForIncrease = Math.max((int) toDouble(v, passedChecksForIncrease), 1);
                case "passed-checks-for-decrease" -> passedChecksForDecrease = Math.max((int) toDouble(v, passedChecksForDecrease), 1);
                // A non-numeric cap falls back to 32. Any number is clamped to 2..32, so 0 gives
                // 2.
                case "max-view-distance-cap" -> profileMaxViewCap = clampDistance((int) toDouble(v, 32));
                case "max-simulation-distance-cap" -> profileMaxSimCap = clampDistance((int) toDouble(v, 32));
                // The chunk targets and the MSPT thresholds are applied unclamped, and validate is
                // not run again.
                case "global-ticking-chunk-count-target" -> globalTickingChunkTarget = (int) toDouble(v, globalTickingChunkTarget);
                case "global-non-ticking-chunk-count-target" -> globalNonTickingChunkTarget = (int) toDouble(v, globalNonTickingChunkTarget);
                // Nested profile keys arrive as dotted paths and end up here. They are warned
                // about and skipped while the other keys still apply.
                default -> logger.warning("profiles." + key + ": unknown key '" + e.getKey() + "' - ignored.");
            }
        }
        // The normalised key is stored, matching the keys in profiles.
        activeProfile = key;
        return true;
    }

    /**
     * Accepts any Number, whether integer or floating point from YAML. Strings such as "5" fall
     * back.
     */
    private static double toDouble(Object o, double fallback) {
        return o instanceof Number n ? n.doubleValue() : fallback;
    }

    /**
     * Writes the values of a preset into the given config.
     */
    public void applyPreset(FileConfiguration cfg, Map<String, Object> preset) {
        // Only the given FileConfiguration is changed, with each key used as a path. This object's
        // fields keep their old values until load reads cfg again.
        for (Map.Entry<String, Object> entry : preset.entrySet()) {
            cfg.set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Looks up the exact world name. Any unknown world, or a null name, gets the "default" entry,
     * and computeIfAbsent recreates that entry if it was removed from the public map after load.
     */
    public WorldSettings getSettings(String worldName) {
        WorldSettings s = worldSettingsMap.get(worldName);
        if (s != null) return s;
        return worldSettingsMap.computeIfAbsent("default", k -> new WorldSettings());
    }
}
