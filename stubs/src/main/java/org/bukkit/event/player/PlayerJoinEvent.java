// Stand-in for Paper's org.bukkit.event.player.PlayerJoinEvent (see README).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player who) {
        super(who);
    }
}
