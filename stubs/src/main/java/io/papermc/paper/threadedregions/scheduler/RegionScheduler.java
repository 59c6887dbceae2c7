// Stand-in for Paper/Folia's io.papermc.paper.threadedregions.scheduler.RegionScheduler (see README).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Paper adds Location overloads and runAtFixedRate; not here.
 */
public interface RegionScheduler {

    void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run);

    ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks);
}
