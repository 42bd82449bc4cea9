/* Part of the stand-in (stubs/) of the game: a chunk and its neighbours while the chunk's features run. */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public class WorldGenRegion implements WorldGenLevel {
    public boolean isWithinWriteZone(BlockPos pos) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public ServerLevel getLevel() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public RegistryAccess registryAccess() { return RegistryAccess.GLOBAL; }
    @Override public boolean addFreshEntity(Entity entity) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public BlockState getBlockState(BlockPos pos) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public int getMinY() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public int getMaxY() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public int getHeight() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public int getSeaLevel() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public Holder<Biome> getBiome(BlockPos pos) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public ChunkAccess getChunk(BlockPos pos) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    @Override public boolean ensureCanWrite(BlockPos pos) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
}
