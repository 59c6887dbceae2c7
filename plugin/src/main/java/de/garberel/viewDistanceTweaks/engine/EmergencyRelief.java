package de.garberel.viewDistanceTweaks.engine;

import de.garberel.viewDistanceTweaks.config.VdtConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * The measure that goes beyond the distances: when a world runs at its configured minimum and
 * the server is STILL above the decrease threshold, weather is cleared and the daylight cycle is
 * frozen in that world (each part only if configured).
 *
 * <p>Leaving relief uses the recovery threshold, and everything that was changed is put back as
 * it was found when relief engaged.
 */
public final class EmergencyRelief {

    /** The daylight-cycle gamerule, or null when the server exposes none. */
    private static final GameRule<Boolean> DAYLIGHT_CYCLE = resolveDaylightCycle();

    @SuppressWarnings("unchecked")
    private static GameRule<Boolean> resolveDaylightCycle() {
        try {
            // getByName may be absent or return null on some server versions. Either case falls
            // through to the constant lookup below.
            GameRule<Boolean> byName = (GameRule<Boolean>) GameRule.getByName("doDaylightCycle");
            if (byName != null) {
                return byName;
            }
        } catch (Throwable ignored) {
            // no lookup by name - fall through to the GameRules constant
        }
        try {
            // Looked up by reflection so the class still loads on servers that lack GameRules.
            return (GameRule<Boolean>) Class.forName("org.bukkit.GameRules")
                    .getField("ADVANCE_TIME").get(null);
        } catch (Throwable ignored) {
            return null; // no daylight cycle to suspend on this server
        }
    }

    private final Plugin plugin;
    private final VdtConfig config;

    private final Set<String> active = new HashSet<>();
    /**
     * Keyed by world name. Entries exist only for worlds whose part was engaged, so restore()
     * changes only what engage() changed.
     */
    private final Map<String, Boolean> originalDaylight = new HashMap<>();
    private final Map<String, Boolean> originalStorm = new HashMap<>();
    private final Map<String, Boolean> originalThunder = new HashMap<>();

    public EmergencyRelief(Plugin plugin, VdtConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    public boolean isActive(String worldName) {
        return active.contains(worldName);
    }

    public boolean hasActive() {
        return !active.isEmpty();
    }

    /** Worlds currently in relief - for the diagnostics sample. */
    public Set<String> activeWorlds() {
        return Set.copyOf(active);
    }

    /**
     * Called once per check. Engages relief for the world when it is at minimum, the given MSPT
     * is above the decrease threshold and relief is not already active; restores it once the
     * MSPT has fallen below the recovery threshold. Returns true when this call engaged relief.
     * When relief is disabled, every engaged world is restored.
     */
    public boolean evaluate(World world, boolean atMinimum, double currentMspt) {
        if (!config.reliefEnabled) {
            // Turning relief off at runtime restores every world at the next check, even worlds
            // whose load is still high.
            if (!active.isEmpty()) {
                restoreAll(); // disabled at runtime - put everything back
            }
            return false;
        }
        String name = world.getName();
        boolean overloaded = currentMspt > config.decreaseMsptThreshold;
        // While a world is in relief it is never engaged again. MSPT between the recovery and
        // decrease thresholds keeps it in relief.
        if (active.contains(name)) {
            if (currentMspt < config.reliefRecoverMspt) {
                restore(world);
            }
            return false;
        }
        if (overloaded && atMinimum) {
            engage(world);
            return true;
        }
        return false;
    }

    private void engage(World world) {
        String name = world.getName();
        if (config.reliefClearWeather) {
            originalStorm.put(name, world.hasStorm());
            originalThunder.put(name, world.isThundering());
            // Thunder is cleared before the storm itself.
            world.setThundering(false);
            world.setStorm(false);
        }
        boolean froze = false;
        if (config.reliefFreezeTime && DAYLIGHT_CYCLE != null) {
            Boolean current = world.getGameRuleValue(DAYLIGHT_CYCLE);
            // A null game rule value is stored as true, so restore() turns the daylight cycle back
            // on.
            originalDaylight.put(name, current == null || current);
            world.setGameRule(DAYLIGHT_CYCLE, false);
            froze = true;
        } else if (config.reliefFreezeTime) {
            plugin.getLogger().warning("[" + name + "] freeze-time is enabled but this server exposes "
                    + "no daylight-cycle gamerule - only the weather part of emergency relief is available.");
        }
        active.add(name); // only marked active after the world was changed above
        StringBuilder what = new StringBuilder();
        if (config.reliefClearWeather) what.append("weather cleared");
        if (config.reliefClearWeather && froze) what.append(" and ");
        if (froze) what.append("daylight cycle frozen");
        if (what.isEmpty()) what.append("nothing left to shed");
        plugin.getLogger().warning("[" + name + "] Emergency relief engaged: distances are at minimum and the "
                + "server is still overloaded - " + what + ".");
    }

    /** Restores weather and daylight for one world as they were when relief engaged. */
    public void restore(World world) {
        String name = world.getName();
        // remove() returning false makes repeated or stray restore calls do nothing.
        if (!active.remove(name)) {
            return;
        }
        Boolean storm = originalStorm.remove(name);
        Boolean thunder = originalThunder.remove(name);
        // Storm is restored before thunder. This is the reverse of engage().
        if (storm != null) world.setStorm(storm);
        if (thunder != null) world.setThundering(thunder);
        Boolean daylight = originalDaylight.remove(name);
        if (daylight != null && DAYLIGHT_CYCLE != null) {
            world.setGameRule(DAYLIGHT_CYCLE, daylight);
        }
        plugin.getLogger().info("[" + name + "] Emergency relief lifted: weather and daylight cycle restored.");
    }

    /** Recovery check using the same MSPT value for every world in relief. */
    public void releaseRecovered(double currentMspt) {
        releaseRecovered(currentMspt, world -> currentMspt);
    }

    /**
     * Per-world recovery check: each active world is restored as soon as its own MSPT is below
     * the recovery threshold. Worlds that are no longer loaded are judged by the global MSPT and
     * only dropped from tracking.
     */
    public void releaseRecovered(double globalMspt, ToDoubleFunction<World> msptOf) {
        if (active.isEmpty()) {
            return;
        }
        // Iterates over a copy because restore() and forget() remove names from active during the
        // loop.
        for (String name : Set.copyOf(active)) {
            World world = plugin.getServer().getWorld(name);
            // No MSPT exists for an unloaded world, so the global value decides whether it is
            // dropped.
            double mspt = world == null ? globalMspt : msptOf.applyAsDouble(world);
            if (mspt < config.reliefRecoverMspt) {
                if (world != null) {
                    restore(world);
                }
                // Unloaded meanwhile: nothing to restore, just stop tracking it.
                else {
                    forget(name);
                }
            }
        }
    }

    /** Drops a world from relief without touching it (already gone from the server). */
    private void forget(String name) {
        active.remove(name);
        originalStorm.remove(name);
        originalThunder.remove(name);
        originalDaylight.remove(name);
    }

    /** Restores every engaged world. */
    public void restoreAll() {
        // Iterates over a copy because restore() and forget() remove names from active.
        for (String name : Set.copyOf(active)) {
            World world = plugin.getServer().getWorld(name);
            if (world != null) {
                restore(world);
            } else {
                forget(name);
            }
        }
    }
}
