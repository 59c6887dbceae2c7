// Stand-in for Paper's org.bukkit.WorldBorder (see README).
package org.bukkit;

public interface WorldBorder {

    double getSize();

    void setSize(double newSize);

    Location getCenter();
}
