package de.garberel.viewdistancetweaks.libs.worldmspttracker.core;

/**
 * Told by a {@link PerWorldMsptEstimator} when a world changes its over-budget state; called on the ticking thread,
 * once per transition, after the snapshot holding that state has been published.
 */
public interface BudgetTransitionListener {

    /** The world's MSPT rose above the budget. */
    void onOverBudget(WorldStats stats);

    /** The world's MSPT fell to the recovery threshold or below. */
    void onRecovered(WorldStats stats);
}
