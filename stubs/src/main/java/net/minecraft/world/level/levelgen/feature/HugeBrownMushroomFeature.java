/* Part of the stand-in (stubs/) of the game: the game's HugeBrownMushroomFeature. */
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class HugeBrownMushroomFeature implements Feature<Void> {
    public static final MapCodec<HugeBrownMushroomFeature> CODEC = MapCodec.unit(HugeBrownMushroomFeature::new);

    @Override public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        throw new UnsupportedOperationException("R4: tree and huge mushroom replacement");
    }

    @Override public MapCodec<HugeBrownMushroomFeature> codec() { return CODEC; }
}
