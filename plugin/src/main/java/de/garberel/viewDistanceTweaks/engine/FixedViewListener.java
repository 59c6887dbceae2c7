/*
 * Re-applies each player's view overrides after they join, change world or respawn, and tells the
 * engine to drop its records for players who quit and worlds that unload. Each of the three
 * triggers schedules two delayed runs on the player's own scheduler, and each run first checks
 * that the player is still online.
 */
package de.garberel.viewDistanceTweaks.engine;

import de.garberel.viewDistanceTweaks.util.SchedulerAdapter;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.WorldUnloadEvent;

/**
 * Re-applies the per-player view overrides after join, world change and respawn, and lets the
 * engine forget players on quit and worlds on unload.
 */
public final class FixedViewListener implements Listener {

    private final SchedulerAdapter scheduler;
    private final DistanceEngine engine;

    public FixedViewListener(SchedulerAdapter scheduler, DistanceEngine engine) {
        this.scheduler = scheduler;
        this.engine = engine;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        reapplyShortly(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        reapplyShortly(event.getPlayer());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        reapplyShortly(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quit needs no scheduled run; the engine is told to drop what it keeps under this
        // player's UUID.
        engine.forgetPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        // The engine is told about worlds by name, not by World object.
        engine.forgetWorld(event.getWorld().getName());
    }

    private void reapplyShortly(Player player) {
        // Once on the next tick and again ~1 s later, both scheduled for the player.
        scheduler.runForPlayerLater(player, () -> {
            // The player can leave during the delay, so a run for someone who has gone offline is
            // skipped.
            if (player.isOnline()) {
                engine.applyPerPlayerOverrides(player, true);
            }
        }, 1L);
        scheduler.runForPlayerLater(player, () -> {
            if (player.isOnline()) {
                engine.applyPerPlayerOverrides(player, true);
            }
        }, 20L);
    }
}
