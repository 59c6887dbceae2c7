/*
 * Record holding one world's current, averaged and peak MSPT, its share of the total, its budget
 * state and exactness.
 */
package de.garberel.worldmspttracker.api;

import org.bukkit.World;

public record WorldMsptSample(
        World world,

        double mspt,
        double avg1m,
        double avg5m,
        double peak1m,
        double shareOfTotal,
        boolean overBudget,
        boolean exact
) {
}
