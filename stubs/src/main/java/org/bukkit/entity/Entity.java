// Stand-in for Paper's org.bukkit.entity.Entity (see README).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    EntityScheduler getScheduler();
}
