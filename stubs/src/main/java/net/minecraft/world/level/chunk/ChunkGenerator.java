/* Part of the stand-in (stubs/) of the game: what shapes a level's terrain. */
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {}
