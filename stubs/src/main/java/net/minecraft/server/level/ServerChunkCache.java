/* Part of the stand-in (stubs/) of the game: a level's loaded chunks and the tickets that hold them. */
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public LevelChunk getChunkNow(int x, int z) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    /** Whether the chunk has been saved to disk as a full chunk. */
    public boolean isSavedFull(ChunkPos pos) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
}
