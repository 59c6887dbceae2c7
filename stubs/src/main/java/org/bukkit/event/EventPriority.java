// Stand-in for Paper's org.bukkit.event.EventPriority (see README).
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
