/* Part of the stand-in (stubs/) of the game: the game's HugeRedMushroomFeature. */
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

public class HugeRedMushroomFeature implements Feature<Void> {
    public static final MapCodec<HugeRedMushroomFeature> CODEC = MapCodec.unit(HugeRedMushroomFeature::new);

    /** A huge red mushroom on the ground of the origin's column: a stem of 4 or 5 blocks under a dome of red mushroom blocks; none off dirt. */
    @Override public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        BlockPos base = new BlockPos(origin.getX(), level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, origin.getX(), origin.getZ()), origin.getZ());
        int height = 4 + random.nextInt(2);
        if (!level.getBlockState(base.below()).is(BlockTags.DIRT) || base.getY() + height + 1 > level.getMaxY()) return false;
        for (int dy = 0; dy < height; dy++) level.setBlock(base.above(dy), Blocks.MUSHROOM_STEM.defaultBlockState(), 2);
        for (int dy = height - 1; dy <= height; dy++) {
            int radius = dy < height ? 2 : 1;
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                BlockPos cap = base.offset(dx, dy, dz);
                if ((dy == height || Math.abs(dx) == radius || Math.abs(dz) == radius) && (Math.abs(dx) < radius || Math.abs(dz) < radius) && level.isEmptyBlock(cap))
                    level.setBlock(cap, Blocks.RED_MUSHROOM_BLOCK.defaultBlockState(), 2);
            }
        }
        return true;
    }

    @Override public MapCodec<HugeRedMushroomFeature> codec() { return CODEC; }
}
