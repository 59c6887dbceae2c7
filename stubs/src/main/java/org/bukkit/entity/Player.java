// Stand-in for Paper's org.bukkit.entity.Player (see README).
package org.bukkit.entity;

import java.time.Duration;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender, OfflinePlayer {

    int getPing();

    int getClientViewDistance();

    Duration getIdleDuration();

    int getViewDistance();

    void setViewDistance(int viewDistance);

    int getSimulationDistance();

    void setSimulationDistance(int simulationDistance);
}
