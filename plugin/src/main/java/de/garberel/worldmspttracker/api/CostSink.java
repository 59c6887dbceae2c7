package de.garberel.worldmspttracker.api;

import org.bukkit.World;

/**
 * Receives one cost per world from WorldCostSource.collect.
 */
@FunctionalInterface
public interface CostSink {

    /**
     * @param world the world the cost belongs to
     * @param cost  the cost attributed to that world
     */
    void accept(World world, double cost);
}
