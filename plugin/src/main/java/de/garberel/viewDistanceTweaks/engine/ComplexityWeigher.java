package de.garberel.viewDistanceTweaks.engine;

import de.garberel.viewDistanceTweaks.config.VdtConfig;
import de.garberel.viewDistanceTweaks.util.SchedulerAdapter;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.DoubleAdder;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;

/**
 * Estimates how expensive a loaded chunk is in each world, from the tile
 * entities found in a sample of chunks around the players.
 *
 * ## Sampling
 *
 * This samples a bounded number of chunks per refresh, spread in a spiral
 * around each player, reads their tile entities under {@code runForChunk},
 * and publishes a per-world multiplier (the mean chunk weight). Readers then
 * use that cached number.
 *
 * The weight is deliberately crude: a base cost per chunk plus a configured
 * cost for each matching tile entity type.
 */
public final class ComplexityWeigher {

    private final VdtConfig config;
    private final SchedulerAdapter scheduler;

    /** world name -> complexity multiplier */
    private final Map<String, Double> multipliers = new ConcurrentHashMap<>();
    private final Map<String, Integer> sampleCursor = new ConcurrentHashMap<>();

    public ComplexityWeigher(VdtConfig config, SchedulerAdapter scheduler) {
        this.config = config;
        this.scheduler = scheduler;
    }

    /** Cached multiplier for a world. 1.0 when unknown or disabled. */
    public double multiplierFor(String worldName) {
        if (!config.complexityWeightingEnabled) return 1.0;
        return multipliers.getOrDefault(worldName, 1.0);
    }

    /**
     * Re-samples a few loaded chunks per world and updates the cache.
     */
    public void refresh(Iterable<World> worlds, PlayerSnapshot snapshot) {
        if (!config.complexityWeightingEnabled) {
            multipliers.clear();
            return;
        }
        for (World world : worlds) {
            List<PlayerSnapshot.Snap> players = snapshot.inWorld(world.getName());
            if (players.isEmpty()) {
                multipliers.put(world.getName(), 1.0);
                continue;
            }

            int budget = config.complexitySampleChunks;
            // With more players than budget, each still gets one sample; the budget check below
            // then stops dispatch early.
            int samplesPerPlayer = Math.max(1, budget / players.size());
            int cursor = sampleCursor.getOrDefault(world.getName(), 0);

            // Published by whichever sample finishes last.
            DoubleAdder total = new DoubleAdder();
            AtomicInteger counted = new AtomicInteger();

            // +1 for the dispatch loop itself, so the multiplier is not
            // published until every sample has been handed to the scheduler.
            AtomicInteger outstanding = new AtomicInteger(1);

            String name = world.getName();
            int dispatched = 0;
            for (PlayerSnapshot.Snap player : players) {
                for (int i = 0; i < samplesPerPlayer && dispatched < budget; i++) {
                    int[] offset = spiralOffset(cursor + i);
                    int cx = player.chunkX() + offset[0];
                    int cz = player.chunkZ() + offset[1];
                    dispatched++;
                    outstanding.incrementAndGet();

                    boolean accepted = scheduler.runForChunk(world, cx, cz, () -> {
                        try {
                            // Only chunks that are loaded are sampled.
                            if (!world.isChunkLoaded(cx, cz)) return;
                            Chunk chunk = world.getChunkAt(cx, cz);
                            total.add(weightOf(chunk));
                            counted.incrementAndGet();
                        } catch (Throwable ignored) {
                            // One chunk must never stop the rest of the sample.
                        } finally {
                            // In finally, so a sample that is skipped or throws still releases its
                            // hold.
                            publishIfDone(name, total, counted, outstanding);
                        }
                    });

                    // A refused task never runs its callback, so settle its
                    // share of the counter here.
                    if (!accepted) {
                        publishIfDone(name, total, counted, outstanding);
                    }
                }
            }

            // Settle the dispatch loop's own hold.
            publishIfDone(name, total, counted, outstanding);

            // Advance the cursor so the next refresh samples different offsets.
            sampleCursor.put(name, (cursor + samplesPerPlayer) % 64);
        }
    }

    private void publishIfDone(String world, DoubleAdder total, AtomicInteger counted,
                               AtomicInteger outstanding) {
        // Only the call that brings the count to zero publishes, so each refresh publishes exactly
        // once.
        if (outstanding.decrementAndGet() != 0) return;
        int n = counted.get();
        // With no loaded chunk sampled, the value falls back to neutral 1.0.
        multipliers.put(world, n == 0 ? 1.0 : total.sum() / n);
    }

    /**
     * Offset from a player's chunk for the given index, walking outward in a
     * square spiral ring by ring. Index 0 (or less) is the player's own chunk.
     */
    static int[] spiralOffset(int index) {
        if (index <= 0) return new int[]{0, 0};
        // Ring r covers indices (2r-1)² to (2r+1)²-1; for example, index 5 is in ring 1 and index
        // 9 in ring 2.
        int ring = (int) Math.ceil((Math.sqrt(index + 1.0) - 1.0) / 2.0);
        int prev = (2 * ring - 1) * (2 * ring - 1);
        // Example: index 5 gives prev 1, pos 4, side 2, so side 2 with dx -1 and dz 1.
        int pos = index - prev;
        int side = 2 * ring;
        int dx;
        int dz;
        switch (pos / side) {
            case 0 -> { dx = ring; dz = -ring + 1 + pos % side; }
            case 1 -> { dx = ring - 1 - pos % side; dz = ring; }
            case 2 -> { dx = -ring; dz = ring - 1 - pos % side; }
            default -> { dx = -ring + 1 + pos % side; dz = -ring; }
        }
        return new int[]{dx, dz};
    }

    /**
     * Complexity weight of one chunk: base cost plus the configured cost of
     * each matching tile entity.
     */
    private double weightOf(Chunk chunk) {
        double weight = config.complexityDefaultWeight;
        try {
            // false means tile entities are read without loading block snapshots.
            for (BlockState state : chunk.getTileEntities(false)) {
                Double extra = config.complexityWeights.get(
                        state.getType().name().toUpperCase(Locale.ROOT));
                if (extra != null) weight += extra;
            }
        } catch (Throwable ignored) {
            // Keep whatever weight was gathered so far.
        }
        return weight;
    }

    public void forget(String worldName) {
        multipliers.remove(worldName);
        sampleCursor.remove(worldName);
    }

    /** Human-readable summary of a world's multiplier. */
    public String describe(String worldName) {
        if (!config.complexityWeightingEnabled) return "off";
        return String.format(Locale.ROOT, "%.2fx", multiplierFor(worldName));
    }
}
