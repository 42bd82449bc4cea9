/* Part of the stand-in (stubs/) of the game: a level as features see it while they generate or commit. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface WorldGenLevel extends ServerLevelAccessor {
    int getMinY();
    /** The highest block y, inclusive. */
    int getMaxY();
    int getHeight();
    int getSeaLevel();
    int getHeight(Heightmap.Types type, int x, int z);
    Holder<Biome> getBiome(BlockPos pos);
    ChunkAccess getChunk(BlockPos pos);
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    boolean ensureCanWrite(BlockPos pos);
    boolean addFreshEntity(Entity entity);

    default boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinY() || pos.getY() > getMaxY(); }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
}
