package de.garberel.viewDistanceTweaks;

import de.garberel.viewDistanceTweaks.command.VdtCommand;
import de.garberel.viewDistanceTweaks.config.ConfigUpgrader;
import de.garberel.viewDistanceTweaks.config.Messages;
import de.garberel.viewDistanceTweaks.config.VdtConfig;
import de.garberel.viewDistanceTweaks.engine.DistanceEngine;
import de.garberel.viewDistanceTweaks.engine.FixedViewListener;
import de.garberel.viewDistanceTweaks.engine.MsptTracker;
import de.garberel.viewDistanceTweaks.engine.PerWorldMsptTracker;
import de.garberel.viewDistanceTweaks.integration.AutoUpdater;
import de.garberel.viewDistanceTweaks.integration.UpdateChecker;
import de.garberel.viewDistanceTweaks.integration.VdtPlaceholderExpansion;
import de.garberel.viewDistanceTweaks.metrics.BStatsSetup;
import de.garberel.viewDistanceTweaks.report.ReportService;
import de.garberel.viewDistanceTweaks.util.SchedulerAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ViewDistanceTweaks main plugin class.
 *
 * Lifecycle:
 *  - onEnable(): Configuration is loaded, the engine, commands, listeners,
 *    PlaceholderAPI integration, and the update checker are set up.
 *  - onDisable(): Tasks are cancelled and client-forced view distances are
 *    restored.
 */
public final class ViewDistanceTweaks extends JavaPlugin {

    /** bStats plugin ID (statistics endpoint). */
    private static final int BSTATS_ID = 32343;

    /** Modrinth project ID used by the update checker and auto-updater. */
    public static final String MODRINTH_PROJECT_ID = "X7x1kZUF";

    /** How often to re-check for updates (in ticks). 432000 ticks = 6 hours. */
    private static final long UPDATE_RECHECK_TICKS = 432000L;

    /** Version marker written into config.yml by the upgrader. */
    private static final int CONFIG_VERSION = 8;

    // Core services - initialized in onEnable() in dependency order
    private final VdtConfig config = new VdtConfig();
    private final Messages messages = new Messages();
    private MsptTracker msptTracker;
    private PerWorldMsptTracker perWorldMspt;
    private DistanceEngine engine;
    private UpdateChecker updateChecker;
    private AutoUpdater autoUpdater;
    private SchedulerAdapter scheduler;
    private ReportService reports;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no file exists, so a first start has a file for
        // the upgrader in reloadConfiguration() to read. An existing file is left to the upgrader.
        saveDefaultConfig();

        // Scheduler first - the services below use it
        scheduler = new SchedulerAdapter(this);

        // Services that depend only on the config
        msptTracker = new MsptTracker(config);
        // Constructed here but only started by reloadConfiguration(), which also restarts it on
        // every later reload.
        perWorldMspt = new PerWorldMsptTracker(this, config);
        // Engine (depends on both above)
        engine = new DistanceEngine(this, config, msptTracker, scheduler, perWorldMspt);

        // Update checker and auto-updater
        updateChecker = new UpdateChecker(this, config, MODRINTH_PROJECT_ID, scheduler);
        autoUpdater = new AutoUpdater(this, updateChecker);

        // The daily report - after the engine, because it summarises the engine's diagnostics
        reports = new ReportService(this, config, scheduler, engine.diagnostics());

        // Apply the configuration (after services exist so its applier can reach them)
        reloadConfiguration();

        // Start the main tick, every tick
        scheduler.runRepeating(engine::tick, 1L, 1L);

        // Anonymised diagnostic snapshot loop (diagnostics and/or the daily report use it)
        if (config.diagnosticsEnabled || config.reportDailyEnabled) {
            engine.diagnostics().start(scheduler.platformName());
        }

        // Daily report tick. Every 30 seconds is plenty for a check against wall-clock time.
        scheduler.runRepeating(reports::tickDaily, 600L, 600L);

        // Startup grace + schedule
        if (config.pluginEnabled && config.startupGraceEnabled) {
            // Grace is applied only when the plugin itself is enabled.
            engine.applyStartupGrace();
        }
        if (config.pluginEnabled) {
            // The schedule is not armed while the plugin is switched off. A later reload does not
            // arm it from here.
            engine.armSchedule();
        }

        // Commands (tab completer shares the executor instance)
        VdtCommand commandHandler = new VdtCommand(
                this, config, messages, msptTracker, engine, updateChecker, autoUpdater);
        // getCommand returns null when "vdt" is not declared in plugin.yml. The exception then
        // aborts enabling instead of leaving a command without an executor.
        Objects.requireNonNull(getCommand("vdt")).setExecutor(commandHandler);
        // The same instance serves as both executor and tab completer, so both see the same state.
        Objects.requireNonNull(getCommand("vdt")).setTabCompleter(commandHandler);

        // Listeners
        Bukkit.getPluginManager().registerEvents(new FixedViewListener(scheduler, engine), this);
        Bukkit.getPluginManager().registerEvents(engine.chunkGenTracker(), this);
        engine.afkTracker().hookEssentials();

        // Resume a pre-generation interrupted by the previous shutdown, if any
        if (engine.preGenerator().loadState()) {
            // Progress is reported as processed/total chunks of the resumed run.
            getLogger().info("Resumed interrupted pre-generation for "
                    + engine.preGenerator().world() + " at "
                    + engine.preGenerator().processedCount() + "/"
                    + engine.preGenerator().totalChunks() + " chunks.");
        }

        // PlaceholderAPI integration, only when the plugin is installed
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion class is only touched when PlaceholderAPI is installed.
            new VdtPlaceholderExpansion(this, config, msptTracker, engine).register();
            getLogger().info("PlaceholderAPI integration enabled.");
        } else {
            getLogger().info("PlaceholderAPI not found - placeholders disabled.");
        }

        // bStats metrics
        BStatsSetup.setup(this, BSTATS_ID, config, msptTracker, engine);

        // First update check, then schedule recurring checks
        if (config.updateCheckerEnabled) {
            // The first check runs right away. After that it repeats every 432000 ticks, which is
            // 6 hours at 20 ticks per second.
            runUpdateCheck();
            scheduler.runRepeating(this::runUpdateCheck,
                    UPDATE_RECHECK_TICKS, UPDATE_RECHECK_TICKS);
        }

        getLogger().info("ViewDistanceTweaks started. Mode: " + config.adjustmentMode
                + " | Plugin active: " + config.pluginEnabled
                + " | Platform: " + scheduler.platformName());
    }

    @Override
    public void onDisable() {
        // Cancel the repeating tasks first, so no engine tick runs while distances are being
        // restored below.
        if (scheduler != null) scheduler.cancelAll();
        if (engine != null) engine.diagnostics().stop();  // stops the metrics loop before restoring
        // Fields are still null if onEnable stopped before creating them, hence the guards.
        if (engine != null) {
            engine.clearContested();              // clears contested before restoreAll()
            // Gives back the view distances emergency relief had lowered, so they do not outlive
            // the plugin.
            engine.emergencyRelief().restoreAll();
            engine.preGenerator().shutdown();  // persists a resumable pre-generation
        }
        // This tracker has its own shutdown, separate from the scheduler's tasks.
        if (perWorldMspt != null) perWorldMspt.shutdown();
        getLogger().info("ViewDistanceTweaks disabled.");
    }

    /**
     * Runs one asynchronous update check, and if a newer version is available and auto-update is
     * enabled, downloads it (also async). The check plus download never touch the main thread.
     */
    private void runUpdateCheck() {
        // The flag is read again on every run, because a reload can turn it off while the
        // repeating task stays scheduled. A task is only scheduled if the flag was on at startup.
        if (!config.updateCheckerEnabled) return;
        // Both the network check and the jar download run off the main thread.
        scheduler.runAsync(() -> {
            updateChecker.checkForUpdates();
            if (config.autoUpdateEnabled && updateChecker.isNewerAvailable()) {
                // getFile() is the jar the server loaded, which is the file the updater replaces.
                autoUpdater.logResult(autoUpdater.run(getFile()));
            }
        });
    }

    /** The daily report (see {@link ReportService}). */
    public ReportService reports() {
        return reports;
    }

    /** The platform scheduler - shared by the daily report tick. */
    public SchedulerAdapter scheduler() {
        return scheduler;
    }

    /** The plugin jar. */
    public File pluginJar() {
        return getFile();
    }

    /**
     * Adds settings introduced by an update to the file already on disk.
     *
     * <p>Bukkit's {@code saveDefaultConfig()} never touches an existing file, which means every
     * key added in a newer release silently runs on its built-in default. This rewrites the file
     * instead: the user's structure, comments and values are kept, then whatever is missing is
     * merged in with its documentation.
     *
     * <p>The result is logged, so a setting appearing in the config is never a quiet event.
     */
    private void upgradeConfigFile() {
        String shipped;
        try (var in = getResource("config.yml")) {
            // Without a bundled config.yml there is nothing to merge from, so the upgrade is
            // skipped without a message.
            if (in == null) return;
            shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            getLogger().warning("Could not read the bundled config.yml: " + e.getMessage());
            return;
        }

        // upgrade() catches I/O and runtime errors itself and returns them as failure(), so
        // enabling continues.
        ConfigUpgrader.Result result = ConfigUpgrader.upgrade(
                new File(getDataFolder(), "config.yml").toPath(), shipped, CONFIG_VERSION);

        // A failed result carries empty lists, so nothing below applies.
        if (result.failure() != null) {
            getLogger().warning("config.yml could not be updated automatically ("
                    + result.failure() + "). Your file is unchanged.");
            return;
        }
        // Retuned defaults first: they are the ones worth reading
        if (!result.retuned().isEmpty()) {
            getLogger().info("Moved " + result.retuned().size()
                    + " setting(s) from the old default to the new one: "
                    + String.join(", ", result.retuned())
                    + ". Values you had changed yourself were left alone."
                    + " Previous file: config.yml.bak.");
        }
        if (!result.added().isEmpty()) {
            getLogger().info("Added " + result.added().size()
                    + " missing block(s) to config.yml: "
                    + String.join(", ", result.added())
                    + ". Your previous file is kept as config.yml.bak.");
        } else if (result.versionBumped() && result.retuned().isEmpty()) {
            // Only logged when the marker was the sole change. Otherwise the messages above
            // already cover it.
            getLogger().info("config.yml was already complete; its version marker is now up to date.");
        }
    }

    /**
     * Single reload path: upgrades and reloads config.yml, re-applies the active profile and
     * messages, and refreshes the services that depend on the configuration.
     */
    public void reloadConfiguration() {
        // The upgrade must run before reloadConfig(), so Bukkit reads the merged file rather than
        // the old one.
        upgradeConfigFile();
        reloadConfig();
        config.load(getConfig(), getLogger());
        // An active profile is re-applied after loading; an unknown one falls back to normal
        String wanted = config.activeProfile;
        // "normal" is not re-applied. Any other name that applyProfile rejects falls back to
        // "normal" with a warning.
        if (wanted != null && !wanted.equals("normal")
                && !config.applyProfile(wanted, getLogger())) {
            getLogger().warning("Active profile '" + wanted
                    + "' no longer exists in config.yml - back to normal.");
            config.applyProfile("normal", getLogger());
        }
        messages.load(this);
        // The null guards keep this safe to call before onEnable has built the services.
        if (perWorldMspt != null) perWorldMspt.start();
        if (engine != null) {
            // Restore anything emergency relief had lowered
            engine.emergencyRelief().restoreAll();
            engine.afkTracker().hookEssentials();
            // Start the diagnostic loop if it is wanted and not running; otherwise tell it about the reload
            if ((!config.diagnosticsEnabled && !config.reportDailyEnabled) || engine.diagnostics().isActive()) {
                engine.diagnostics().configReloaded();
            } else {
                engine.diagnostics().start(scheduler.platformName());
            }
            // The daily report. Validate the time here, so a typo in "HH:mm"
            // shows up once at load instead of as a report that never arrives.
            if (config.reportDailyEnabled) {
                // A null result means the text is not a valid HH:mm time.
                LocalTime at = ReportService.parseDailyTime(config.reportDailyTime);
                if (at == null) {
                    getLogger().warning("report-upload.daily.time \"" + config.reportDailyTime
                            + "\" is not HH:mm, no daily report will be sent.");
                } else {
                    // This reads reports, which onEnable creates before its first call to this
                    // method.
                    getLogger().info("Daily report is ON: anonymised diagnostics go to "
                            + config.reportUrl + " at " + at
                            + " server time. What is sent and what is not: "
                            + reports.privacyUrl()
                            + " Switch it off with report-upload.daily.enabled: false.");
                }
            }
        }
    }
}
