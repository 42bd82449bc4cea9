/* Part of the stand-in (stubs/) of the game: a fully generated chunk in a live level. */
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class LevelChunk extends ChunkAccess {
    @Override public ChunkStatus getPersistedStatus() { return ChunkStatus.FULL; }
    @Override public ChunkPos getPos() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public ServerLevel getLevel() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
}
