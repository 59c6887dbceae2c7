package de.garberel.viewDistanceTweaks.engine;

import de.garberel.viewDistanceTweaks.config.VdtConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Tracks per-player ping by reading {@link Player#getPing()}. Persistent
 * high ping for N consecutive samples flags the player as "ping-throttled".
 *
 * <h2>Stability filter</h2>
 * <p>Single-sample spikes shouldn't flap a player into and out of throttled
 * state. The tracker only flips to "throttled" after
 * {@link VdtConfig#pingChecksBeforeThrottle} consecutive samples at or above
 * {@link VdtConfig#pingThresholdMs}, and flips back after one sample below.</p>
 */
public final class PingTracker {

    private final VdtConfig config;

    /** consecutive high-ping samples per player; cleared on quit. */
    private final Map<UUID, Integer> badStreak = new ConcurrentHashMap<>();

    PingTracker(VdtConfig config) {
        this.config = config;
    }

    /**
     * Samples an active player's ping. Returns true iff the player has been at
     * or above {@link VdtConfig#pingThresholdMs} for
     * {@link VdtConfig#pingChecksBeforeThrottle} consecutive samples.
     *
     * <p>Always returns false if the feature is disabled.</p>
     */
    boolean sample(Player player) {
        if (!config.pingThrottleEnabled) return false;
        int ping;
        try {
            ping = player.getPing();
        } catch (Throwable t) {
            // Ping not available on this server.
            return false;
        }
        UUID id = player.getUniqueId();
        if (ping >= config.pingThresholdMs) {
            // merge atomically starts the count at 1 or increments it, so concurrent samples for
            // one player are not lost.
            int streak = badStreak.merge(id, 1, Integer::sum);
            // Stays true on every later high sample, since the streak keeps growing past the
            // threshold.
            return streak >= config.pingChecksBeforeThrottle;
        }
        // One sample below the threshold resets the streak entirely, so throttling ends
        // immediately.
        badStreak.remove(id);
        return false;
    }

    void forget(UUID id) {
        badStreak.remove(id);
    }
}
