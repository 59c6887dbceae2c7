// Stand-in for Paper's org.bukkit.World (see README).
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {

    String getName();

    UUID getUID();

    Environment getEnvironment();

    List<Player> getPlayers();

    List<Entity> getEntities();

    int getEntityCount();

    int getTickableTileEntityCount();

    int getChunkCount();

    Chunk[] getLoadedChunks();

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);

    Location getSpawnLocation();

    WorldBorder getWorldBorder();

    int getViewDistance();

    void setViewDistance(int viewDistance);

    int getSimulationDistance();

    void setSimulationDistance(int simulationDistance);

    boolean hasStorm();

    void setStorm(boolean hasStorm);

    boolean isThundering();

    void setThundering(boolean thundering);

    <T> T getGameRuleValue(GameRule<T> rule);

    <T> boolean setGameRule(GameRule<T> rule, T newValue);

    /**
     * Bukkit's enum also has CUSTOM, which this stub lacks.
     */
    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
