// Stand-in for Paper/Folia's io.papermc.paper.threadedregions.scheduler.ScheduledTask (see README).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {

    Plugin getOwningPlugin();

    boolean isRepeatingTask();

    boolean isCancelled();

    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        ALREADY_EXECUTED
    }
}
