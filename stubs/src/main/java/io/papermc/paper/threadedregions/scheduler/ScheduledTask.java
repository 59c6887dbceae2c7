// Stand-in for Paper/Folia's io.papermc.paper.threadedregions.scheduler.ScheduledTask (see README).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        ALREADY_EXECUTED
    }
}
