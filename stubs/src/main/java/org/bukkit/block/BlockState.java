// Stand-in for Paper's org.bukkit.block.BlockState (see README).
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {

    Material getType();
}
