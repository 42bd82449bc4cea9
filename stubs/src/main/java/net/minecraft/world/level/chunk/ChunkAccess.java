/* Part of the stand-in (stubs/) of the game: a chunk, still generating or full. */
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class ChunkAccess {
    public abstract ChunkStatus getPersistedStatus();
    public abstract ChunkPos getPos();
    public abstract ServerLevel getLevel();
}
