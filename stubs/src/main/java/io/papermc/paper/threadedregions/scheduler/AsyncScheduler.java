// Stand-in for Paper/Folia's io.papermc.paper.threadedregions.scheduler.AsyncScheduler (see README).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Paper's AsyncScheduler also has delayed and repeating runs.
 */
public interface AsyncScheduler {

    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);

    void cancelTasks(Plugin plugin);
}
