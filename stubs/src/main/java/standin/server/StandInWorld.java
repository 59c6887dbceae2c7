// Stand-in server (replaces the Paper/Folia host, see README): a world with generated and loaded chunks.
package standin.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkPopulateEvent;

/**
 * Simulates a world whose chunks are entries in maps: tick loads or generates the chunks within
 * players' view distances, and getChunkAt and getChunkAtAsync add others on demand. Each chunk has
 * a seeded random mob count and a list of placed materials, from which the cached entity, tile and
 * chunk counts are recomputed.
 */
final class StandInWorld implements World {

    /** Loaded chunks that no player holds are unloaded this often (ticks), as a chunk without a ticket would be. */
    private static final int UNLOAD_INTERVAL = 100;

    private final StandInServer server;
    private final String name;
    private final Environment environment;
    private final UUID uid = UUID.randomUUID();
    private final long seed;
    /** Every chunk ever generated, by key; changed on the main thread only. */
    private final Map<Long, StandInChunk> generated = new ConcurrentHashMap<>();
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>();
    private final Location spawn;
    private final Border border = new Border();
    private volatile int viewDistance = 10;
    private volatile int simulationDistance = 10;
    private volatile boolean storm;
    private volatile boolean thundering;
    /** Loaded-chunk figures, refreshed on the main thread and readable from any thread. */
    private volatile int loadedCount;
    private volatile int entityCount;
    private volatile int tileCount;
    boolean areaDirty = true;

    StandInWorld(StandInServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.seed = name.hashCode();
        this.spawn = new Location(this, 0.5, 64, 0.5);
        rules.put(GameRule.DO_DAYLIGHT_CYCLE, true);
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    /** The chunk, generated first (with its events) when it never was. Main thread only. */
    StandInChunk generate(int x, int z) {
        StandInChunk chunk = generated.get(key(x, z));
        if (chunk != null) return chunk;
        // Terrain decides how many mobs live there: a pseudo-random draw seeded by world and position.
        int mobs = new Random(seed * 31 + key(x, z)).nextInt(4);
        chunk = new StandInChunk(x, z, mobs);
        generated.put(key(x, z), chunk);
        loaded.add(key(x, z));
        server.getPluginManager().callEvent(new ChunkLoadEvent(chunk, true));
        server.getPluginManager().callEvent(new ChunkPopulateEvent(chunk));
        refreshCounts();
        return chunk;
    }

    /** Loads an existing chunk (event with isNewChunk false); null when it was never generated. */
    StandInChunk load(int x, int z) {
        StandInChunk chunk = generated.get(key(x, z));
        if (chunk != null && loaded.add(key(x, z))) {
            server.getPluginManager().callEvent(new ChunkLoadEvent(chunk, false));
            refreshCounts();
        }
        return chunk;
    }

    /** Keeps the chunks within each player's view distance loaded; unloads the rest now and then. */
    void tick(long tick) {
        if (!areaDirty && tick % UNLOAD_INTERVAL != 0) return;
        areaDirty = false;
        Set<Long> held = new HashSet<>();
        for (Player p : getPlayers()) {
            int cx = p.getLocation().getBlockX() >> 4;
            int cz = p.getLocation().getBlockZ() >> 4;
            int r = Math.min(p.getViewDistance(), ((StandInPlayer) p).clientViewDistance);
            for (int x = cx - r; x <= cx + r; x++) {
                for (int z = cz - r; z <= cz + r; z++) {
                    held.add(key(x, z));
                    if (generated.containsKey(key(x, z))) load(x, z);
                    else generate(x, z);
                }
            }
        }
        // Chunks leave the loaded set only here, all at once on multiples of UNLOAD_INTERVAL and
        // with no ChunkUnloadEvent, unlike Bukkit, which fires that event for each chunk it
        // unloads.
        if (tick % UNLOAD_INTERVAL == 0) loaded.retainAll(held);
        refreshCounts();
    }

    void refreshCounts() {
        int entities = getPlayers().size();
        int tiles = 0;
        for (long k : loaded) {
            StandInChunk c = generated.get(k);
            entities += c.mobs;
            tiles += c.tiles.size();
        }
        loadedCount = loaded.size();
        entityCount = entities;
        tileCount = tiles;
    }

    void placeTiles(int x, int z, Material material, int count) {
        StandInChunk chunk = generate(x, z);
        for (int i = 0; i < count; i++) chunk.tiles.add(material);
        refreshCounts();
    }

    int generatedCount() {
        return generated.size();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override
    public List<Entity> getEntities() {
        // Only players are returned, though getEntityCount also counts each chunk's mobs, unlike
        // Bukkit, which lists every entity in the world.
        return new ArrayList<>(getPlayers());
    }

    @Override
    public int getEntityCount() {
        return entityCount;
    }

    @Override
    public int getTickableTileEntityCount() {
        return tileCount;
    }

    @Override
    public int getChunkCount() {
        return loadedCount;
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return loaded.stream().map(generated::get).toArray(Chunk[]::new);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loaded.contains(key(x, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        StandInChunk chunk = load(x, z);
        return chunk != null ? chunk : generate(x, z);
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        // Completed on the main thread on the next tick, as Paper completes chunk loads.
        server.onMainThread(() -> {
            StandInChunk chunk = load(x, z);
            if (chunk == null && gen) chunk = generate(x, z);
            future.complete(chunk);
        });
        return future;
    }

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public int getViewDistance() {
        return viewDistance;
    }

    @Override
    public void setViewDistance(int viewDistance) {
        if (viewDistance < 2 || viewDistance > 32) throw new IllegalArgumentException("View distance " + viewDistance + " is out of range of [2, 32]");
        this.viewDistance = viewDistance;
        for (Player p : getPlayers()) ((StandInPlayer) p).worldDistancesChanged();
        areaDirty = true;
    }

    @Override
    public int getSimulationDistance() {
        return simulationDistance;
    }

    @Override
    public void setSimulationDistance(int simulationDistance) {
        if (simulationDistance < 2 || simulationDistance > 32) throw new IllegalArgumentException("Simulation distance " + simulationDistance + " is out of range of [2, 32]");
        this.simulationDistance = simulationDistance;
    }

    @Override
    public boolean hasStorm() {
        return storm;
    }

    @Override
    public void setStorm(boolean hasStorm) {
        this.storm = hasStorm;
        if (!hasStorm) thundering = false;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
        if (thundering) storm = true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // A rule that was never set gives null in this stub, unlike Bukkit, which gives the rule's
        // value, its default when untouched.
        return (T) rules.get(rule);
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        if (rule == null || newValue == null) return false;
        rules.put(rule, newValue);
        return true;
    }

    /** A generated chunk: its mobs and the block entities placed in it. */
    final class StandInChunk implements Chunk {

        private final int x;
        private final int z;
        private final int mobs;
        private final List<Material> tiles = new CopyOnWriteArrayList<>();

        StandInChunk(int x, int z, int mobs) {
            this.x = x;
            this.z = z;
            this.mobs = mobs;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return StandInWorld.this;
        }

        @Override
        public BlockState[] getTileEntities(boolean useSnapshot) {
            // The useSnapshot argument is ignored, and each state holds only its material, with
            // none of the position a Bukkit block state has.
            return tiles.stream().map(m -> (BlockState) () -> m).toArray(BlockState[]::new);
        }
    }

    private final class Border implements WorldBorder {

        private volatile double size = 59_999_968;

        @Override
        public double getSize() {
            return size;
        }

        @Override
        public void setSize(double newSize) {
            this.size = newSize;
        }

        @Override
        public Location getCenter() {
            return new Location(StandInWorld.this, 0, 0, 0);
        }
    }
}
