package de.garberel.viewDistanceTweaks.engine;

import de.garberel.viewDistanceTweaks.config.VdtConfig;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkPopulateEvent;

/**
 * Detects active chunk generation by counting how many chunks get populated or newly loaded per second in each world.
 * <p>
 * {@link org.bukkit.event.world.ChunkPopulateEvent} fires once a chunk is fully generated. New chunk loads are a second
 * signal. A chunk is counted at most once per window, and a chunk claimed by pre-generation is not counted at all. The
 * per-world rate is sampled once per second (every 20 calls) by {@link #tick()}.
 */
public final class ChunkGenTracker implements Listener {

    private final VdtConfig config;

    /** Chunks counted so far in the current one second window, keyed by world name. */
    private final Map<String, AtomicInteger> currentWindow = new ConcurrentHashMap<>();
    /** The rate of the last full one second window, readable even in a fresh window. */
    private final Map<String, Integer> lastRate = new ConcurrentHashMap<>();
    /**
     * Chunk keys already counted in the current one second window, so a chunk counts once per window no matter how many
     * events it produces. Cleared when the window rolls over.
     */
    private final Set<Long> countedThisWindow = ConcurrentHashMap.newKeySet();
    /** Chunk keys claimed by pre-generation; their next count is skipped. */
    private final Set<Long> preGenClaimed = ConcurrentHashMap.newKeySet();

    private int ticksInWindow = 0;

    public ChunkGenTracker(VdtConfig config) {
        this.config = config;
    }

    /** Fires when a chunk has been fully generated. Counts only, never decides. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onChunkPopulate(ChunkPopulateEvent event) {
        if (!config.chunkGenSafeguardEnabled) return;
        count(event.getChunk());
    }

    /**
     * Fires whenever a chunk is loaded. Only a chunk that is brand new (generated right now, not read from disk)
     * counts as generation.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onChunkLoad(ChunkLoadEvent event) {
        if (!config.chunkGenSafeguardEnabled) return;
        if (!event.isNewChunk()) return;
        count(event.getChunk());
    }

    /**
     * The chunk is marked as counted before the claim is checked, so a claimed chunk also keeps
     * its second event in the same window from counting. The claim itself is used up by the first
     * event that reaches it.
     */
    private void count(Chunk chunk) {
        long k = key(chunk);
        // a chunk may fire both load and populate; count it once per window
        if (!countedThisWindow.add(k)) return;
        // chunks claimed by pre-generation are not counted
        if (preGenClaimed.remove(k)) return;
        // Each world's counter is created on first use and then kept, reset to zero at each
        // rollover, until forget or reset removes it.
        currentWindow.computeIfAbsent(chunk.getWorld().getName(), w -> new AtomicInteger()).incrementAndGet();
    }

    /**
     * A key for one chunk in one world. The coordinate packing is collision free within a world; mixing the world name
     * hash in keeps chunks of different worlds apart. A rare cross world collision would merely suppress one
     * generation count for a moment.
     */
    private static long key(Chunk chunk) {
        return key(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
    }

    private static long key(String worldName, int chunkX, int chunkZ) {
        // Chunk X goes in the upper 32 bits and chunk Z in the lower 32. The mask stops a negative
        // Z from sign-extending over X: X=1, Z=-1 gives 0x00000001_FFFFFFFF.
        long coords = ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
        // Multiplying by the odd 31 and adding a constant are both one-to-one modulo 2^64, even
        // when they overflow, so keys within one world stay distinct.
        return coords * 31L + worldName.hashCode();
    }

    /** Called once per server tick. Rolls the window over every 20 calls and freezes the rates. */
    public void tick() {
        // The window rolls on every 20th call. Because it counts calls, not wall time, a slow
        // server stretches the window past one second.
        if (++ticksInWindow < 20) return;
        ticksInWindow = 0;
        // Rebuilt each rollover, so only worlds that still hold a counter have a rate. A world
        // with no new chunks reports 0.
        lastRate.clear();
        for (Map.Entry<String, AtomicInteger> e : currentWindow.entrySet()) {
            // getAndSet takes the count and zeroes it in one step, so an increment from another
            // thread during rollover lands in exactly one window.
            lastRate.put(e.getKey(), e.getValue().getAndSet(0));
        }
        // a fresh window starts with an empty dedup set, so a chunk still loading next window counts once again
        countedThisWindow.clear();
    }

    /** Chunks per second currently being generated in this world (from the last full one second window). */
    public int getRate(String worldName) {
        return lastRate.getOrDefault(worldName, 0);
    }

    /** Whether active, noticeable chunk generation is happening in this world right now. */
    public boolean isGenerating(String worldName) {
        // The threshold is inclusive: with a threshold of 10, a rate of exactly 10 counts as
        // generating.
        return config.chunkGenSafeguardEnabled && getRate(worldName) >= config.chunkGenPerSecondThreshold;
    }

    /**
     * Whether chunk generation is happening while the server is busy: a high rate only counts when the MSPT is at
     * least {@link VdtConfig#chunkGenMinMspt}.
     */
    public boolean isGenerating(String worldName, double mspt) {
        return isGenerating(worldName) && mspt >= config.chunkGenMinMspt;
    }

    /**
     * Excludes this chunk's next count from detection, so pre-generation's own generation is not mistaken for an
     * outside stressor. A chunk generated by something else under the same claim is undercounted once.
     */
    public void claimForPreGen(String worldName, int chunkX, int chunkZ) {
        // The claim stays until a count for that key uses it up, or until clearPreGenClaims or
        // reset drops it.
        preGenClaimed.add(key(worldName, chunkX, chunkZ));
    }

    /** Drops all pre-generation claims. */
    public void clearPreGenClaims() {
        preGenClaimed.clear();
    }

    /** Forgets a world, so stale rates do not linger under its name. */
    public void forget(String worldName) {
        currentWindow.remove(worldName);
        lastRate.remove(worldName);
    }

    /** Drops all counters, rates and claims. */
    public void reset() {
        currentWindow.clear();
        lastRate.clear();
        countedThisWindow.clear();
        preGenClaimed.clear();
        ticksInWindow = 0;
    }
}
