package de.garberel.viewdistancetweaks.libs.worldmspttracker.core;

import java.util.UUID;

/**
 * One world's figures in an estimator snapshot; immutable.
 *
 * @param worldId the world's UID
 * @param mspt the world's MSPT averaged over the tick window
 * @param avg1m the 1-minute average, from completed buckets
 * @param avg5m the 5-minute average, from completed buckets
 * @param peak1m the highest bucket average of the last minute
 * @param shareOfTotal this world's part of the summed MSPT of all tracked worlds, from 0 to 1
 * @param overBudget the hysteresis state, not a plain threshold comparison
 * @param exact whether the costs behind the figures were measured rather than estimated
 */
public record WorldStats(
    UUID worldId,
    double mspt,
    double avg1m,
    double avg5m,
    double peak1m,
    double shareOfTotal,
    boolean overBudget,
    boolean exact
) {
}
