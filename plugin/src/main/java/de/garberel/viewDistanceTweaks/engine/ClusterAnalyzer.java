package de.garberel.viewDistanceTweaks.engine;

import de.garberel.viewDistanceTweaks.config.VdtConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Works out a density bonus for a world whose players are packed together
 * in one spot.
 */
public final class ClusterAnalyzer {

    private final VdtConfig config;

    public ClusterAnalyzer(VdtConfig config) {
        this.config = config;
    }

    /**
     * Density bonus for one world. Zero when scaling is off or there is no
     * cluster of at least the configured player threshold.
     *
     * Scaled by the share of the world's players that are in the largest
     * cluster, capped at the configured maximum bonus.
     */
    public int bonusFor(List<PlayerSnapshot.Snap> players) {
        if (!config.densityScalingEnabled) return 0;
        // Fewer players in total than the threshold can never form a big enough cluster, so the
        // search is skipped.
        if (players.size() < config.densityClusterPlayerThreshold) return 0;

        int largestCluster = largestClusterSize(players);
        if (largestCluster < config.densityClusterPlayerThreshold) return 0;

        // Example: 6 of 10 players clustered with max bonus 4 gives round(2.4) = 2.
        double share = (double) largestCluster / players.size();
        int bonus = (int) Math.round(config.densityMaxBonus * share);
        // The clamp guards against a negative or out-of-range configured maximum.
        return Math.max(0, Math.min(bonus, config.densityMaxBonus));
    }

    /**
     * Size of the biggest group of players connected by straight-line distance
     * between chunks. Single-linkage, so a chain of players each within the
     * radius of the last counts as one cluster.
     */
    private int largestClusterSize(List<PlayerSnapshot.Snap> players) {
        int n = players.size();
        int[] chunkX = new int[n];
        int[] chunkZ = new int[n];
        for (int i = 0; i < n; i++) {
            chunkX[i] = players.get(i).chunkX();
            chunkZ[i] = players.get(i).chunkZ();
        }

        int radius = config.densityClusterRadius;
        // Squared distances avoid sqrt; the radius is in chunks and the edge is inclusive.
        int radiusSq = radius * radius;

        boolean[] visited = new boolean[n];
        int largest = 0;
        for (int i = 0; i < n; i++) {
            if (visited[i]) continue;

            Set<Integer> group = new HashSet<>();
            // Each index is pushed at most once because it is marked visited when pushed, so n
            // slots are enough.
            int[] stack = new int[n];
            int top = 0;
            stack[top++] = i;
            visited[i] = true;

            while (top > 0) {
                int cur = stack[--top];
                group.add(cur);
                // Comparing against every player makes this O(n²) per world.
                for (int j = 0; j < n; j++) {
                    if (visited[j]) continue;
                    int dx = chunkX[cur] - chunkX[j];
                    int dz = chunkZ[cur] - chunkZ[j];
                    if (dx * dx + dz * dz <= radiusSq) {
                        visited[j] = true;
                        stack[top++] = j;
                    }
                }
            }
            largest = Math.max(largest, group.size());
        }
        return largest;
    }
}
