/*
 * Feeds PerWorldMsptEstimator directly. updateCosts passes per-world costs, which are weights when
 * the flag is false and each world's own ms when it is true; submitTick passes the whole tick's
 * ms, and snapshot reports MSPT, share, worst-first order and the over-budget flag. Each test
 * calls updateCosts before submitTick and then reads a snapshot.
 */
package de.garberel.viewdistancetweaks.libs.worldmspttracker.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PerWorldMsptEstimatorTest {

    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();
    private static final UUID C = UUID.randomUUID();

    /** A one-tick window, so a world's MSPT is its latest tick share. */
    private static PerWorldMsptEstimator estimator() {
        return new PerWorldMsptEstimator(new EstimatorSettings(1, 20, 60, 300, 25.0D, 20.0D, 3));
    }

    @Test
    void estimatedCostsSplitTheTickWorstFirst() {
        final PerWorldMsptEstimator estimator = estimator();
        // Weights sum to 4 and the tick is 40 ms, so B gets 3/4 × 40 = 30, A 10 and C 0.
        estimator.updateCosts(Map.of(A, 1.0D, B, 3.0D, C, 0.0D), false);
        estimator.submitTick(40.0D);

        final List<WorldStats> worlds = estimator.snapshot().worlds();
        assertEquals(List.of(B, A, C), worlds.stream().map(WorldStats::worldId).toList());
        assertEquals(30.0D, worlds.get(0).mspt(), 1e-9);
        assertEquals(10.0D, worlds.get(1).mspt(), 1e-9);
        assertEquals(0.75D, worlds.get(0).shareOfTotal(), 1e-9);
        assertEquals(40.0D, estimator.snapshot().globalMspt(), 1e-9);
        assertFalse(worlds.get(0).exact());
    }

    @Test
    void exactCostsAreTheWorldsOwnTickTimes() {
        final PerWorldMsptEstimator estimator = estimator();
        // With exact costs A keeps its 12 ms whatever the 50 ms tick, and its share is 12 / (12 +
        // 4) = 0.75, not 12 / 50.
        estimator.updateCosts(Map.of(A, 12.0D, B, 4.0D), true);
        estimator.submitTick(50.0D);

        final WorldStats a = estimator.snapshot().byWorld().get(A);
        assertEquals(12.0D, a.mspt(), 1e-9);
        assertEquals(0.75D, a.shareOfTotal(), 1e-9);
        assertTrue(a.exact());
    }

    @Test
    void budgetHysteresisFiresOncePerTransition() {
        final PerWorldMsptEstimator estimator = estimator();
        final List<String> events = new ArrayList<>();
        estimator.setBudgetListener(new BudgetTransitionListener() {
            @Override
            public void onOverBudget(final WorldStats stats) {
                events.add("over " + stats.mspt());
            }

            @Override
            public void onRecovered(final WorldStats stats) {
                events.add("recovered " + stats.mspt());
            }
        });
        // Traced: 24 stays under; 30 goes over; 26 and 22 stay over; 20 recovers; 24 stays under;
        // 25.5 goes over again, giving three events.
        for (final double cost : new double[] {24.0D, 30.0D, 26.0D, 22.0D, 20.0D, 24.0D, 25.5D}) {
            estimator.updateCosts(Map.of(A, cost), true);
            estimator.submitTick(50.0D);
        }

        assertEquals(List.of("over 30.0", "recovered 20.0", "over 25.5"), events);
        // The last transition left A over budget.
        assertTrue(estimator.snapshot().byWorld().get(A).overBudget());
    }

    @Test
    void worldMissingFromStaleUpdatesInARowIsDropped() {
        final PerWorldMsptEstimator estimator = estimator();
        estimator.updateCosts(Map.of(A, 1.0D, B, 1.0D), false);
        estimator.updateCosts(Map.of(A, 1.0D), false);
        estimator.updateCosts(Map.of(A, 1.0D), false);
        estimator.submitTick(50.0D);
        // Still tracked after two misses, with its last cost.
        assertEquals(25.0D, estimator.snapshot().byWorld().get(B).mspt(), 1e-9);

        estimator.updateCosts(Map.of(A, 1.0D), false);
        estimator.submitTick(50.0D);
        // The third update in a row without B drops it.
        assertEquals(List.of(A), estimator.snapshot().worlds().stream().map(WorldStats::worldId).toList());
    }
}
