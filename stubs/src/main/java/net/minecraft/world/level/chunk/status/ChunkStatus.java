/* Part of the stand-in (stubs/) of the game: how far a chunk's generation has come. */
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus {
    NOISE(ChunkType.PROTOCHUNK), FEATURES(ChunkType.PROTOCHUNK), FULL(ChunkType.LEVELCHUNK);

    private final ChunkType type;

    ChunkStatus(ChunkType type) { this.type = type; }

    public ChunkType getChunkType() { return type; }
}
