// Stand-in for Paper's org.bukkit.Chunk (see README).
package org.bukkit;

import org.bukkit.block.BlockState;

public interface Chunk {

    int getX();

    int getZ();

    World getWorld();

    BlockState[] getTileEntities(boolean useSnapshot);
}
