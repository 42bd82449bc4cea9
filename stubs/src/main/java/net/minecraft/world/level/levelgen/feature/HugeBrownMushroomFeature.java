/* Part of the stand-in (stubs/) of the game: the game's HugeBrownMushroomFeature. */
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

public class HugeBrownMushroomFeature implements Feature<Void> {
    public static final MapCodec<HugeBrownMushroomFeature> CODEC = MapCodec.unit(HugeBrownMushroomFeature::new);

    /** A huge brown mushroom on the ground of the origin's column: a stem of 4 or 5 blocks under a flat 7 by 7 cap of brown mushroom blocks; none off dirt. */
    @Override public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        BlockPos base = new BlockPos(origin.getX(), level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, origin.getX(), origin.getZ()), origin.getZ());
        int height = 4 + random.nextInt(2);
        if (!level.getBlockState(base.below()).is(BlockTags.DIRT) || base.getY() + height + 1 > level.getMaxY()) return false;
        for (int dy = 0; dy < height; dy++) level.setBlock(base.above(dy), Blocks.MUSHROOM_STEM.defaultBlockState(), 2);
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            BlockPos cap = base.offset(dx, height, dz);
            if ((Math.abs(dx) < 3 || Math.abs(dz) < 3) && level.isEmptyBlock(cap)) level.setBlock(cap, Blocks.BROWN_MUSHROOM_BLOCK.defaultBlockState(), 2);
        }
        return true;
    }

    @Override public MapCodec<HugeBrownMushroomFeature> codec() { return CODEC; }
}
