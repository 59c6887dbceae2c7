/*
 * Handles the /vdt admin command and its tab completion. onCommand checks a base permission, then
 * switches on the first argument, checks that subcommand's own permission node and hands off to a
 * helper. The helpers read from or act on the shared DistanceEngine, MsptTracker and VdtConfig and
 * send localized lines from Messages back to the sender. Distance overrides, profile and preset
 * changes and the enable flag write into the config or engine, and where the plugin is enabled
 * they re-arm the engine's schedule afterwards. Update checks, report uploads and report deletions
 * run off the calling thread, and their replies go back through the scheduler's runGlobal. The
 * only state the class keeps itself is the per-sender map of pending report previews.
 */
package de.garberel.viewDistanceTweaks.command;

import de.garberel.viewDistanceTweaks.ViewDistanceTweaks;
import de.garberel.viewDistanceTweaks.config.ConfigPresets;
import de.garberel.viewDistanceTweaks.config.Messages;
import de.garberel.viewDistanceTweaks.config.VdtConfig;
import de.garberel.viewDistanceTweaks.config.WorldSettings;
import de.garberel.viewDistanceTweaks.engine.ConfigAnalyzer;
import de.garberel.viewDistanceTweaks.engine.DistanceEngine;
import de.garberel.viewDistanceTweaks.engine.MsptTracker;
import de.garberel.viewDistanceTweaks.engine.PlanEntry;
import de.garberel.viewDistanceTweaks.engine.PreGenerator;
import de.garberel.viewDistanceTweaks.integration.AutoUpdater;
import de.garberel.viewDistanceTweaks.integration.UpdateChecker;
import de.garberel.viewDistanceTweaks.report.ReportService;
import de.garberel.viewDistanceTweaks.report.ReportStore;
import de.garberel.viewDistanceTweaks.util.DistanceWriterScanner;
import de.garberel.viewDistanceTweaks.util.MemoryMonitor;
import de.garberel.viewDistanceTweaks.util.TextUtil;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both executor and tab completer. The subcommand words are listed by hand in three
 * places: the switch in onCommand, the first list in onTabComplete and sendHelp. A new subcommand
 * needs adding in each of them.
 */
public final class VdtCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to the scheduler, the report service, the plugin jar, the Bukkit config file
     * and reloadConfiguration and saveConfig, all of which are called through it.
     */
    private final ViewDistanceTweaks plugin;
    /**
     * Mutable settings read by almost every subcommand. enable and disable write pluginEnabled on
     * it directly, while profile and preset changes go through its applyProfile and applyPreset
     * methods.
     */
    private final VdtConfig          config;
    /**
     * Every line sent to a sender is looked up here by key. get is used for whole messages and
     * getRaw for fragments that are appended to a line or passed in as a placeholder value.
     */
    private final Messages           messages;
    /**
     * Supplies average MSPT, TPS and the MSPT standard deviation for status, simulate and mspt,
     * and the region reading count that doctor shows on Folia.
     */
    private final MsptTracker        msptTracker;
    /**
     * Central object most subcommands query or act on: distances, temporary overrides, the
     * schedule, history, plans, diagnostics and the pre-generator all come from it.
     */
    private final DistanceEngine     engine;

    /** Update checker, for /vdt update */
    private final UpdateChecker updateChecker;
    /**
     * Used only inside the /vdt update background task, once a newer version is known and
     * downloading is allowed. It fetches the plugin jar and reports the outcome as a Result.
     */
    private final AutoUpdater   autoUpdater;

    /**
     * Only stores references; no work happens until Bukkit calls onCommand or onTabComplete.
     */
    public VdtCommand(ViewDistanceTweaks plugin, VdtConfig config, Messages messages,
                      MsptTracker msptTracker, DistanceEngine engine,
                      UpdateChecker updateChecker, AutoUpdater autoUpdater) {
        this.plugin        = plugin;
        this.config        = config;
        this.messages      = messages;
        this.msptTracker   = msptTracker;
        this.engine        = engine;
        this.updateChecker = updateChecker;
        this.autoUpdater   = autoUpdater;
    }

    /**
     * Every path returns true, including permission failures and unknown subcommands, so Bukkit
     * never prints the command's usage text and all feedback goes through Messages. The base
     * permission is checked first, then each branch checks its own node.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!requirePermission(sender, "viewdistancetweaks.command.vdt")) return true;
        // With no arguments args[0] does not exist, so help is sent before the switch reads it.
        if (args.length == 0) { sendHelp(sender); return true; }

        switch (args[0].toLowerCase()) {
            case "reload"             -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.reload")) return true;
                // Order matters here. The config is reloaded first, then all temporary overrides
                // from /vdt viewdistance and simulationdistance are dropped and contested worlds
                // are managed again. After that the schedule is re-armed only if the plugin is
                // still enabled, and per-player overrides are applied last against the fresh
                // settings.
                plugin.reloadConfiguration();
                engine.clearAllTemporaryOverrides();
                engine.clearContested();
                if (config.pluginEnabled) engine.armSchedule();
                engine.applyPerPlayerOverrides();
                sender.sendMessage(messages.get("reloaded"));
            }
            case "status"             -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.status")) return true;
                // --fixed takes precedence over --weight, so /vdt status --weight --fixed shows
                // only the fixed override list. hasFlag finds either flag at any position after
                // the subcommand.
                if (hasFlag(args, "--fixed")) { sendFixedStatus(sender); return true; }
                sendStatus(sender, hasFlag(args, "--weight"));
            }
            case "profile"            -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.profile")) return true;
                sendProfile(sender, args);
            }
            case "history"            -> {
                // history, doctor, analyze and mspt reuse the status permission node rather than
                // having their own.
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.status")) return true;
                sendHistory(sender);
            }
            case "diagnose"           -> {
                // Every diagnose action, including the read-only status view, needs the reload
                // permission.
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.reload")) return true;
                var diag = engine.diagnostics();
                // With no second word the branch falls through to the status display. Any
                // unrecognised word does the same, because only the listed words trigger an
                // action.
                String sub = args.length > 1 ? args[1].toLowerCase() : "status";
                if (sub.equals("note")) {
                    if (args.length < 3) {
                        sender.sendMessage(messages.get("diagnose.note-usage"));
                        return true;
                    }
                    // The note is every word after note, rejoined with single spaces, e.g. /vdt
                    // diagnose note lag after restart stores "lag after restart". note returns
                    // false when diagnostics are not recording, and that case is answered with the
                    // inactive message.
                    String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                    sender.sendMessage(messages.get(diag.note(text) ? "diagnose.note-saved" : "diagnose.inactive",
                            "folder", diag.folder().getPath()));
                    return true;
                }
                if (sub.equals("send"))    { handleReportSend(sender, args); return true; }
                if (sub.equals("delete"))  { handleReportDelete(sender, args); return true; }
                if (sub.equals("reports")) { sendReports(sender); return true; }
                // on and off change the recording state and then fall through to the same status
                // reply, so the sender sees the state that resulted.
                if (sub.equals("on"))  diag.start(plugin.scheduler().platformName());
                if (sub.equals("off")) diag.stop();
                sender.sendMessage(messages.get(diag.isActive() ? "diagnose.active" : "diagnose.inactive",
                        "folder", diag.folder().getPath()));
                if (diag.isActive()) {
                    // The file size is shown in KiB with one decimal, e.g. a file of 2560 bytes
                    // shows 2.5.
                    sender.sendMessage(messages.get("diagnose.status",
                            "file",     diag.todayFile().getName(),
                            "size",     String.format("%.1f", diag.todayFile().length() / 1024.0),
                            "entries",  diag.entriesToday(),
                            "interval", config.diagnosticsIntervalSeconds));
                }
            }
            case "doctor"             -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.status")) return true;
                sendDoctor(sender);
            }
            case "analyze", "analyse" -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.status")) return true;
                sendAnalysis(sender);
            }
            case "simulate"           -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.simulate")) return true;
                // Simulation is refused while the plugin is disabled, and this check comes before
                // the world name is looked at.
                if (!config.pluginEnabled) {
                    sender.sendMessage(messages.get("simulate.disabled"));
                    return true;
                }
                String worldFilter = args.length > 1 ? args[1] : null;
                // A world name that is given must resolve to a loaded world. No name leaves
                // worldFilter null, which sendSimulation passes on to mean every world.
                if (worldFilter != null && Bukkit.getWorld(worldFilter) == null) {
                    sender.sendMessage(messages.get("world-not-found", "world", worldFilter));
                    return true;
                }
                sendSimulation(sender, worldFilter);
            }
            case "simulationdistance" -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.simulationdistance")) return true;
                if (args.length < 2) {
                    sender.sendMessage(messages.get("override.usage-sim"));
                    return true;
                }
                // -1 is the default handed to TextUtil.parseInt. validDistance checks the result
                // against the engine's MIN_DISTANCE to MAX_DISTANCE range and quotes the raw text
                // back on failure.
                int dist = TextUtil.parseInt(args[1], -1);
                if (!validDistance(sender, args[1], dist)) return true;
                // The third argument counts as a world name only if it does not start with --, so
                // /vdt simulationdistance 6 --duration 30 applies to every world for 30 minutes.
                // The -1 view argument tells applyOverride to keep each world's current view
                // distance.
                String worldName = args.length > 2 && !args[2].startsWith("--") ? args[2] : null;
                applyOverride(sender, worldName, dist, -1, parseDuration(args),
                        messages.getRaw("override.label-sim"));
            }
            case "viewdistance"       -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.viewdistance")) return true;
                if (args.length < 2) {
                    sender.sendMessage(messages.get("override.usage-view"));
                    return true;
                }
                int dist = TextUtil.parseInt(args[1], -1);
                if (!validDistance(sender, args[1], dist)) return true;
                // Mirrors the simulationdistance branch with the roles swapped: here the -1
                // simulation argument keeps each world's current simulation distance.
                String worldName = args.length > 2 && !args[2].startsWith("--") ? args[2] : null;
                applyOverride(sender, worldName, -1, dist, parseDuration(args),
                        messages.getRaw("override.label-view"));
            }
            case "enable"             -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.reload")) return true;
                // Enabling sets the flag and then re-arms the schedule. The disable branch below
                // only clears the flag.
                config.pluginEnabled = true;
                engine.armSchedule();
                sender.sendMessage(messages.get("enabled"));
            }
            case "disable"            -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.reload")) return true;
                config.pluginEnabled = false;
                sender.sendMessage(messages.get("disabled"));
            }
            case "mspt"               -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.status")) return true;
                sendMspt(sender, args);
            }
            case "update"             -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.reload")) return true;
                // The word download forces a download even when auto-update is off in the config;
                // any other second word is ignored.
                boolean forceDownload = args.length > 1 && args[1].equalsIgnoreCase("download");

                sender.sendMessage(messages.get("update.checking"));
                // The update check and any download run through runAsync, away from the calling
                // thread. Each reply to the sender is posted back through runGlobal, never sent
                // from the async thread.
                plugin.scheduler().runAsync(() -> {
                    updateChecker.checkForUpdates();
                    String latestVersion = updateChecker.getLatestVersion();
                    // A null latest version after the check means no result is available, and the
                    // sender gets the failure message.
                    if (latestVersion == null) {
                        plugin.scheduler().runGlobal(() ->
                                sender.sendMessage(messages.get("update.failed")));
                        return;
                    }
                    if (!updateChecker.isNewerAvailable()) {
                        String current = updateChecker.currentVersion();
                        // When no newer version exists, compareVersions above zero means the
                        // running version is ahead of the latest one found, which gets its own
                        // message. Otherwise the up-to-date message is shown.
                        boolean ahead = UpdateChecker.compareVersions(current, latestVersion) > 0;
                        plugin.scheduler().runGlobal(() -> sender.sendMessage(ahead
                                ? messages.get("update.ahead", "version", current, "latest", latestVersion)
                                : messages.get("update.up-to-date", "version", current)));
                        return;
                    }
                    // The availability notice is posted before any download starts, so the sender
                    // learns the new version even when downloading is then skipped.
                    plugin.scheduler().runGlobal(() -> {
                        sender.sendMessage(messages.get("update.available", "version", latestVersion));
                        sender.sendMessage(messages.get("update.link",
                                "project", ViewDistanceTweaks.MODRINTH_PROJECT_ID));
                        if (!forceDownload && !config.autoUpdateEnabled)
                            sender.sendMessage(messages.get("update.auto-disabled"));
                    });
                    // Without the download word and with auto-update off, the task ends after the
                    // notice and nothing is fetched.
                    if (!forceDownload && !config.autoUpdateEnabled) return;

                    plugin.scheduler().runGlobal(() ->
                            sender.sendMessage(messages.get("update.downloading", "version", latestVersion)));
                    // run executes on this async thread and the result is logged here; only the
                    // chat message is handed back to runGlobal.
                    AutoUpdater.Result result = autoUpdater.run(plugin.pluginJar());
                    autoUpdater.logResult(result);
                    // Any status other than the three named ones is shown as a failed download
                    // with the result's detail. String.valueOf turns a null detail into the text
                    // null.
                    plugin.scheduler().runGlobal(() -> sender.sendMessage(switch (result.status()) {
                        case STAGED         -> messages.get("update.staged", "version", result.version());
                        case ALREADY_STAGED -> messages.get("update.already-staged", "version", result.version());
                        case UP_TO_DATE     -> messages.get("update.up-to-date", "version", result.version());
                        default             -> messages.get("update.download-failed",
                                "reason", String.valueOf(result.detail()));
                    }));
                });
            }
            case "preset"             -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.preset")) return true;
                if (args.length < 2) {
                    // The usage line joins preset names with "|", while the unknown-preset reply
                    // below joins them with ", ".
                    sender.sendMessage(messages.get("preset.usage",
                            "presets", String.join("|", ConfigPresets.PRESETS.keySet())));
                    return true;
                }
                // The argument is lowercased before lookup, so only lowercase preset keys can ever
                // be found this way.
                Map<String, Object> preset = ConfigPresets.PRESETS.get(args[1].toLowerCase());
                if (preset == null) {
                    sender.sendMessage(messages.get("preset.unknown",
                            "preset", args[1], "presets", String.join(", ", ConfigPresets.PRESETS.keySet())));
                    return true;
                }
                // The preset is written into the plugin's Bukkit config, saved to disk and
                // reloaded, in that order. The schedule is re-armed only after the reload and only
                // while the plugin is enabled. The reported count is the number of keys in the
                // preset map.
                config.applyPreset(plugin.getConfig(), preset);
                plugin.saveConfig();
                plugin.reloadConfiguration();
                if (config.pluginEnabled) engine.armSchedule();
                sender.sendMessage(messages.get("preset.applied",
                        "preset", args[1].toLowerCase(), "count", preset.size()));
            }
            case "pregen"             -> {
                if (!requirePermission(sender, "viewdistancetweaks.vdt.command.pregen")) return true;
                handlePregen(sender, args);
            }
            default                   -> sendHelp(sender);
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // /vdt status
    // -----------------------------------------------------------------------

    private void sendStatus(CommandSender sender, boolean showWeight) {
        // Sends a header and a one-line summary, then optional sections each gated by its own
        // config flag or engine state, and finally one line per loaded world.
        sender.sendMessage(messages.get("status.header"));
        sender.sendMessage(messages.get("status.summary",
                "mode",   config.adjustmentMode,
                "mspt",   String.format("%.2f", msptTracker.getAverageMspt()),
                "tps",    String.format("%.2f", msptTracker.getTps()),
                "active", config.pluginEnabled));
        // MSPT variance
        if (config.msptVarianceEnabled) {
            // The stddev appears only once the tracker has enough samples. It is red with a
            // warning above the threshold, yellow above 60% of it and green otherwise; with a
            // threshold of 5.0, 6.0 shows red, 3.5 yellow because it is above 3.0, and 2.0 green.
            if (msptTracker.hasEnoughVarianceSamples()) {
                double stddev    = msptTracker.getMsptStdDev();
                boolean unstable = stddev > config.msptVarianceThreshold;
                String color = unstable                                 ? "&c"
                        : stddev > config.msptVarianceThreshold * 0.6 ? "&e"
                        : "&a";
                sender.sendMessage(messages.get("status.variance",
                        "color",     color,
                        "stddev",    String.format("%.2f", stddev),
                        "threshold", String.format("%.1f", config.msptVarianceThreshold),
                        "warning",   unstable ? messages.getRaw("status.variance-unstable") : ""));
            } else {
                sender.sendMessage(messages.get("status.variance-no-samples"));
            }
        }
        // Startup grace status
        if (engine.isStartupGraceActive()) {
            // Remaining ticks are floored at zero and converted at 20 ticks per second, e.g. end
            // tick 2400 at counter 1000 gives 1400 / 20 = 70 seconds.
            long remaining = Math.max(engine.getStartupGraceEndTick() - engine.getTickCounter(), 0L) / 20L;
            sender.sendMessage(messages.get("status.grace",
                    "seconds", remaining, "sim", config.startupGraceSim, "view", config.startupGraceView));
        }
        // Update notice
        if (updateChecker.isNewerAvailable())
            sender.sendMessage(messages.get("status.update",
                    "version", updateChecker.getLatestVersion(), "project", ViewDistanceTweaks.MODRINTH_PROJECT_ID));
        // The profile named normal gets no line; any other active profile is named.
        if (!config.activeProfile.equals("normal"))
            sender.sendMessage(messages.get("status.profile", "profile", config.activeProfile));
        if (config.memorySafeguardEnabled) {
            double freePct = engine.getFreeMemoryPercent();
            // The red color and the blocking warning always appear together, both driven by
            // isMemoryBlocking.
            sender.sendMessage(messages.get("status.memory",
                    "color",     engine.isMemoryBlocking() ? "&c" : "&a",
                    "free",      String.format("%.1f", freePct),
                    "threshold", String.format("%.1f", config.memoryMinFreePercent),
                    "used",      MemoryMonitor.usedMb(),
                    "max",       MemoryMonitor.maxMb(),
                    "warning",   engine.isMemoryBlocking() ? messages.getRaw("status.memory-blocking") : ""));
        }
        // The source label depends only on what afkTracker().isUsingEssentials() reports.
        if (config.afkThrottleEnabled)
            sender.sendMessage(messages.get("status.afk",
                    "count", engine.playerSnapshot().countAfk(),
                    "source", engine.afkTracker().isUsingEssentials() ? "EssentialsX" : "Paper idle timer"));
        if (config.pingThrottleEnabled)
            sender.sendMessage(messages.get("status.ping",
                    "count", engine.playerSnapshot().countPingThrottled(), "threshold", config.pingThresholdMs));
        // The emergency relief line appears only while at least one world is under relief.
        if (!engine.emergencyRelief().activeWorlds().isEmpty())
            sender.sendMessage(messages.get("status.relief",
                    "worlds", String.join(", ", engine.emergencyRelief().activeWorlds())));

        // Each world line starts from status.world and is extended with raw fragments, so all
        // optional parts end up on one chat line per world.
        for (World w : Bukkit.getWorlds()) {
            WorldSettings ws = config.getSettings(w.getName());
            // countChunks returns ticking chunks at index 0 and non-ticking chunks at index 1.
            int[] c = engine.countChunks(w, ws);
            StringBuilder line = new StringBuilder(messages.get("status.world",
                    "world",    w.getName(), "sim",  w.getSimulationDistance(), "view", w.getViewDistance(),
                    "ticking",  c[0],        "nonticking", c[1]));
            // Weight and complexity are shown only with --weight. Complexity additionally needs
            // complexity weighting enabled in the config.
            if (showWeight) {
                line.append(messages.getRaw("status.world-weight", "weight", ws.chunkWeight));
                if (config.complexityWeightingEnabled)
                    line.append(messages.getRaw("status.world-complexity",
                            "multiplier", engine.complexityWeigher().describe(w.getName())));
            }
            // The generation rate shows only while the safeguard is on and the rate is above zero.
            // It turns red while the tracker counts the world as generating, gray otherwise.
            if (config.chunkGenSafeguardEnabled && engine.chunkGenTracker().getRate(w.getName()) > 0)
                line.append(messages.getRaw("status.world-chunkgen",
                        "color", engine.chunkGenTracker().isGenerating(w.getName()) ? "&c" : "&7",
                        "rate",  engine.chunkGenTracker().getRate(w.getName())));
            if (config.densityScalingEnabled) {
                // A cluster bonus of zero is not shown.
                int bonus = engine.clusterBonusFor(w);
                if (bonus > 0) line.append(messages.getRaw("status.world-cluster", "bonus", bonus));
            }
            if (config.clientViewCapEnabled) {
                // A highest client view distance of zero or less is not shown.
                int highest = engine.playerSnapshot().maxClientViewDistance(w.getName());
                if (highest > 0) line.append(messages.getRaw("status.world-client-view", "client", highest));
            }
            if (engine.isContested(w.getName()))
                line.append(messages.getRaw("status.world-contested"));
            // A negative tick count means no next check is known for the world, and the countdown
            // is left out. Seconds are floored, e.g. 130 ticks shows 6.
            long ticksUntil = engine.getTicksUntilNextCheck(w.getName());
            if (ticksUntil >= 0) {
                line.append(messages.getRaw("status.world-next-check", "seconds", ticksUntil / 20L));
                // The interval note is added only when the world sets its own ticksPerCheck above
                // zero. The shown value comes from effectiveTicksPerCheck, not the raw setting.
                if (ws.ticksPerCheck > 0)
                    line.append(messages.getRaw("status.world-next-check-override",
                            "interval", ws.effectiveTicksPerCheck(config)));
            }
            sender.sendMessage(line.toString());
        }
    }

    /**
     * Lists each player with a fixed view or simulation distance, the world's own value and where
     * the fixed value came from, then closes with a hint naming the permission prefixes.
     */
    private void sendFixedStatus(CommandSender sender) {
        sender.sendMessage(messages.get("status.fixed.header"));
        // If none of the per-player features (region throttling included) is enabled, no fixed
        // overrides can exist, so the list is skipped.
        if (!config.perPlayerFixedViewEnabled && !config.perPlayerFixedSimEnabled
                && !config.afkThrottleEnabled && !config.pingThrottleEnabled
                && !config.regionThrottleEnabled) {
            sender.sendMessage(messages.get("status.fixed.disabled"));
            return;
        }
        var active = engine.getActiveFixedOverrides();
        if (active.isEmpty()) {
            sender.sendMessage(messages.get("status.fixed.none"));
        } else {
            for (var info : active) {
                sender.sendMessage(messages.get("status.fixed.entry",
                        "player", info.playerName(), "world", info.worldName()));
                // Either fixed value may be null, meaning only the other distance is fixed for
                // that player, so each distance gets its own line only when present.
                if (info.fixedView() != null)
                    sender.sendMessage(messages.get("status.fixed.view",
                            "value", info.fixedView(), "worldValue", info.worldView(),
                            "source", messages.getRaw(sourceKey(info.viewSource()))));
                if (info.fixedSim() != null)
                    sender.sendMessage(messages.get("status.fixed.sim",
                            "value", info.fixedSim(), "worldValue", info.worldSim(),
                            "source", messages.getRaw(sourceKey(info.simSource()))));
            }
        }
        // The hint is sent whether or not any override was listed, but not when all the per-player
        // features are off.
        sender.sendMessage(messages.get("status.fixed.hint",
                "viewPrefix", config.perPlayerFixedViewPermPrefix,
                "simPrefix",  config.perPlayerFixedSimPermPrefix));
    }

    /**
     * A switch expression over an enum without a default compiles only while it covers every
     * constant, so adding an OverrideSource constant needs a new message key here.
     */
    private String sourceKey(DistanceEngine.OverrideSource source) {
        return switch (source) {
            case AFK        -> "status.fixed.source-afk";
            case PING       -> "status.fixed.source-ping";
            case PERMISSION -> "status.fixed.source-permission";
            case REGION     -> "status.fixed.source-region";
        };
    }

    // -----------------------------------------------------------------------
    // /vdt profile
    // -----------------------------------------------------------------------

    private void sendProfile(CommandSender sender, String[] args) {
        // The LinkedHashSet keeps normal first and drops a duplicate if the configured profiles
        // also contain a profile named normal.
        Set<String> names = new LinkedHashSet<>();
        names.add("normal");
        names.addAll(config.profiles.keySet());
        String available = String.join(", ", names);

        // Without a profile name only the current and available profiles are shown, and nothing
        // changes.
        if (args.length < 2) {
            sender.sendMessage(messages.get("profile.current", "profile", config.activeProfile));
            sender.sendMessage(messages.get("profile.available", "profiles", available));
            return;
        }
        // The name is lowercased before lookup, but the unknown-profile reply echoes the argument
        // as typed.
        String wanted = args[1].toLowerCase();
        // applyProfile returns false for a name it does not accept, and then nothing is re-armed.
        // The applied message reads activeProfile back instead of echoing the input.
        if (!config.applyProfile(wanted, plugin.getLogger())) {
            sender.sendMessage(messages.get("profile.unknown", "profile", args[1], "profiles", available));
            return;
        }
        if (config.pluginEnabled) engine.armSchedule();
        sender.sendMessage(messages.get("profile.applied", "profile", config.activeProfile));
    }

    // -----------------------------------------------------------------------
    // /vdt history
    // -----------------------------------------------------------------------

    private void sendHistory(CommandSender sender) {
        // Entries are printed in the order getHistory returns them, each as a change line followed
        // by a reason line.
        List<DistanceEngine.HistoryEntry> entries = engine.getHistory();
        if (entries.isEmpty()) {
            sender.sendMessage(messages.get("history.empty"));
            return;
        }
        sender.sendMessage(messages.get("history.header", "count", entries.size()));
        // now is read once, so every entry's age is measured against the same moment; formatAgo
        // turns each millisecond gap into text.
        long now = System.currentTimeMillis();
        for (DistanceEngine.HistoryEntry e : entries) {
            sender.sendMessage(messages.get("history.entry",
                    "ago",     formatAgo(now - e.timestamp()),
                    "world",   e.world(),
                    "oldSim",  e.oldSim(),   "newSim",  e.newSim(),
                    "oldView", e.oldView(),  "newView", e.newView()));
            sender.sendMessage(messages.get("history.reason", "reason", e.reason()));
        }
    }

    // -----------------------------------------------------------------------
    // /vdt diagnose send | delete | reports
    // -----------------------------------------------------------------------

    /** How long a preview from /vdt diagnose send can be confirmed. */
    private static final long SEND_CONFIRM_MILLIS = 60_000L;
    /** A report spanning fewer minutes than this gets the short-data hint. */
    private static final long SHORT_REPORT_MINUTES = 60L;
    /** When each sender's last preview stops being confirmable, by sender name. */
    private final Map<String, Long> sendPreviews = new ConcurrentHashMap<>();

    /**
     * Two-step upload. Without confirm it builds a preview and stores a confirmation deadline for
     * the sender's name. With confirm it uploads only if that deadline exists and has not passed.
     */
    private void handleReportSend(CommandSender sender, String[] args) {
        ReportService reports = plugin.reports();
        if (args.length > 2 && args[2].equalsIgnoreCase("confirm")) {
            // A preview is confirmed once; sending again needs a fresh preview.
            Long until = sendPreviews.remove(sender.getName());
            // Both a missing preview and one older than SEND_CONFIRM_MILLIS get the expired
            // message. Because remove already ran, an expired preview is gone as well.
            if (until == null || System.currentTimeMillis() > until) {
                sender.sendMessage(messages.get("diagnose.send-expired"));
                return;
            }
            sender.sendMessage(messages.get("diagnose.send-sending"));
            // The callback runs on an async thread; the answer is handed back through runGlobal.
            reports.send("manual", r -> plugin.scheduler().runGlobal(() -> {
                // On success the read URL is shown, followed by the id and delete key; the id is
                // what /vdt diagnose delete takes.
                if (r.ok()) {
                    sender.sendMessage(messages.get("diagnose.send-ok", "url", r.readUrl()));
                    sender.sendMessage(messages.get("diagnose.send-ok-delete", "id", r.id(), "key", r.deleteKey()));
                } else {
                    sender.sendMessage(messages.get("diagnose.send-failed", "error", r.error()));
                }
            }));
            return;
        }
        // A null build means there is nothing to report. No deadline is stored then, so a
        // following confirm gets the expired message.
        ReportService.Built built = reports.preview();
        if (built == null) {
            sender.sendMessage(messages.get("diagnose.send-nothing"));
            return;
        }
        sender.sendMessage(messages.get("diagnose.send-preview",
                "lines",   built.lines(),
                "size",    String.format("%.1f", built.gz().length / 1024.0),
                "worlds",  built.worlds(),
                "url",     config.reportUrl,
                "privacy", reports.privacyUrl()));
        // The filter only lets times in Instant form through, so both parse.
        long minutes = Duration.between(Instant.parse(built.first()), Instant.parse(built.last())).toMinutes();
        // e.g. a first entry at 10:00Z and a last at 10:45Z span 45 minutes, below
        // SHORT_REPORT_MINUTES, so the short-data hint is added.
        if (minutes < SHORT_REPORT_MINUTES) sender.sendMessage(messages.get("diagnose.send-short", "minutes", minutes));
        sender.sendMessage(messages.get("diagnose.send-confirm-hint"));
        // The deadline is stored last, after the preview was shown, and replaces any earlier one
        // for the same name. A preview sent at time T can be confirmed until T + 60000 ms.
        sendPreviews.put(sender.getName(), System.currentTimeMillis() + SEND_CONFIRM_MILLIS);
    }

    /**
     * The id is used as typed and is not checked locally. The delete callback passes an error
     * string, or null on success, and that decides the reply.
     */
    private void handleReportDelete(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(messages.get("diagnose.delete-usage"));
            return;
        }
        String id = args[2];
        // The site is asked off the main thread; the answer is handed back through runGlobal.
        plugin.reports().delete(id, err -> plugin.scheduler().runGlobal(() -> sender.sendMessage(err == null
                ? messages.get("diagnose.delete-ok", "id", id)
                : messages.get("diagnose.delete-failed", "error", err))));
    }

    private void sendReports(CommandSender sender) {
        // Lists locally stored report entries with their age, id, kind and read URL.
        List<ReportStore.Entry> stored = plugin.reports().store().list();
        if (stored.isEmpty()) {
            sender.sendMessage(messages.get("diagnose.reports-none"));
            return;
        }
        sender.sendMessage(messages.get("diagnose.reports-header"));
        long now = System.currentTimeMillis();
        for (ReportStore.Entry e : stored) {
            sender.sendMessage(messages.get("diagnose.reports-line",
                    "time", formatAgo(now - e.time()),
                    "id",   e.id(),
                    "kind", e.kind(),
                    "url",  e.readUrl()));
        }
    }

    // -----------------------------------------------------------------------
    // /vdt simulate - dry run
    // -----------------------------------------------------------------------

    private void sendSimulation(CommandSender sender, String worldFilter) {
        // The filter is passed on as is, null meaning every world. The plan is only displayed here
        // and nothing is applied.
        List<PlanEntry> plan = engine.computePlan(worldFilter);
        if (plan.isEmpty()) { sender.sendMessage(messages.get("simulate.empty")); return; }

        sender.sendMessage(messages.get("simulate.header", "world",
                worldFilter != null ? worldFilter : "(all worlds)"));
        sender.sendMessage(messages.get("simulate.note"));
        sender.sendMessage(messages.get("simulate.mspt",
                "mspt",   String.format("%.2f", msptTracker.getAverageMspt()),
                "stddev", String.format("%.2f", msptTracker.getMsptStdDev())));

        for (PlanEntry e : plan) {
            // The arrow is green when the entry would apply now and dark gray otherwise. The
            // numbers are yellow when either distance would change and gray when both stay the
            // same.
            String arrow       = e.wouldApplyNow ? "&a→" : "&8→";
            String changeColor = (e.targetSim == e.currentSim && e.targetView == e.currentView) ? "&7" : "&e";
            sender.sendMessage(messages.get("simulate.entry",
                    "world",       e.world,
                    "arrow",       arrow,
                    "color",       changeColor,
                    "currentSim",  e.currentSim,  "targetSim",  e.targetSim,
                    "currentView", e.currentView, "targetView", e.targetView));
            sender.sendMessage(messages.get("simulate.reason",
                    "reason", e.reason,
                    "verdict", messages.getRaw(e.wouldApplyNow
                            ? "simulate.would-apply" : "simulate.would-not-apply")));
        }
    }

    // -----------------------------------------------------------------------
    // /vdt mspt
    // -----------------------------------------------------------------------

    private void sendMspt(CommandSender sender, String[] args) {
        // Global numbers come first, then the per-world block, and only then the optional debug
        // samples.
        sender.sendMessage(messages.get("mspt.avg",  "mspt",   String.format("%.2f", msptTracker.getAverageMspt())));
        sender.sendMessage(messages.get("mspt.tps",  "tps",    String.format("%.2f", msptTracker.getTps())));
        if (config.msptVarianceEnabled)
            sender.sendMessage(messages.get("mspt.stddev",
                    "stddev",    String.format("%.2f", msptTracker.getMsptStdDev()),
                    "threshold", String.format("%.1f", config.msptVarianceThreshold)));
        // Per-world MSPT block, directly below the global numbers
        sendPerWorldMspt(sender);
        // Only /vdt mspt debug goes on to the raw tick samples.
        if (args.length <= 1 || !args[1].equalsIgnoreCase("debug")) return;
        try {
            // getTickTimes gives durations in nanoseconds; dividing by 1,000,000 gives
            // milliseconds, e.g. 48,500,000 becomes 48.5.
            long[] tickTimes = Bukkit.getServer().getTickTimes();
            sender.sendMessage(messages.get("mspt.samples", "count", tickTimes == null ? 0 : tickTimes.length));
            if (tickTimes != null && tickTimes.length > 0) {
                // min starts at Double.MAX_VALUE and max at 0, so the first sample replaces both.
                double min = Double.MAX_VALUE, max = 0.0;
                for (long t : tickTimes) { double ms = t / 1_000_000.0; min = Math.min(min, ms); max = Math.max(max, ms); }
                sender.sendMessage(messages.get("mspt.minmax",
                        "min", String.format("%.2f", min), "max", String.format("%.2f", max)));
                StringBuilder last = new StringBuilder();
                // Shows at most the last ten samples, e.g. with 100 samples from is 90. With fewer
                // than ten, all of them are shown.
                int from = Math.max(0, tickTimes.length - 10);
                for (int i = from; i < tickTimes.length; i++)
                    last.append(String.format("%.1f", tickTimes[i] / 1_000_000.0)).append(" ");
                sender.sendMessage(messages.get("mspt.last10", "values", last.toString().trim()));
            }
        } catch (Throwable t) {
            // Throwable is caught rather than only Exception, so errors such as a missing server
            // method also end up as the unavailable message. String.valueOf turns a null message
            // into the text null.
            sender.sendMessage(messages.get("mspt.unavailable", "error", String.valueOf(t.getMessage())));
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private boolean requirePermission(CommandSender sender, String permission) {
        // Sends the shared no-permission message itself, so callers only need to return when it
        // yields false.
        if (sender.hasPermission(permission)) return true;
        sender.sendMessage(messages.get("no-permission"));
        return false;
    }

    private boolean validDistance(CommandSender sender, String raw, int parsed) {
        // Both bounds are inclusive.
        if (parsed >= DistanceEngine.MIN_DISTANCE && parsed <= DistanceEngine.MAX_DISTANCE) return true;
        sender.sendMessage(messages.get("invalid-range", "value", raw,
                "min", DistanceEngine.MIN_DISTANCE, "max", DistanceEngine.MAX_DISTANCE));
        return false;
    }

    private void applyOverride(CommandSender sender, String worldName, int simDist, int viewDist,
                               int durationMinutes, String label) {
        // A named world must exist, or nothing is changed and the sender is told. Without a name
        // every loaded world is a target.
        List<World> targets = new ArrayList<>();
        if (worldName != null) {
            World w = Bukkit.getWorld(worldName);
            if (w == null) { sender.sendMessage(messages.get("world-not-found", "world", worldName)); return; }
            targets.add(w);
        } else {
            targets.addAll(Bukkit.getWorlds());
        }
        for (World w : targets) {
            // A negative argument means not given and keeps the world's current value, e.g. /vdt
            // viewdistance 10 on a world at sim 6 and view 8 gives s = 6 and v = 10.
            int s = simDist >= 0 ? simDist : w.getSimulationDistance();
            int v = viewDist >= 0 ? viewDist : w.getViewDistance();
            // e.g. /vdt simulationdistance 12 on a world at view 10 sends the warning and then
            // raises view to 12 for that world.
            if (v < s) {
                sender.sendMessage(messages.get("override.view-below-sim",
                        "world", w.getName(), "view", v, "sim", s));
                v = s; // clamp so /vdt never leaves a world with view < sim
            }
            if (durationMinutes > 0) {
                // The expiry is a server tick at 20 ticks per second, e.g. 5 minutes at counter
                // 1000 gives 1000 + 5 * 60 * 20 = 7000. The long literals keep the product in long
                // arithmetic.
                long expiry = engine.getTickCounter() + durationMinutes * 60L * 20L;
                engine.setTemporaryOverride(w.getName(), s, v, expiry);
            } else {
                // Without a positive duration the override uses Long.MAX_VALUE as its expiry tick.
                // A missing --duration, which parseDuration returns as 0, takes this path.
                engine.setTemporaryOverride(w.getName(), s, v, Long.MAX_VALUE);
            }
            // The override is stored before the distances are applied. The reason passed to
            // applyDistances includes the sender's name.
            engine.applyDistances(w, s, v, true, "manual /vdt command by " + sender.getName());
        }
        // A single confirmation covers all targeted worlds and is sent after the loop.
        sender.sendMessage(durationMinutes > 0
                ? messages.get("override.applied-temporary", "label", label, "minutes", durationMinutes)
                : messages.get("override.applied-permanent", "label", label));
    }

    // -----------------------------------------------------------------------
    // /vdt pregen
    // -----------------------------------------------------------------------

    private void handlePregen(CommandSender sender, String[] args) {
        PreGenerator pregen = engine.preGenerator();
        // No sub-word means status. Unrecognised words also reach the status view through the
        // default branch.
        String sub = args.length > 1 ? args[1].toLowerCase() : "status";

        // The notice is only informational; start and schedule still go ahead below.
        if ((!config.pregenEnabled && (sub.equals("start") || sub.equals("schedule"))))
            sender.sendMessage(messages.get("pregen.auto-disabled"));

        switch (sub) {
            case "start"    -> {
                // /vdt pregen start <world> [radius] [--here]
                if (args.length < 3) { sender.sendMessage(messages.get("pregen.usage-start")); return; }
                World world = Bukkit.getWorld(args[2]);
                if (world == null) { sender.sendMessage(messages.get("world-not-found", "world", args[2])); return; }
                // The radius is in chunks. Without a fourth argument the configured auto radius is
                // used, and any value below 1, including the parse default -1, gets the usage
                // message.
                int radius = args.length > 3 ? TextUtil.parseInt(args[3], -1) : config.pregenAutoRadius;
                if (radius < 1) { sender.sendMessage(messages.get("pregen.usage-start")); return; }

                int cx, cz;
                // --here only works for a player; from the console it is ignored and the world
                // spawn is used. Shifting block coordinates right by 4 gives chunk coordinates and
                // floors negatives, e.g. block -17 becomes chunk -2.
                if (hasFlag(args, "--here") && sender instanceof Player player) {
                    cx = player.getLocation().getBlockX() >> 4;
                    cz = player.getLocation().getBlockZ() >> 4;
                } else {
                    cx = world.getSpawnLocation().getBlockX() >> 4;
                    cz = world.getSpawnLocation().getBlockZ() >> 4;
                }

                // start returns null on success or a reason string on failure.
                String error = pregen.start(world, cx, cz, radius);
                if (error != null) { sender.sendMessage(messages.get("pregen.start-failed", "reason", error)); return; }

                // Report the radius actually used when it is smaller than requested
                if (pregen.radius() < radius)
                    sender.sendMessage(messages.get("pregen.border-clamped",
                            "requested", radius, "actual", pregen.radius()));
                // The block radius is the chunk radius times 16, e.g. 500 chunks is 8000 blocks.
                // Counts use Locale.ROOT, so the thousands separator is always a comma.
                sender.sendMessage(messages.get("pregen.started",
                        "world",  world.getName(),
                        "radius", pregen.radius(),
                        "blocks", pregen.radius() * 16,
                        "chunks", String.format(Locale.ROOT, "%,d", pregen.totalChunks())));
                // Jobs above 250,000 chunks get an extra warning after the start message.
                if (pregen.totalChunks() > 250_000)
                    sender.sendMessage(messages.get("pregen.large-warning",
                            "chunks", String.format(Locale.ROOT, "%,d", pregen.totalChunks())));
            }
            case "schedule" -> handlePregenSchedule(sender, args, pregen);
            case "pause"    -> {
                if (!pregen.isRunning()) { sender.sendMessage(messages.get("pregen.not-running")); return; }
                pregen.pause();
                sender.sendMessage(messages.get("pregen.paused"));
            }
            case "resume"   -> {
                if (!pregen.isRunning())    { sender.sendMessage(messages.get("pregen.not-running"));      return; }
                // A false result from resume is answered with the already-running message.
                if (!pregen.resume())       { sender.sendMessage(messages.get("pregen.already-running"));  return; }
                sender.sendMessage(messages.get("pregen.resumed"));
            }
            case "stop"     -> {
                if (!pregen.isRunning()) { sender.sendMessage(messages.get("pregen.not-running")); return; }
                pregen.stop();
                sender.sendMessage(messages.get("pregen.stopped"));
            }
            case "cancel"   -> {
                // Cancelling requires --confirm
                if (!pregen.isRunning()) { sender.sendMessage(messages.get("pregen.not-running")); return; }
                // Without --confirm only the progress so far is shown and the job keeps going.
                // hasFlag accepts the flag at any position after the subcommand.
                if (!hasFlag(args, "--confirm")) {
                    sender.sendMessage(messages.get("pregen.cancel-confirm",
                            "processed", pregen.processedCount(), "total", pregen.totalChunks()));
                    return;
                }
                pregen.cancel();
                sender.sendMessage(messages.get("pregen.cancelled"));
            }
            default         -> sendPregenStatus(sender, pregen);
        }
    }

    // -----------------------------------------------------------------------
    // /vdt pregen schedule
    // -----------------------------------------------------------------------

    private void handlePregenSchedule(CommandSender sender, String[] args, PreGenerator pregen) {
        // /vdt pregen schedule → show the current plan
        if (args.length == 2) {
            sendScheduleStatus(sender, pregen, true);
            return;
        }

        // /vdt pregen schedule cancel
        if (args[2].equalsIgnoreCase("cancel")) {
            // The word cancel at position 2 is matched case-insensitively before anything is read
            // as a world name.
            if (!pregen.hasScheduledStart()) { sender.sendMessage(messages.get("pregen.schedule-none")); return; }
            pregen.cancelScheduledStart();
            sender.sendMessage(messages.get("pregen.schedule-cancelled"));
            return;
        }

        // /vdt pregen schedule <world> <radius> <HH:MM>
        if (args.length < 5) { sender.sendMessage(messages.get("pregen.usage-schedule")); return; }
        World world = Bukkit.getWorld(args[2]);
        if (world == null) { sender.sendMessage(messages.get("world-not-found", "world", args[2])); return; }
        // Unlike start, schedule has no default radius; the radius argument is required and must
        // be at least 1.
        int radius = TextUtil.parseInt(args[3], -1);
        if (radius < 1) { sender.sendMessage(messages.get("pregen.usage-schedule")); return; }

        LocalTime time;
        try {
            // LocalTime.parse expects ISO form such as 04:00 or 04:00:30; anything else gets the
            // usage message.
            time = LocalTime.parse(args[4]);
        } catch (DateTimeParseException e) {
            sender.sendMessage(messages.get("pregen.usage-schedule"));
            return;
        }

        pregen.scheduleStart(world.getName(), radius, time);
        // The ETA is in whole seconds, floored at zero, and formatted by formatDuration. The reply
        // echoes the time exactly as typed.
        long remaining = Math.max(pregen.scheduledFireAtEpochMilli() - System.currentTimeMillis(), 0L) / 1000L;
        sender.sendMessage(messages.get("pregen.schedule-set",
                "world",  world.getName(),
                "radius", radius,
                "time",   args[4],
                "eta",    formatDuration(remaining)));
    }

    /**
     * announceNone decides whether a missing schedule is reported or silently skipped: /vdt pregen
     * schedule reports it, while the status view passes false.
     */
    private void sendScheduleStatus(CommandSender sender, PreGenerator pregen, boolean announceNone) {
        if (!pregen.hasScheduledStart()) {
            if (announceNone) sender.sendMessage(messages.get("pregen.schedule-none"));
            return;
        }
        long remaining = Math.max(pregen.scheduledFireAtEpochMilli() - System.currentTimeMillis(), 0L) / 1000L;
        sender.sendMessage(messages.get("pregen.schedule-status",
                "world",  pregen.scheduledWorldName(),
                "radius", pregen.scheduledRadius(),
                "eta",    formatDuration(remaining)));
    }

    private void sendPregenStatus(CommandSender sender, PreGenerator pregen) {
        sender.sendMessage(messages.get("pregen.status-header"));
        // The schedule is not part of the running job - show the plan too
        sendScheduleStatus(sender, pregen, false);
        // The schedule line is sent before this check, so a planned start shows even when no job
        // is running.
        if (!pregen.isRunning()) { sender.sendMessage(messages.get("pregen.not-running")); return; }

        sender.sendMessage(messages.get("pregen.status-world",
                "world",   pregen.world(),
                "radius",  pregen.radius(),
                "centerX", pregen.centerChunkX(),
                "centerZ", pregen.centerChunkZ()));
        sender.sendMessage(messages.get("pregen.status-progress",
                "processed",  pregen.processedCount(),
                "total",      pregen.totalChunks(),
                "percent",    String.format(Locale.ROOT, "%.1f", pregen.percentComplete()),
                "generated",  pregen.generatedCount(),
                "existing",   pregen.alreadyPresentCount()));

        // A negative ETA means it cannot be estimated yet and is shown with the unknown text
        // instead.
        long eta = pregen.etaSeconds();
        sender.sendMessage(messages.get("pregen.status-rate",
                "generating", String.format(Locale.ROOT, "%.1f", pregen.generationRate()),
                "skipping",   String.format(Locale.ROOT, "%.0f", pregen.skipRate()),
                "eta",        eta < 0 ? messages.getRaw("pregen.eta-unknown") : formatDuration(eta)));

        if (pregen.isPaused())
            sender.sendMessage(messages.get("pregen.status-paused", "reason", pregen.pauseReason()));
    }

    /**
     * Keeps the two largest units, e.g. 45 gives 45s, 125 gives 2m 5s, 3725 gives 1h 2m and 90000
     * gives 1d 1h. Smaller units are dropped, not rounded.
     */
    private String formatDuration(long seconds) {
        if (seconds < 60)    return seconds + "s";
        long minutes = seconds / 60;
        if (minutes < 60)    return minutes + "m " + (seconds % 60) + "s";
        long hours = minutes / 60;
        if (hours < 24)      return hours + "h " + (minutes % 60) + "m";
        return (hours / 24) + "d " + (hours % 24) + "h";
    }

    /**
     * Help lines are sent in a fixed order; the preset line lists the preset names joined by "|".
     */
    private void sendHelp(CommandSender s) {
        s.sendMessage(messages.get("help.header"));
        s.sendMessage(messages.get("help.reload"));
        s.sendMessage(messages.get("help.status"));
        s.sendMessage(messages.get("help.simulate"));
        s.sendMessage(messages.get("help.history"));
        s.sendMessage(messages.get("help.analyze"));
        s.sendMessage(messages.get("help.doctor"));
        s.sendMessage(messages.get("help.diagnose"));
        s.sendMessage(messages.get("help.simulationdistance"));
        s.sendMessage(messages.get("help.viewdistance"));
        s.sendMessage(messages.get("help.toggle"));
        s.sendMessage(messages.get("help.mspt"));
        s.sendMessage(messages.get("help.preset", "presets", String.join("|", ConfigPresets.PRESETS.keySet())));
        s.sendMessage(messages.get("help.profile"));
        s.sendMessage(messages.get("help.pregen"));
        s.sendMessage(messages.get("help.update"));
    }

    /**
     * Negative gaps are clamped to 0s ago. Unlike formatDuration, the minute range drops seconds,
     * e.g. 150000 ms gives 2m ago and 90000000 ms gives 1d 1h ago.
     */
    private String formatAgo(long millis) {
        long seconds = Math.max(millis / 1000L, 0L);
        if (seconds < 60)    return seconds + "s ago";
        long minutes = seconds / 60;
        if (minutes < 60)    return minutes + "m ago";
        long hours = minutes / 60;
        if (hours < 24)      return hours + "h " + (minutes % 60) + "m ago";
        return (hours / 24) + "d " + (hours % 24) + "h ago";
    }

    /**
     * Starts at index 1, so the subcommand itself never counts as a flag; matching is
     * case-insensitive.
     */
    private boolean hasFlag(String[] args, String flag) {
        for (int i = 1; i < args.length; i++) if (args[i].equalsIgnoreCase(flag)) return true;
        return false;
    }

    /**
     * args.length is the position being typed, so each branch tests the count together with the
     * earlier words. The first matching branch returns, and an empty list means no suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filterStart(args[0], "reload", "status", "history", "analyze", "doctor", "diagnose", "simulate",
                "simulationdistance", "viewdistance", "enable", "disable", "mspt", "preset", "profile", "pregen", "update");
        if (args.length == 2 && args[0].equalsIgnoreCase("profile")) {
            List<String> names = new ArrayList<>(); names.add("normal"); names.addAll(config.profiles.keySet());
            return filterStart(args[1], names.toArray(new String[0]));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("preset"))
            return filterStart(args[1], ConfigPresets.PRESETS.keySet().toArray(new String[0]));
        // Distance suggestions are fixed examples and are not filtered by the engine's allowed
        // range.
        if (args.length == 2 && (args[0].equalsIgnoreCase("simulationdistance") || args[0].equalsIgnoreCase("viewdistance")))
            return filterStart(args[1], "2", "4", "6", "8", "10", "12", "16");
        if (args.length == 3 && (args[0].equalsIgnoreCase("simulationdistance") || args[0].equalsIgnoreCase("viewdistance"))) {
            List<String> worlds = new ArrayList<>();
            Bukkit.getWorlds().forEach(w -> worlds.add(w.getName()));
            // --duration is offered next to world names because the third argument may be either.
            worlds.add("--duration");
            return filterStart(args[2], worlds.toArray(new String[0]));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("status"))
            return filterStart(args[1], "--weight", "--fixed");
        if (args.length == 2 && args[0].equalsIgnoreCase("mspt"))
            return filterStart(args[1], "debug");
        if (args.length == 2 && args[0].equalsIgnoreCase("diagnose"))
            return filterStart(args[1], "on", "off", "status", "note", "send", "delete", "reports");
        if (args.length == 3 && args[0].equalsIgnoreCase("diagnose") && args[1].equalsIgnoreCase("send"))
            return filterStart(args[2], "confirm");
        if (args.length == 2 && args[0].equalsIgnoreCase("update"))
            return filterStart(args[1], "download");
        if (args.length == 2 && args[0].equalsIgnoreCase("pregen"))
            return filterStart(args[1], "start", "pause", "resume", "stop", "cancel", "schedule", "status");
        if (args.length == 3 && args[0].equalsIgnoreCase("pregen") && args[1].equalsIgnoreCase("start")) {
            List<String> worlds = new ArrayList<>();
            Bukkit.getWorlds().forEach(w -> worlds.add(w.getName()));
            return filterStart(args[2], worlds.toArray(new String[0]));
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("pregen") && args[1].equalsIgnoreCase("start"))
            return filterStart(args[3], "100", "250", "500", "1000");
        if (args.length == 5 && args[0].equalsIgnoreCase("pregen") && args[1].equalsIgnoreCase("start"))
            return filterStart(args[4], "--here");
        if (args.length == 3 && args[0].equalsIgnoreCase("pregen") && args[1].equalsIgnoreCase("cancel"))
            return filterStart(args[2], "--confirm");
        // /vdt pregen schedule ...
        if (args.length == 3 && args[0].equalsIgnoreCase("pregen") && args[1].equalsIgnoreCase("schedule")) {
            List<String> options = new ArrayList<>();
            options.add("cancel");
            Bukkit.getWorlds().forEach(w -> options.add(w.getName()));
            return filterStart(args[2], options.toArray(new String[0]));
        }
        // Radius and time suggestions apply only when the third word is a world, not cancel.
        if (args.length == 4 && args[0].equalsIgnoreCase("pregen") && args[1].equalsIgnoreCase("schedule")
                && !args[2].equalsIgnoreCase("cancel"))
            return filterStart(args[3], "100", "250", "500", "1000");
        if (args.length == 5 && args[0].equalsIgnoreCase("pregen") && args[1].equalsIgnoreCase("schedule")
                && !args[2].equalsIgnoreCase("cancel"))
            return filterStart(args[4], "04:00", "05:00", "06:00");
        if (args.length == 2 && args[0].equalsIgnoreCase("simulate")) {
            List<String> worlds = new ArrayList<>();
            Bukkit.getWorlds().forEach(w -> worlds.add(w.getName()));
            return filterStart(args[1], worlds.toArray(new String[0]));
        }
        return Collections.emptyList();
    }

    /**
     * Returns the number after the first --duration, or 0 when the flag is absent or comes last,
     * e.g. [viewdistance, 8, --duration, 15] gives 15. The loop stops one short of the end, so
     * args[i + 1] always exists.
     */
    private int parseDuration(String[] args) {
        for (int i = 0; i < args.length - 1; i++)
            if (args[i].equalsIgnoreCase("--duration"))
                return TextUtil.parseInt(args[i + 1], 0);
        return 0;
    }

    /**
     * Case-insensitive prefix match that keeps the options' own case and order, e.g. input SIM
     * matches simulate and simulationdistance. An empty input keeps every option.
     */
    private List<String> filterStart(String input, String... options) {
        List<String> result = new ArrayList<>();
        for (String o : options) if (o.toLowerCase().startsWith(input.toLowerCase())) result.add(o);
        return result;
    }

    /** Read-only: analyses the CURRENT config + runtime data and sends the findings. Performs no action. */
    private void sendAnalysis(CommandSender sender) {
        // A new analyzer is built on each call from the current config and given the engine's MSPT
        // chunk samples, history and tick counter.
        List<ConfigAnalyzer.Finding> findings = new ConfigAnalyzer(config).analyse(
                engine.getMsptChunkSamples(), engine.getHistory(), engine.getTickCounter());
        sender.sendMessage(messages.get("analyze.header"));
        for (ConfigAnalyzer.Finding f : findings) {
            // An option of "-" marks a finding not tied to one setting and selects the general
            // message variant. FINE findings use the same key either way.
            boolean named = !"-".equals(f.option());
            String key = switch (f.severity()) {
                case PROBLEM    -> named ? "analyze.problem"    : "analyze.problem-general";
                case SUGGESTION -> named ? "analyze.suggestion" : "analyze.suggestion-general";
                case FINE       -> "analyze.fine";
            };
            sender.sendMessage(messages.get(key, "option", f.option(), "suggestion", f.suggestion()));
            sender.sendMessage(messages.get("analyze.because", "because", f.because()));
        }
        sender.sendMessage(messages.get("analyze.footer"));
    }

    /**
     * /vdt doctor - the one command for the question "why is it not doing anything".
     * Read-only: inspects platform, config, loaded worlds and external interference
     * and reports what it finds in plain language.
     */
    private void sendDoctor(CommandSender sender) {
        // Each entry holds a level and a text. The level doubles as the message key suffix
        // doctor.ok, doctor.warn or doctor.problem, and only problem entries are counted for the
        // footer.
        List<String[]> lines = new ArrayList<>();   // [level, text]

        // Paper is recognised when either of two Paper configuration classes can be loaded.
        boolean paper = classExists("com.destroystokyo.paper.PaperConfig")
                     || classExists("io.papermc.paper.configuration.Configuration");
        lines.add(new String[]{
                "ok",
                "Platform: " + Bukkit.getName() + " " + Bukkit.getMinecraftVersion()
                        + ", " + plugin.scheduler().platformName()
        });

        if (!paper)
            lines.add(new String[]{
                    "warn",
                    "Not running on Paper. Per-player distances, pre-generation and "
                    + "pre-loading are off, and MSPT is read more coarsely."
            });
        // Folia: MSPT comes from region readings, without tick variance
        if (plugin.scheduler().isFolia()) {
            int regions = msptTracker.freshRegionReadings();
            lines.add(new String[]{
                    "ok",
                    regions > 0
                            ? "MSPT and TPS: worst of " + regions + " player region reading(s); no tick variance on Folia"
                            : "MSPT and TPS: no players online, reading the global region; no tick variance on Folia"
            });
        }

        if (!config.pluginEnabled)
            lines.add(new String[]{"warn", "The plugin is disabled (enabled: false or /vdt disable). Nothing is adjusted."});

        // Reported as a problem when increase is not strictly below decrease, e.g. increase 40
        // with decrease 35, or both at 40.
        if (config.increaseMsptThreshold >= config.decreaseMsptThreshold)
            lines.add(new String[]{
                    "problem",
                    "increase-mspt-threshold (" + config.increaseMsptThreshold
                            + ") is not below decrease-mspt-threshold (" + config.decreaseMsptThreshold
                            + "). Distances will flip up and down. Keep a gap of at least 5 ms."
            });
        else
            lines.add(new String[]{
                    "ok",
                    "MSPT thresholds: up below " + config.increaseMsptThreshold
                            + " ms, down above " + config.decreaseMsptThreshold + " ms."
            });

        // Worlds: configured but not present, min > max
        for (Map.Entry<String, WorldSettings> entry : config.worldSettingsMap.entrySet()) {
            String name = entry.getKey();
            WorldSettings ws = entry.getValue();
            // Either pair inverted makes the whole world entry a problem, and the line quotes both
            // ranges.
            if (ws.minSimDistance > ws.maxSimDistance || ws.minViewDistance > ws.maxViewDistance)
                lines.add(new String[]{
                        "problem",
                        "World '" + name + "' has a minimum above its maximum (sim "
                                + ws.minSimDistance + "-" + ws.maxSimDistance + ", view "
                                + ws.minViewDistance + "-" + ws.maxViewDistance + ")."
                });
            // The entry named default is skipped by the loaded-world check.
            if (!"default".equals(name) && Bukkit.getWorld(name) == null)
                lines.add(new String[]{"warn", "World '" + name + "' is configured but not loaded. Check the spelling."});
        }

        // External interference
        Set<String> contested = engine.contestedWorldNames();
        if (contested.isEmpty()) {
            lines.add(new String[]{"ok", "No other plugin is overwriting view or simulation distance."});
        } else {
            // Candidates come from scanning the folder that holds this plugin's data folder. This
            // plugin's own name is removed so it is never listed as a culprit.
            List<String> writers = DistanceWriterScanner.candidates(plugin.getDataFolder().getParentFile());
            writers.removeIf(n -> n.equals(plugin.getName()));
            lines.add(new String[]{
                    "problem",
                    "Another plugin keeps overwriting " + String.join(", ", contested)
                            + ", so those worlds are left alone."
                            + (writers.isEmpty() ? "" : " Possible culprits: " + String.join(", ", writers) + ".")
            });
        }

        if (config.perWorldMsptEnabled) {
            var perWorld = engine.perWorldMspt();
            // The line is ok while the per-world tracker is active and a warning otherwise, with
            // the tracker's own description as text.
            lines.add(new String[]{perWorld.isActive() ? "ok" : "warn", "Per-world MSPT: " + perWorld.describe() });
        }

        // Below 15% free heap the line becomes a warning. This fixed 15 is separate from the
        // memoryMinFreePercent shown in /vdt status.
        double free = MemoryMonitor.freePercent();
        lines.add(new String[]{
                free < 15 ? "warn" : "ok",
                String.format("Free heap: %.0f%% of %d MB", free, MemoryMonitor.maxMb())
                        + (free < 15 ? ". Increases are blocked until more is free." : ".")
        });

        // Only whether the plugin is present is checked here.
        var papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        lines.add(new String[]{
                "ok",
                "PlaceholderAPI: " + (papi != null
                        ? "hooked, placeholders start with %viewdistancetweaks_"
                        : "not installed (optional)")
        });

        // A null latest version means no check result exists yet, which is reported as a warning.
        if (updateChecker != null && updateChecker.getLatestVersion() != null) {
            if (updateChecker.isNewerAvailable())
                lines.add(new String[]{
                        "warn",
                        "Version " + updateChecker.getLatestVersion() + " is out, this is "
                                + updateChecker.currentVersion() + ". /vdt update download fetches it."
                });
            else
                lines.add(new String[]{"ok", "Up to date (" + updateChecker.currentVersion() + ")."});
        } else {
            lines.add(new String[]{"warn", "No update check has run yet. /vdt update checks now."});
        }

        sender.sendMessage(messages.get("doctor.header"));
        int problems = 0;
        for (String[] line : lines) {
            if (line[0].equals("problem")) problems++;
            // Only problem lines are counted; warnings never change which footer is sent.
            sender.sendMessage(messages.get("doctor." + line[0], "text", line[1]));
        }
        sender.sendMessage(problems == 0
                ? messages.get("doctor.footer-ok")
                : messages.get("doctor.footer-problems", "count", String.valueOf(problems)));
    }

    /**
     * Class.forName also initialises the class when it is found. Only ClassNotFoundException is
     * treated as the class being absent.
     */
    private static boolean classExists(String name) {
        try { Class.forName(name); return true; }
        catch (ClassNotFoundException e) { return false; }
    }

    /**
     * Appends the per-world MSPT values to /vdt mspt. Without samples only the
     * tracker state is shown.
     */
    private void sendPerWorldMspt(CommandSender sender) {
        var perWorld = engine.perWorldMspt();
        var samples  = perWorld.samples();
        if (samples.isEmpty()) {
            sender.sendMessage(messages.get("mspt.perworld.state", "state", perWorld.describe()));
            return;
        }
        sender.sendMessage(messages.get("mspt.perworld.header", "source", perWorld.describe()));
        // The global average and the active world count are read once and reused for every sample.
        double globalMspt = msptTracker.getAverageMspt();
        int    activeWorlds = engine.getActiveWorlds();
        for (var sample : samples) {
            String flags = "";
            // Flags are concatenated, so a sample can be marked both estimated and over budget.
            if (!sample.exact())       flags += messages.get("mspt.perworld.estimated");
            if (sample.overBudget())   flags += messages.get("mspt.perworld.over");
            // The share is the fraction times 100 with no decimals, e.g. 0.375 shows as 38.
            sender.sendMessage(messages.get("mspt.perworld.entry",
                    "world", sample.world().getName(),
                    "mspt",  String.format("%.2f", sample.mspt()),
                    "share", String.format("%.0f", sample.shareOfTotal() * 100.0),
                    "flags", flags));
            // Show the MSPT this world is judged by when its attribution factor differs from 1
            double factor = perWorld.attributionFactor(sample.world(), activeWorlds);
            // e.g. a global 40 ms with factor 0.5 shows 20.00 as the MSPT the world is judged by.
            // A factor of exactly 1 adds no line.
            if (factor != 1.0)
                sender.sendMessage(messages.get("mspt.perworld.judged",
                        "effective", String.format("%.2f", globalMspt * factor),
                        "factor",    String.format("%.2f", factor)));
        }
    }
}
