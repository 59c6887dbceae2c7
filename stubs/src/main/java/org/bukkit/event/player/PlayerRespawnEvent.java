// Stand-in for Paper's org.bukkit.event.player.PlayerRespawnEvent (see README).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {

    public PlayerRespawnEvent(Player who) {
        super(who);
    }
}
