package de.garberel.viewDistanceTweaks.util;

/**
 * Heap figures for the memory safeguard, the pre-generation and preloading guard rails, status,
 * doctor and diagnostics.
 *
 * <p>The heap in use right now includes garbage that the next collection frees, so it swings from
 * tick to tick. The "live" figure here is the lowest use seen over the current and the previous
 * window of {@link #WINDOW_TICKS} ticks, which is where the heap lands after a collection.
 */
public final class MemoryMonitor {

    private static final long MB = 1024L * 1024L;

    /** 1200 ticks, one minute at 20 TPS. */
    private static final int WINDOW_TICKS = 1200;

    /** Ticks sampled in the current window; only the ticking thread touches it. */
    private static int ticks;
    /** Lowest heap use in the current window, Long.MAX_VALUE before the first sample. */
    private static volatile long currentLow = Long.MAX_VALUE;
    /** Lowest heap use in the previous window. */
    private static volatile long previousLow = Long.MAX_VALUE;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private MemoryMonitor() {}

    /**
     * Called every tick: two reads of the runtime's counters and a comparison, nothing else.
     */
    public static void sample() {
        final Runtime rt = Runtime.getRuntime();
        final long used = rt.totalMemory() - rt.freeMemory();
        if (used < currentLow) currentLow = used;
        if (++ticks >= WINDOW_TICKS) {
            ticks = 0;
            previousLow = currentLow;
            currentLow = Long.MAX_VALUE;
        }
    }

    /** Live heap in bytes; before the first sample this is the heap in use right now. */
    private static long liveBytes() {
        final long low = Math.min(currentLow, previousLow);
        if (low != Long.MAX_VALUE) return low;
        final Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    /** The heap limit in bytes; without a limit (-Xmx) the heap reserved so far counts. */
    private static long maxBytes() {
        final Runtime rt = Runtime.getRuntime();
        final long max = rt.maxMemory();
        return max == Long.MAX_VALUE ? rt.totalMemory() : max;
    }

    /** Share of the heap limit that is not live, 0..100. */
    public static double freePercent() {
        final long max = maxBytes();
        return Math.max(0.0, (max - liveBytes()) * 100.0 / max);
    }

    /** Live heap in MB. */
    public static long usedMb() {
        return liveBytes() / MB;
    }

    /** Heap limit in MB. */
    public static long maxMb() {
        return maxBytes() / MB;
    }
}
