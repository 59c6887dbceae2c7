package de.garberel.viewdistancetweaks.libs.worldmspttracker.core;

/**
 * Tuning of a {@link PerWorldMsptEstimator}; the ranges are already checked by the tracker's options.
 *
 * @param tickWindow ticks the current per-world MSPT is averaged over
 * @param ticksPerBucket ticks averaged into one history bucket
 * @param buckets1m buckets behind the 1-minute average and peak
 * @param buckets5m buckets behind the 5-minute average; at least {@code buckets1m}
 * @param budgetMs MSPT above which a world turns over budget
 * @param recoverMs MSPT at or below which an over-budget world recovers
 * @param staleUpdates cost updates in a row a world may be missing from before it is dropped
 */
public record EstimatorSettings(
    int tickWindow,
    int ticksPerBucket,
    int buckets1m,
    int buckets5m,
    double budgetMs,
    double recoverMs,
    int staleUpdates
) {
}
