package de.garberel.viewDistanceTweaks.engine;

import de.garberel.viewDistanceTweaks.config.VdtConfig;

import java.lang.reflect.Method;
import java.time.Duration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Decides whether a player should count as "AFK" for throttling purposes.
 *
 *  - EssentialsX installed and enabled: ask its {@code User#isAfk()}.
 *  - Otherwise, or once that lookup has failed: Paper's idle timer, compared
 *    against the configured AFK time in minutes.
 *
 * EssentialsX is resolved reflectively so it stays a soft dependency and no
 * Essentials jar is needed at compile time.
 */
public final class AfkTracker {

    private final Plugin    plugin;
    private final VdtConfig config;

    private Object essentials;          // com.earth2me.essentials.Essentials
    private Method essGetUser;          // Essentials#getUser(Player)
    private Method userIsAfk;           // User#isAfk()
    private boolean essentialsBroken = false;

    public AfkTracker(Plugin plugin, VdtConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** Re-probes EssentialsX. */
    public void hookEssentials() {
        // Clearing both the handle and the broken flag lets a reload recover from an earlier
        // failure.
        essentials       = null;
        essentialsBroken = false;

        if (!config.afkUseEssentials) return;

        Plugin ess = Bukkit.getPluginManager().getPlugin("Essentials");
        if (ess == null || !ess.isEnabled()) return;

        try {
            // Both methods are looked up before the handle is stored, so a partial lookup never
            // leaves the handle set.
            essGetUser = ess.getClass().getMethod("getUser", Player.class);
            userIsAfk  = Class.forName("com.earth2me.essentials.User").getMethod("isAfk");
            essentials = ess;
            plugin.getLogger().info("AFK throttling: using EssentialsX AFK state.");
        } catch (Throwable t) {
            // API could not be resolved; run on Paper's idle timer alone.
            plugin.getLogger().info("AFK throttling: EssentialsX found but its AFK API could not be resolved ("
                    + t.getClass().getSimpleName() + ") - falling back to Paper's idle timer.");
        }
    }

    /** Whether this player is currently AFK and should be throttled. */
    public boolean isAfk(Player player) {
        if (!config.afkThrottleEnabled) return false;

        // The handle is the only guard, since it is set only after both methods resolved.
        if (essentials != null && !essentialsBroken) {
            try {
                Object user = essGetUser.invoke(essentials, player);
                // A null user skips the answer and falls through to the idle timer.
                if (user != null) return (boolean) userIsAfk.invoke(user);
            } catch (Throwable t) {
                // Don't hammer a broken API every call
                essentialsBroken = true;
                plugin.getLogger().warning("AFK throttling: EssentialsX AFK lookup failed ("
                        + t + ") - using Paper's idle timer from now on.");
            }
        }

        try {
            Duration idle = player.getIdleDuration();
            // Whole minutes only: with a limit of 5, an idle time of 4m59s is not AFK yet.
            return idle != null && idle.toMinutes() >= config.afkTimeMinutes;
        } catch (Throwable t) {
            // Any failure of the idle lookup counts as not AFK, so nobody is throttled by mistake.
            return false;
        }
    }

    public boolean isUsingEssentials() { return essentials != null && !essentialsBroken; }
}
