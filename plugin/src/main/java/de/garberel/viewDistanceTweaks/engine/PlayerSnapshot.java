package de.garberel.viewDistanceTweaks.engine;

import de.garberel.viewDistanceTweaks.util.SchedulerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Per-player snapshot of world, chunk position, AFK state, ping-throttle state
 * and client view distance, so the engine can read counts without Bukkit calls
 * during scoring.
 *
 * <p><b>Threading.</b> Each player's refresh is wrapped in
 * {@link SchedulerAdapter#runForPlayerNow(Player, Runnable)} so the Bukkit
 * player APIs are read on the player's own thread.</p>
 */
public final class PlayerSnapshot {

    private final SchedulerAdapter scheduler;
    private final AfkTracker afkTracker;
    private final PingTracker pingTracker;

    /**
     * Per-player snapshot entry; looked up by UUID.
     */
    public record Snap(UUID id, String world, int chunkX, int chunkZ,
                boolean afk, boolean pingThrottled, int clientViewDistance) {}

    private final Map<UUID, Snap> snaps = new ConcurrentHashMap<>();

    public PlayerSnapshot(SchedulerAdapter scheduler,
                          AfkTracker afkTracker,
                          PingTracker pingTracker) {
        this.scheduler = scheduler;
        this.afkTracker = afkTracker;
        this.pingTracker = pingTracker;
    }

    /**
     * Refresh the snapshot: drops entries of players who are gone and schedules
     * one update per online player.
     */
    public void refresh() {
        // Drop entries for players who left the server.
        snaps.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);

        for (Player player : Bukkit.getOnlinePlayers()) {
            // The update may run later on the player's thread, so the snapshot can briefly lag the
            // pass that scheduled it.
            scheduler.runForPlayerNow(player, () -> {
                // Guards against the player leaving between scheduling and execution, which would
                // otherwise re-add a removed entry.
                if (!player.isOnline()) return;
                try {
                    Location loc = player.getLocation();
                    // Each put replaces the whole record, so readers never see a mix of old and
                    // new fields for one player.
                    snaps.put(player.getUniqueId(), new Snap(
                            player.getUniqueId(),
                            loc.getWorld().getName(),
                            loc.getBlockX() >> 4,
                            loc.getBlockZ() >> 4,
                            afkTracker.isAfk(player),
                            pingTracker.sample(player),
                            clientViewDistanceOf(player)));
                } catch (Throwable ignored) {
                    // Race with disconnect — next refresh drops the entry.
                }
            });
        }
    }

    /**
     * The player's client view distance (chunks) via
     * {@link Player#getClientViewDistance()}. Values outside 2..32, or a failing
     * call, resolve to 0.
     */
    private static int clientViewDistanceOf(Player player) {
        try {
            int reported = player.getClientViewDistance();
            // 0 means "no usable value", so it never wins in maxClientViewDistance.
            return (reported >= DistanceEngine.MIN_DISTANCE
                    && reported <= DistanceEngine.MAX_DISTANCE) ? reported : 0;
        } catch (Throwable notPaper) {
            return 0;
        }
    }

    /**
     * The largest tracked client view distance among players in {@code worldName},
     * or 0 when no one there reports one.
     */
    public int maxClientViewDistance(String worldName) {
        int max = 0;
        for (Snap s : snaps.values()) {
            if (s.world().equals(worldName) && s.clientViewDistance() > max) max = s.clientViewDistance();
        }
        return max;
    }

    /** All players currently tracked in {@code worldName}. Empty list if none. */
    public List<Snap> inWorld(String worldName) {
        List<Snap> out = new ArrayList<>();
        for (Snap s : snaps.values()) if (s.world().equals(worldName)) out.add(s);
        return out;
    }

    public int countIn(String worldName) {
        int n = 0;
        for (Snap s : snaps.values()) if (s.world().equals(worldName)) n++;
        return n;
    }

    public int countAfk() {
        int n = 0;
        for (Snap s : snaps.values()) if (s.afk()) n++;
        return n;
    }

    /**
     * Returns null for untracked players, so callers must handle absence.
     */
    public String worldOf(UUID id) {
        Snap s = snaps.get(id);
        return s == null ? null : s.world();
    }

    public boolean isAfk(UUID id) {
        Snap s = snaps.get(id);
        return s != null && s.afk();
    }

    public int countPingThrottled() {
        int n = 0;
        for (Snap s : snaps.values()) if (s.pingThrottled()) n++;
        return n;
    }

    public boolean isPingThrottled(UUID id) {
        Snap s = snaps.get(id);
        return s != null && s.pingThrottled();
    }

    /** Drop a player's snapshot and ping streak on quit so a stale {@link Snap}
     * doesn't linger until the next refresh. */
    public void forget(UUID id) {
        snaps.remove(id);
        // The ping streak is cleared too, so a rejoining player starts from zero high samples.
        pingTracker.forget(id);
    }

    /**
     * Drops all snapshot entries.
     */
    public void clear() {
        // Ping streaks are left as they are; only the snapshot entries are dropped.
        snaps.clear();
    }
}
