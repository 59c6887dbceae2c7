/*
 * Turns recent MSPT samples and the distance-change history into a list of findings, without
 * writing to the config. analyse first computes peak MSPT, mean MSPT and peak chunk count, then
 * runs five checks that each append to one shared list. With fewer than MIN_SAMPLES samples it
 * returns a single FINE finding and runs no check; if no check fires it adds a single FINE
 * "nothing worth changing" finding instead. Every threshold is read from the VdtConfig field on
 * each call, so a changed config object shows up on the next analysis.
 */
package de.garberel.viewDistanceTweaks.engine;

import de.garberel.viewDistanceTweaks.config.VdtConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the change history and recent MSPT, and points at the settings
 * that look like they are causing trouble.
 *
 * It does not touch the config; it only returns findings.
 */
public final class ConfigAnalyzer {

    /**
     * FINE is only produced by analyse itself, for its two placeholder findings; the checks emit
     * only PROBLEM or SUGGESTION.
     */
    public enum Severity { PROBLEM, SUGGESTION, FINE }

    /**
     * option holds a config path, or "-" when no single setting is to blame; suggestion is the
     * action and because is the evidence behind it.
     */
    public record Finding(Severity severity, String option, String suggestion, String because) {}

    /**
     * Samples needed before any check runs.
     */
    private static final int MIN_SAMPLES = 10;
    /**
     * History entries needed before the oscillation check looks at it.
     */
    private static final int MIN_CHANGES = 6;

    private final VdtConfig config;

    public ConfigAnalyzer(VdtConfig config) {
        this.config = config;
    }

    /**
     * @param samples [chunksLoaded, mspt] pairs
     * @param history distance change log entries
     * @param uptimeTicks how long the server has been running
     */
    public List<Finding> analyse(List<double[]> samples, List<DistanceEngine.HistoryEntry> history,
                                 long uptimeTicks) {
        List<Finding> findings = new ArrayList<>();

        // Too little data means the checks are skipped entirely and this is the only finding
        // returned.
        if (samples.size() < MIN_SAMPLES) {
            findings.add(new Finding(Severity.FINE, "-",
                    "Not enough data yet - leave it running for an hour or so.",
                    "Only " + samples.size() + " MSPT samples so far; "
                    + MIN_SAMPLES + " are needed before any of this would mean anything."));
            return findings;
        }

        // Each sample is read as s[0] = loaded chunks and s[1] = MSPT; peaks start at 0, so
        // negative values never become a peak.
        double peakMspt = 0;
        double meanMspt = 0;
        double peakChunks = 0;
        for (double[] s : samples) {
            peakChunks = Math.max(peakChunks, s[0]);
            peakMspt = Math.max(peakMspt, s[1]);
            meanMspt += s[1];
        }
        // samples.size() is at least MIN_SAMPLES here, so the division is never by zero.
        meanMspt /= samples.size();

        // The checks are independent; their call order only decides the order of findings in the
        // result.
        headroom(findings, meanMspt, peakMspt);
        thresholds(findings, meanMspt, peakMspt);
        oscillation(findings, history);
        climbRate(findings, history, uptimeTicks);
        chunkBudget(findings, peakChunks, peakMspt);

        // Empty only when none of the five checks added anything.
        if (findings.isEmpty()) {
            findings.add(new Finding(Severity.FINE, "-",
                    "Nothing worth changing.",
                    String.format(Locale.ROOT,
                            "Mean MSPT %.1f, peak %.1f over %d samples, and the distances are not fighting themselves.",
                            meanMspt, peakMspt, samples.size())));
        }
        return findings;
    }

    /** Peak MSPT stayed under half the increase threshold, so the cap is what limits distance. */
    private void headroom(List<Finding> findings, double meanMspt, double peakMspt) {
        // Example: with an increase threshold of 30ms, this fires only if peak MSPT stayed below
        // 15ms.
        if (peakMspt < config.increaseMsptThreshold * 0.5) {
            findings.add(new Finding(Severity.SUGGESTION,
                    "world-settings.<world>.max-view-distance",
                    "Raise the per-world maximums - this server has room to spare.",
                    String.format(Locale.ROOT,
                            "Peak MSPT was %.1fms against an increase threshold of %.1fms. "
                            + "It never came close to being busy, so the ceiling is what is limiting view distance, "
                            + "not performance.", peakMspt, config.increaseMsptThreshold)));
        }
    }

    /**
     * Two separate tests; both can fire in the same analysis.
     */
    private void thresholds(List<Finding> findings, double meanMspt, double peakMspt) {
        // Also negative when decrease is set below increase, which then trips the gap test as
        // well.
        double gap = config.decreaseMsptThreshold - config.increaseMsptThreshold;
        if (gap < 5.0) {
            // Example: decrease at 40ms gives a suggested increase threshold of 34ms; the 1.0
            // floor keeps the suggestion positive.
            double suggested = Math.max(1.0, config.decreaseMsptThreshold * 0.85);
            findings.add(new Finding(Severity.PROBLEM,
                    "reactive-mode-settings.increase-mspt-threshold",
                    String.format(Locale.ROOT,
                            "Widen the gap - try %.0f, keeping decrease at %.0f.",
                            suggested, config.decreaseMsptThreshold),
                    String.format(Locale.ROOT,
                            "Only %.1fms separates the two thresholds. That is the dead zone the distance "
                            + "is meant to settle in; too narrow and it steps up and down forever.", gap)));
        }

        // Uses the mean, so short spikes alone do not trigger this.
        if (meanMspt > config.decreaseMsptThreshold) {
            findings.add(new Finding(Severity.PROBLEM, "-",
                    "This server is over its decrease threshold on average, not just at peaks.",
                    String.format(Locale.ROOT,
                            "Mean MSPT %.1fms is above the %.1fms threshold. The plugin will hold distances "
                            + "at the minimum and cannot fix the underlying load - look for the cause first.",
                            meanMspt, config.decreaseMsptThreshold)));
        }
    }

    /**
     * Counts how often consecutive changes reversed direction; a change counts
     * as "up" if either the view or the simulation distance grew.
     */
    private void oscillation(List<Finding> findings, List<DistanceEngine.HistoryEntry> history) {
        if (history.size() < MIN_CHANGES) return;

        int flips = 0;
        // Null on the first entry so it can never be counted as a flip. An entry where neither
        // distance grew, including one with no change, counts as "down".
        Boolean previousWasUp = null;
        for (DistanceEngine.HistoryEntry e : history) {
            boolean up = e.newView() > e.oldView() || e.newSim() > e.oldSim();
            if (previousWasUp != null && previousWasUp != up) flips++;
            previousWasUp = up;
        }

        // Integer division: with 7 entries, 7 / 2 = 3, so 3 reversals are enough. Example: up,
        // down, up, down, up, down gives 5 flips out of 6.
        if (flips >= history.size() / 2) {
            findings.add(new Finding(Severity.PROBLEM,
                    "reactive-mode-settings.revert-increase-if-overloaded",
                    "Turn this on, and widen the threshold gap.",
                    String.format(Locale.ROOT,
                            "%d of the last %d changes reversed direction. The distance is hunting "
                            + "rather than settling.", flips, history.size())));
        }
    }

    private void climbRate(List<Finding> findings, List<DistanceEngine.HistoryEntry> history,
                           long uptimeTicks) {
        // Ticks are converted to seconds at 20 per second. Example: 600 ticks per check (30s)
        // times 10 passed checks gives 300s per step; with a step of 2 that is 150s per chunk,
        // over the 120s limit.
        double secondsPerStep = (config.ticksPerCheck / 20.0) * config.passedChecksForIncrease;
        // The max with 1 keeps a zero or negative step from dividing by zero.
        double secondsPerChunk = secondsPerStep / Math.max(config.maxIncreaseStep, 1);

        if (secondsPerChunk > 120) {
            // The suggested value halves passed-checks-for-increase but never goes below 2.
            findings.add(new Finding(Severity.SUGGESTION,
                    "passed-checks-for-increase",
                    String.format(Locale.ROOT, "Lower to %d, or raise max-increase-step to 2.",
                            Math.max(config.passedChecksForIncrease / 2, 2)),
                    String.format(Locale.ROOT,
                            "At %d checks of %.0fs and %d chunk(s) a step, growing one chunk takes %.1f minutes. "
                            + "Climbing from minimum to maximum would take most of an hour of uninterrupted good health.",
                            config.passedChecksForIncrease, config.ticksPerCheck / 20.0,
                            config.maxIncreaseStep, secondsPerChunk / 60.0)));
        }

        // Compares only the configured step sizes; history and samples play no part in this test.
        if (config.maxDecreaseStep < config.maxIncreaseStep) {
            findings.add(new Finding(Severity.PROBLEM,
                    "reactive-mode-settings.max-decrease-step",
                    "Raise it to at least max-increase-step.",
                    String.format(Locale.ROOT,
                            "Distance grows %d at a time but shrinks only %d. "
                            + "Under load it cannot give back what it took as fast as it took it.",
                            config.maxIncreaseStep, config.maxDecreaseStep)));
        }
    }

    private void chunkBudget(List<Finding> findings, double peakChunks, double peakMspt) {
        // Chunk budgets only matter in the mixed and proactive modes; any other mode skips this
        // check.
        if (!config.adjustmentMode.equals("mixed") && !config.adjustmentMode.equals("proactive")) return;

        int target = config.globalTickingChunkTarget + config.globalNonTickingChunkTarget;
        // A zero or negative budget is skipped, which also prevents dividing by it below.
        if (target <= 0) return;

        // Fraction of the combined budget reached at the peak; example: 960 peak chunks against a
        // 1000 target is 0.96.
        double used = peakChunks / target;
        // The two branches are exclusive; each suggests scaling only the ticking target (here by
        // 1.3, so 800 becomes 1040, truncated).
        if (used > 0.95 && peakMspt < config.increaseMsptThreshold) {
            findings.add(new Finding(Severity.SUGGESTION,
                    "proactive-mode-settings.global-ticking-chunk-count-target",
                    String.format(Locale.ROOT, "Raise the targets - try %d ticking.",
                            (int) (config.globalTickingChunkTarget * 1.3)),
                    String.format(Locale.ROOT,
                            "Chunk count reached %.0f%% of the budget while peak MSPT stayed at %.1fms, "
                            + "below the %.1fms increase threshold. The budget is the ceiling here, not performance.",
                            used * 100, peakMspt, config.increaseMsptThreshold)));
        } else if (used < 0.4 && peakMspt > config.decreaseMsptThreshold) {
            // Low budget use combined with MSPT above the decrease threshold; the suggestion
            // scales the ticking target by 0.7, truncated.
            findings.add(new Finding(Severity.SUGGESTION,
                    "proactive-mode-settings.global-ticking-chunk-count-target",
                    String.format(Locale.ROOT, "Lower the targets - try %d ticking.",
                            (int) (config.globalTickingChunkTarget * 0.7)),
                    String.format(Locale.ROOT,
                            "MSPT peaked at %.1fms while only %.0f%% of the chunk budget was in use. "
                            + "The budget is set higher than this hardware can carry, so MSPT has to do the braking alone.",
                            peakMspt, used * 100)));
        }
    }
}
