/*
 * Estimates each world's tick cost as a weighted sum of its entity count, ticking block entity
 * count and loaded chunk count, and hands one value per world to the sink on every collect.
 * exact() is false, which marks the figure as an estimate. Each count first tries a direct count
 * method on the world. If that method is missing at runtime (a LinkageError), a flag moves that
 * count to a fallback for the life of this instance. Any RuntimeException counts as zero for that
 * world and call only.
 */
package de.garberel.viewdistancetweaks.libs.worldmspttracker.paper;

import de.garberel.worldmspttracker.api.CostSink;
import de.garberel.worldmspttracker.api.WorldCostSource;

import org.bukkit.Bukkit;
import org.bukkit.World;

public final class LoadProxyCostSource implements WorldCostSource {

    /** Default per-entity weight. */
    public static final double DEFAULT_ENTITY_WEIGHT = 1.0;

    /** Default per-ticking-block-entity weight. */
    public static final double DEFAULT_TILE_ENTITY_WEIGHT = 2.0;

    /** Default per-loaded-chunk weight. */
    public static final double DEFAULT_CHUNK_WEIGHT = 0.5;

    private final double entityWeight;
    private final double tileEntityWeight;
    private final double chunkWeight;
    /**
     * Sticky flags: once set, the matching direct count method is never tried again on this
     * instance.
     */
    private boolean entityCountUnsupported;
    private boolean tileEntityCountUnsupported;
    private boolean chunkCountUnsupported;

    public LoadProxyCostSource() {
        this(DEFAULT_ENTITY_WEIGHT, DEFAULT_TILE_ENTITY_WEIGHT, DEFAULT_CHUNK_WEIGHT);
    }

    public LoadProxyCostSource(double entityWeight, double tileEntityWeight, double chunkWeight) {
        this.entityWeight = requireNonNegative(entityWeight, "entityWeight");
        this.tileEntityWeight = requireNonNegative(tileEntityWeight, "tileEntityWeight");
        this.chunkWeight = requireNonNegative(chunkWeight, "chunkWeight");
        // Each weight is already known to be non-negative, so a sum of zero means all three are
        // zero and every world would cost 0; for example (0, 0, 0.5) passes.
        if (entityWeight + tileEntityWeight + chunkWeight <= 0) {
            throw new IllegalArgumentException("at least one weight must be positive");
        }
    }

    @Override
    public boolean exact() {
        return false;
    }

    @Override
    public void collect(CostSink sink) {
        for (World world : Bukkit.getWorlds()) {
            // Example with the default weights: 100 entities, 10 tile entities and 50 chunks give
            // 100*1.0 + 10*2.0 + 50*0.5 = 145.
            double cost = entityWeight * entityCount(world)
                    + tileEntityWeight * tileEntityCount(world)
                    + chunkWeight * chunkCount(world);
            sink.accept(world, cost);
        }
    }

    @Override
    public String describe() {
        return "load-proxy(entity=" + entityWeight + ", tile=" + tileEntityWeight + ", chunk=" + chunkWeight + ")";
    }

    private int entityCount(World world) {
        if (!entityCountUnsupported) {
            try {
                return world.getEntityCount();
            } catch (LinkageError ignored) {
                // Method missing on this server; fall back to getEntities() from now on.
                entityCountUnsupported = true;
            } catch (RuntimeException ignored) {
                // A runtime failure returns 0 without setting the flag, so the direct method is
                // tried again on the next call.
                return 0;
            }
        }
        try {
            return world.getEntities().size();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private int tileEntityCount(World world) {
        if (tileEntityCountUnsupported) {
            // There is no fallback count here, so once the flag is set this term always adds 0 to
            // the cost.
            return 0;
        }
        try {
            return world.getTickableTileEntityCount();
        } catch (LinkageError ignored) {
            // A missing method just means this term drops out of the proxy from now on.
            tileEntityCountUnsupported = true;
            return 0;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private int chunkCount(World world) {
        if (!chunkCountUnsupported) {
            try {
                return world.getChunkCount();
            } catch (LinkageError ignored) {
                // Method missing on this server; fall back to getLoadedChunks() from now on.
                chunkCountUnsupported = true;
            } catch (RuntimeException ignored) {
                return 0;
            }
        }
        try {
            return world.getLoadedChunks().length;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static double requireNonNegative(double value, String name) {
        // Any comparison with NaN is false, so NaN needs its own check; positive infinity passes.
        if (Double.isNaN(value) || value < 0) {
            throw new IllegalArgumentException(name + " must be zero or positive, got " + value);
        }
        return value;
    }
}
