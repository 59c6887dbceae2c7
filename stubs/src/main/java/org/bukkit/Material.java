// Stand-in for Paper's org.bukkit.Material: the block entities the host can place.
package org.bukkit;

public enum Material {
    CHEST,
    BARREL,
    HOPPER,
    FURNACE,
    BLAST_FURNACE,
    SMOKER,
    SPAWNER,
    BEACON,
    BREWING_STAND,
    DISPENSER,
    DROPPER,
    SIGN
}
