/* Part of the stand-in (stubs/) of the game: the game's TreeFeature. */
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A fixed small oak on the column's surface with no configuration, unlike the game's TreeFeature,
 * which builds at the origin from a TreeConfiguration.
 */
public class TreeFeature implements Feature<Void> {
    public static final MapCodec<TreeFeature> CODEC = MapCodec.unit(TreeFeature::new);

    /** A small oak on the ground of the origin's column: a trunk of 4 or 5 logs, leaves round its top; none off dirt. */
    @Override public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        BlockPos base = new BlockPos(origin.getX(), level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, origin.getX(), origin.getZ()), origin.getZ());
        int height = 4 + random.nextInt(2);
        if (!level.getBlockState(base.below()).is(BlockTags.DIRT) || base.getY() + height + 1 > level.getMaxY()) return false;
        for (int dy = height - 2; dy <= height; dy++) {
            int radius = dy < height ? 2 : 1;
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                BlockPos leaf = base.offset(dx, dy, dz);
                if ((Math.abs(dx) < radius || Math.abs(dz) < radius) && level.isEmptyBlock(leaf)) level.setBlock(leaf, Blocks.OAK_LEAVES.defaultBlockState(), 2);
            }
        }
        for (int dy = 0; dy < height; dy++) level.setBlock(base.above(dy), Blocks.OAK_LOG.defaultBlockState(), 2);
        return true;
    }

    @Override public MapCodec<TreeFeature> codec() { return CODEC; }
}
