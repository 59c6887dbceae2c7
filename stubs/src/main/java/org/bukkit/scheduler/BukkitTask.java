// Stand-in for Paper's org.bukkit.scheduler.BukkitTask (see README).
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
