// Stand-in for Paper's org.bukkit.event.world.ChunkPopulateEvent (see README).
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkPopulateEvent extends ChunkEvent {

    public ChunkPopulateEvent(Chunk chunk) {
        super(chunk);
    }
}
