// Stand-in for Paper's org.bukkit.event.Listener (see README).
package org.bukkit.event;

public interface Listener {
}
