package de.garberel.viewDistanceTweaks.engine;

import de.garberel.viewDistanceTweaks.config.VdtConfig;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * @brief Tracks tick timings in several complementary ways.
 *
 * <p>A rolling window keeps the means of the server's tick-time buffer, and
 * the variance path samples the tick-time buffer directly.</p>
 *
 * <p>Per-player readings store the MSPT and TPS seen when they were recorded.
 * A reading older than {@link #REGION_READING_MAX_AGE_NANOS} is treated as
 * stale and no longer counts; when no fresh reading exists, the global path
 * is used.</p>
 */
public final class MsptTracker {

    private final VdtConfig config;
    private final Deque<Double> collectionWindow = new ArrayDeque<>();

    /** How long a per-region reading may go untouched before it stops counting. */
    private static final long REGION_READING_MAX_AGE_NANOS = 15_000_000_000L;

    private record RegionReading(double mspt, double tps, long takenAt) {}

    private final Map<UUID, RegionReading> regionReadings = new ConcurrentHashMap<>();

    public MsptTracker(VdtConfig config) {
        this.config = config;
    }

    /**
     * @brief Record the current MSPT and TPS (capped at 20) for a player.
     */
    public void recordPlayerRegion(UUID player) {
        // Any failure while reading the server timings is swallowed, so the player's previous
        // reading, if any, stays in place.
        try {
            double mspt = Bukkit.getServer().getAverageTickTime();
            double[] tps = Bukkit.getServer().getTPS();
            // Only the first TPS entry is used, capped at 20; an empty array counts as 20. takenAt
            // comes from nanoTime, so it is only meaningful as a difference against another
            // nanoTime value.
            regionReadings.put(player, new RegionReading(
                    mspt, tps.length > 0 ? Math.min(tps[0], 20.0) : 20.0, System.nanoTime()));
        } catch (Throwable ignored) {
            // Reading the server timings failed — skip this sample.
        }
    }

    /**
     * @brief Forget a player's region sample.
     */
    public void forgetPlayerRegion(UUID player) {
        regionReadings.remove(player);
    }

    /**
     * @brief Count players whose regional MSPT reading is still considered fresh.
     * @see #REGION_READING_MAX_AGE_NANOS
     */
    public int freshRegionReadings() {
        int count = 0;
        long now = System.nanoTime();
        for (RegionReading r : regionReadings.values()) {
            // Subtracting the two nanoTime values, rather than comparing them directly, stays
            // correct even if the counter wraps. A reading exactly 15 s old still counts.
            if ((now - r.takenAt()) <= REGION_READING_MAX_AGE_NANOS) count++;
        }
        return count;
    }

    /**
     * @brief Fresh regional MSPT readings, highest first.
     * @see #freshRegionReadings()
     */
    public List<Double> freshRegionMspt() {
        long now = System.nanoTime();
        // Sorted highest first, so index 0 is the worst reading. Stale entries stay in the map and
        // are only filtered out here.
        return regionReadings.values().stream()
                .filter(r -> (now - r.takenAt()) <= REGION_READING_MAX_AGE_NANOS)
                .map(RegionReading::mspt)
                .sorted(Comparator.reverseOrder())
                .toList();
    }

    /** Worst (highest) regional MSPT among the fresh readings, or {@code null}. */
    private Double worstRegionMspt() {
        List<Double> fresh = freshRegionMspt();
        return fresh.isEmpty() ? null : fresh.get(0);
    }

    /** Median regional MSPT among the fresh readings, or {@code null}. */
    private Double medianRegionMspt() {
        List<Double> fresh = freshRegionMspt();
        // On the descending list, size/2 gives the true median for an odd count, e.g. [9, 5, 2]
        // gives 5. For an even count it gives the lower middle value, e.g. [9, 7, 4, 2] gives 4.
        return fresh.isEmpty() ? null : fresh.get(fresh.size() / 2);
    }

    /** Latest regional MSPT for one player, or null after the reading turned stale. */
    public Double regionMsptOf(UUID player) {
        RegionReading r = regionReadings.get(player);
        // A stale reading reads as null but stays stored until it is forgotten or overwritten.
        if (r == null || (System.nanoTime() - r.takenAt()) > REGION_READING_MAX_AGE_NANOS) return null;
        return r.mspt();
    }

    /**
     * @brief Add one sample to the global window.
     * @note Reads from {@code Bukkit.getServer().getTickTimes()}, the recent
     *       tick durations in nanoseconds, and stores their mean in milliseconds.
     */
    public void sampleTick() {
        try {
            long[] tickTimes = Bukkit.getServer().getTickTimes();
            if (tickTimes == null || tickTimes.length == 0) return;
            double mean = 0;
            // Each entry is converted to milliseconds on its own, e.g. 50_000_000 ns gives 50.0
            // ms.
            for (long t : tickTimes) mean += t / 1_000_000.0;
            mean /= tickTimes.length;
            // ArrayDeque is not thread-safe; getAverageMspt reads the window under this same lock.
            synchronized (collectionWindow) {
                collectionWindow.addLast(mean);
                // Keeps at least one mean even when the configured period is 0 or negative. The
                // oldest means are dropped first.
                int max = Math.max(config.msptCollectionPeriod, 1);
                while (collectionWindow.size() > max) collectionWindow.pollFirst();
            }
        } catch (Throwable ignored) {
            // Reading the tick times failed — skip this sample.
        }
    }

    /**
     * @brief Average server MSPT for safety nets and debug output.
     *
     * <p>Prefers the regional median when region throttling is enabled and the
     * regional worst otherwise. Falls back to the global window, then reads the
     * live tick-time buffer, then Bukkit's average and finally an estimate from
     * the TPS.</p>
     *
     * @return Server MSPT in milliseconds.
     * @see #worstRegionMspt()
     */
    public double getAverageMspt() {
        // Regional readings only count while a fresh one is present; otherwise
        // the global window decides.
        Double region = config.regionThrottleEnabled ? medianRegionMspt() : worstRegionMspt();
        // A fresh regional value wins even when the global window holds data.
        if (region != null) return region;
        synchronized (collectionWindow) {
            if (!collectionWindow.isEmpty()) {
                double sum = 0;
                for (double v : collectionWindow) sum += v;
                // This is a mean of per-sample means, each weighted equally.
                return sum / collectionWindow.size();
            }
        }
        try {
            long[] tickTimes = Bukkit.getServer().getTickTimes();
            if (tickTimes != null && tickTimes.length > 0) {
                double sum = 0;
                for (long t : tickTimes) sum += t / 1_000_000.0;
                return sum / tickTimes.length;
            }
        } catch (Throwable ignored) {}
        try {
            return Bukkit.getServer().getAverageTickTime();
        } catch (Throwable ignored) {
            double tps = getTps();
            // Estimate from TPS, e.g. 20 TPS gives 50 ms and 10 TPS gives 100 ms. The tps > 0
            // check avoids a division by zero.
            return tps > 0 ? (1000.0 / tps) : 50.0;
        }
    }

    /**
     * @brief Fetches the most recent tick durations as milliseconds.
     * @details Returns the most recent {@code msptVarianceSampleWindow}
     *          entries of the server's tick-time buffer.
     * @return Trailing window of tick durations in milliseconds.
     */
    public double[] getRecentTickTimesMs() {
        try {
            long[] tickTimes = Bukkit.getServer().getTickTimes();
            if (tickTimes == null || tickTimes.length == 0) return new double[0];
            // Capped at the buffer length. A configured window of 0 yields an empty array; a
            // negative one makes the allocation throw, which the catch also turns into an empty
            // array.
            int window = Math.min(config.msptVarianceSampleWindow, tickTimes.length);
            double[] out = new double[window];
            // Takes the last `window` entries of the array.
            int startIdx = tickTimes.length - window;
            for (int i = 0; i < window; i++) out[i] = tickTimes[startIdx + i] / 1_000_000.0;
            return out;
        } catch (Throwable ignored) {
            return new double[0];
        }
    }

    /**
     * @brief Whether enough recent tick times exist for a variance check.
     * @return {@code true} when the recent tick times hold at least
     *         {@link VdtConfig#msptVarianceMinSamples} entries.
     */
    public boolean hasEnoughVarianceSamples() {
        return getRecentTickTimesMs().length >= config.msptVarianceMinSamples;
    }

    /**
     * @brief Standard deviation of recent tick durations.
     * @return Population standard deviation of the recent tick times.
     * @see #getRecentTickTimesMs()
     */
    public double getMsptStdDev() {
        double[] samples = getRecentTickTimesMs();
        // Fewer than two samples have no spread, so 0 is returned.
        if (samples.length < 2) return 0.0;
        double mean = 0;
        for (double s : samples) mean += s;
        mean /= samples.length;
        double sqDiffSum = 0;
        for (double s : samples) sqDiffSum += (s - mean) * (s - mean);
        // Divides by n, not n - 1. Example: samples 40 and 60 give mean 50, squared differences
        // 100 + 100 = 200, 200 / 2 = 100, and sqrt gives 10.
        return Math.sqrt(sqDiffSum / samples.length);
    }

    /**
     * @brief Worst regional TPS among fresh readings, or server TPS if none exist.
     * @return Current TPS for diagnostics.
     * @see #regionReadings
     */
    public double getTps() {
        // MAX_VALUE marks "no fresh reading seen"; real TPS values are capped at 20.
        double lowest = Double.MAX_VALUE;
        long now = System.nanoTime();
        for (RegionReading r : regionReadings.values()) {
            if ((now - r.takenAt()) <= REGION_READING_MAX_AGE_NANOS) {
                lowest = Math.min(lowest, r.tps());
            }
        }
        if (lowest != Double.MAX_VALUE) {
            return lowest;
        }
        try {
            double[] tps = Bukkit.getServer().getTPS();
            return tps.length > 0 ? Math.min(tps[0], 20.0) : 20.0;
        } catch (Exception e) {
            return 20.0;
        }
    }
}
