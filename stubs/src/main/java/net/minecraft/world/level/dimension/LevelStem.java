/* Part of the stand-in (stubs/) of the game: a configured dimension. */
package net.minecraft.world.level.dimension;

public record LevelStem(int minY, int height, int seaLevel) {}
