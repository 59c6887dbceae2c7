package de.garberel.viewdistancetweaks.libs.worldmspttracker;

import org.bukkit.Bukkit;

/**
 * Reads the server's own overall tick time from the server API.
 *
 * <p>Every probe degrades gracefully: if an API is missing or throws, the next one is tried, ending with a value
 * derived from TPS (or 50 ms if TPS is unusable).</p>
 */
public final class ServerTickTime {

    private static final double FULL_TICK_MS = 50.0D;
    private static final double MAX_TICK_MS = 1000.0D;

    /**
     * The flags latch on the first failure, so an unsupported API is probed once and then skipped
     * for the rest of the instance's life.
     */
    private boolean tickTimesUnsupported;
    private boolean averageTickTimeUnsupported;

    /**
     * The server's current average tick time in milliseconds - from {@code Server#getTickTimes()}. When that API is
     * unavailable it degrades to the server's average tick time, and failing that to the
     * {@linkplain #currentTps() TPS-derived estimate}.
     *
     * @return average tick time in milliseconds
     */
    public double currentMs() {
        if (!this.tickTimesUnsupported) {
            try {
                final long[] samples = Bukkit.getServer().getTickTimes();
                // An empty or null array falls through to the next probe without latching, so the
                // API is tried again on the next call.
                if (samples != null && samples.length > 0) {
                    double totalMs = 0.0D;
                    for (final long nanos : samples) {
                        // Nanoseconds to milliseconds, e.g. a sample of 45_000_000 ns gives 45.0
                        // ms.
                        totalMs += nanos / 1_000_000.0D;
                    }
                    return totalMs / samples.length;
                }
            } catch (final LinkageError | RuntimeException ignored) {
                this.tickTimesUnsupported = true;
            }
        }

        if (!this.averageTickTimeUnsupported) {
            try {
                return Bukkit.getServer().getAverageTickTime();
            } catch (final LinkageError | RuntimeException ignored) {
                this.averageTickTimeUnsupported = true;
            }
        }

        final double tps = currentTps();
        // Inverts TPS into ms per tick, e.g. 12.5 TPS gives 80 ms, capped at 1000 ms; a
        // non-positive TPS gives 50 ms.
        return tps > 0.0D ? Math.min(MAX_TICK_MS, 1000.0D / tps) : FULL_TICK_MS;
    }

    /**
     * The server's current 1-minute TPS - {@code Server#getTPS()[0]}, capped at 20.
     *
     * <p>Treated as full-speed (20 TPS) if the API is missing, returns nothing or throws.</p>
     */
    public double currentTps() {
        try {
            final double[] tps = Bukkit.getServer().getTPS();
            // Values above 20 are capped, so a catch-up burst never reports faster than full
            // speed.
            return (tps == null || tps.length == 0) ? 20.0D : Math.min(tps[0], 20.0D);
        } catch (final LinkageError | RuntimeException ignored) {
            return 20.0D;
        }
    }
}
