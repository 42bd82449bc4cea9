/* Part of the stand-in (stubs/) of the game: a chunk and its 3x3 neighbours while the chunk's features run; the neighbours are the write zone. */
package net.minecraft.server.level;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkPos center;
    private final Map<ChunkPos, ChunkAccess> chunks;

    public WorldGenRegion(ServerLevel level, ChunkPos center, Map<ChunkPos, ChunkAccess> chunks) { this.level = level; this.center = center; this.chunks = chunks; }

    public ChunkPos getCenter() { return center; }

    public boolean isWithinWriteZone(BlockPos pos) {
        return Math.abs((pos.getX() >> 4) - center.x()) <= 1 && Math.abs((pos.getZ() >> 4) - center.z()) <= 1 && !isOutsideBuildHeight(pos);
    }

    /** The region's chunk holding the position; reading beyond the region is an error. */
    @Override public ChunkAccess getChunk(BlockPos pos) {
        ChunkAccess chunk = chunks.get(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        if (chunk == null) throw new IllegalStateException("Requested chunk outside the generation region of " + center + ": " + pos);
        return chunk;
    }

    @Override public ServerLevel getLevel() { return level; }
    @Override public RegistryAccess registryAccess() { return RegistryAccess.GLOBAL; }
    @Override public BlockState getBlockState(BlockPos pos) { return getChunk(pos).getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return getChunk(pos).getBlockEntity(pos); }
    @Override public int getMinY() { return level.getMinY(); }
    @Override public int getMaxY() { return level.getMaxY(); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getSeaLevel() { return level.getSeaLevel(); }
    /**
     * The heightmap type is ignored, and every type gives the chunk's same surface height.
     */
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(new BlockPos(x, 0, z)).surface(x, z); }
    @Override public Holder<Biome> getBiome(BlockPos pos) { return level.getBiome(pos); }
    @Override public boolean ensureCanWrite(BlockPos pos) { return isWithinWriteZone(pos); }

    /**
     * The flags are ignored, so no neighbour updates happen, unlike the game's setBlock.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return isWithinWriteZone(pos) && getChunk(pos).setBlockState(pos, state); }

    @Override public boolean addFreshEntity(Entity entity) {
        getChunk(BlockPos.containing(entity.getX(), entity.getY(), entity.getZ())).entities().add(entity);
        return true;
    }
}
