/* Part of the stand-in (stubs/) of the game: whether a chunk is still generating or full. */
package net.minecraft.world.level.chunk.status;

public enum ChunkType { PROTOCHUNK, LEVELCHUNK }
