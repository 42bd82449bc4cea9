/* Part of the stand-in (stubs/) of the game: a live dimension on the server: its chunks, saved data and entities. */
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final LevelStem stem;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final SavedDataStorage dataStorage;

    /** A level keeping its files in that folder: region/ for chunks, data/ for saved data. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelStem stem, long seed, Path folder) {
        this.server = server; this.dimension = dimension; this.stem = stem; this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, new ChunkGenerator(dimension, seed), folder.resolve("region"));
        this.dataStorage = new SavedDataStorage(folder.resolve("data"), DataFixers.getDataFixer(), RegistryAccess.GLOBAL);
    }

    @Override public ResourceKey<Level> dimension() { return dimension; }
    public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public RegistryAccess registryAccess() { return RegistryAccess.GLOBAL; }
    public long getSeed() { return seed; }
    public SavedDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public boolean areEntitiesLoaded(long chunk) { return chunkSource.entitiesLoaded(ChunkPos.unpack(chunk)); }

    private LevelChunk chunkAt(BlockPos pos) { return chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override public LevelChunk getChunk(BlockPos pos) { return chunkAt(pos); }
    @Override public BlockState getBlockState(BlockPos pos) { return chunkAt(pos).getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return chunkAt(pos).getBlockEntity(pos); }
    /**
     * The flags are ignored: no neighbour updates or client sync happen, unlike the game's
     * setBlock.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return chunkAt(pos).setBlockState(pos, state); }
    @Override public boolean ensureCanWrite(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    @Override public int getMinY() { return stem.minY(); }
    @Override public int getMaxY() { return stem.minY() + stem.height() - 1; }
    @Override public int getHeight() { return stem.height(); }
    @Override public int getSeaLevel() { return stem.seaLevel(); }
    /**
     * The heightmap type is ignored, and every type gives the same surface height.
     */
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return chunkAt(new BlockPos(x, 0, z)).surface(x, z); }
    /**
     * The biome depends only on x and z in this stub, where the game's biomes also vary with
     * height.
     */
    @Override public Holder<Biome> getBiome(BlockPos pos) { return chunkSource.getGenerator().biome(pos.getX(), pos.getZ()); }

    @Override public boolean addFreshEntity(Entity entity) {
        chunkAt(BlockPos.containing(entity.getX(), entity.getY(), entity.getZ())).entities().add(entity);
        return true;
    }

    public void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
        for (Entity passenger : entity.getPassengers()) addFreshEntityWithPassengers(passenger);
    }
}
