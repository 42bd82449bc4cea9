/* Part of the stand-in (stubs/) of the game: the game's HugeRedMushroomFeature. */
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class HugeRedMushroomFeature implements Feature<Void> {
    public static final MapCodec<HugeRedMushroomFeature> CODEC = MapCodec.unit(HugeRedMushroomFeature::new);

    @Override public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        throw new UnsupportedOperationException("R4: tree and huge mushroom replacement");
    }

    @Override public MapCodec<HugeRedMushroomFeature> codec() { return CODEC; }
}
