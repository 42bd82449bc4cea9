/* Part of the stand-in (stubs/) of the game: a kind of world-generation feature, placed at a chunk's corner. */
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public interface Feature<C> {
    boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
    MapCodec<? extends Feature<C>> codec();
}
