/*
 * Part of the stand-in (stubs/) of the game: the server, run on one thread by whoever drives the
 * host. start reads level.dat, posts ServerAboutToStartEvent before any level data is read, gives a
 * new world its fresh Structure Authority history, loads the Overworld, the Nether and the End and
 * prepares the spawn area; tick adds one to the tick count, lapses tickets, unloads what no ticket
 * holds and posts TickEvent.ServerTickEvent.Post; stop posts ServerStoppingEvent, then saves.
 */
package net.minecraft.server;

import hu.dmek.structureauthority.StructureAuthority;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer {
    private static final TicketType SPAWN = new TicketType(0L, 0);

    private final Path world;
    private final long requestedSeed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private Thread thread;
    private long seed;
    private boolean initialized;
    private int tickCount;

    public record Registries(RegistryAccess.Frozen compositeAccess) {}
    public record WorldOptions(long seed) {}
    public record WorldGenSettings(WorldOptions options) {}
    public interface OverworldData { boolean isInitialized(); }
    public interface WorldData { OverworldData overworldData(); }

    /** A server on that world folder; the seed is used when the folder holds no level.dat yet. */
    public MinecraftServer(Path world, long seed) { this.world = world; this.requestedSeed = seed; }

    public void start(int spawnRadius) {
        thread = Thread.currentThread();
        Path levelDat = world.resolve("level.dat");
        boolean existed = Files.exists(levelDat);
        try {
            Files.createDirectories(world);
            CompoundTag data = existed ? NbtIo.readCompressed(levelDat, NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("Data") : new CompoundTag();
            seed = existed ? data.getLongOr("seed", requestedSeed) : requestedSeed;
            initialized = data.getBooleanOr("initialized", false);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        ServerAboutToStartEvent.BUS.post(new ServerAboutToStartEvent(this));
        // The game itself makes no call into StructureAuthority; this stub calls it directly, and
        // only when level.dat did not exist before start.
        if (!existed) StructureAuthority.recordFresh(this);
        for (ResourceKey<LevelStem> stem : BuiltInRegistries.LEVEL_STEM.registryKeySet()) {
            ResourceKey<Level> dimension = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, stem.identifier());
            levels.put(dimension, new ServerLevel(this, dimension, BuiltInRegistries.LEVEL_STEM.getValue(stem), seed, DimensionType.getStorageFolder(dimension, world)));
        }
        saveLevelDat();
        // The spawn ticket is centred on chunk 0,0 in this stub, where the game centres it on the
        // world's spawn point.
        overworld().getChunkSource().addTicketAndLoadWithRadius(SPAWN, new ChunkPos(0, 0), spawnRadius);
    }

    public void tick() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.getChunkSource().tick();
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(this));
    }

    public void stop() {
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent(this));
        for (ServerLevel level : levels.values()) {
            level.getChunkSource().saveAll();
            level.getDataStorage().saveAndJoin();
        }
        saveLevelDat();
    }

    /**
     * Only the seed and the initialized flag are written, while the game's level.dat holds many
     * more fields.
     */
    private void saveLevelDat() {
        CompoundTag root = new CompoundTag(), data = new CompoundTag();
        data.putLong("seed", seed);
        data.putBoolean("initialized", true);
        root.put("Data", data);
        try {
            NbtIo.writeCompressed(root, world.resolve("level.dat"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public int getTickCount() { return tickCount; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }
    public Path getWorldPath(LevelResource resource) { return world.resolve(resource.id()).normalize(); }
    public Registries registries() { return new Registries(RegistryAccess.GLOBAL); }
    public WorldGenSettings getWorldGenSettings() { return new WorldGenSettings(new WorldOptions(seed)); }
    public WorldData getWorldData() { return () -> () -> initialized; }
    public ReloadableServerRegistries reloadableRegistries() { return new ReloadableServerRegistries(); }
}
