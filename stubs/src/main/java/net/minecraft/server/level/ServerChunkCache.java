/*
 * Part of the stand-in (stubs/) of the game: a level's chunks. A chunk is first terrain only, then
 * its features run over its 3x3 neighbours, and it becomes full once all its neighbours ran
 * theirs. Tickets hold full chunks within their radius and lapse after their type's timeout (0:
 * never); full chunks that no ticket holds are saved and unloaded each tick. Chunks are saved in
 * region/X.Z.dat as gzip NBT {status, palette, blocks, block_entities, entities}.
 */
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
    private record Ticket(TicketType type, ChunkPos pos, int radius, long expires) {
        boolean holds(ChunkPos chunk) { return Math.abs(chunk.x() - pos.x()) <= radius && Math.abs(chunk.z() - pos.z()) <= radius; }
    }

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final Path regionFolder;
    private final Map<ChunkPos, ChunkAccess> chunks = new HashMap<>();
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, Path regionFolder) { this.level = level; this.generator = generator; this.regionFolder = regionFolder; }

    public ChunkGenerator getGenerator() { return generator; }

    /** The chunk if it is loaded and full; never loads one. */
    public LevelChunk getChunkNow(int x, int z) { return chunks.get(new ChunkPos(x, z)) instanceof LevelChunk full ? full : null; }

    /** The full chunk, read or generated as needed. */
    public LevelChunk getChunk(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        if (stored(pos) instanceof LevelChunk full) return full;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) features(new ChunkPos(x + dx, z + dz));
        LevelChunk full = ((ProtoChunk) chunks.get(pos)).toFull();
        chunks.put(pos, full);
        return full;
    }

    /** The chunk generated at least to that status: NOISE is terrain only, FEATURES has run its features, FULL is full. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        // The load flag is ignored, so a missing chunk is always read or generated; the game
        // returns null when load is false and the chunk is not present at that status.
        if (status == ChunkStatus.FULL) return getChunk(x, z);
        if (status == ChunkStatus.FEATURES) features(new ChunkPos(x, z));
        return stored(new ChunkPos(x, z));
    }

    /** The chunk in memory, else read from its file, else new terrain. */
    private ChunkAccess stored(ChunkPos pos) {
        ChunkAccess chunk = chunks.get(pos);
        if (chunk == null) chunk = read(pos);
        if (chunk == null) { chunk = new ProtoChunk(level, pos); generator.fillTerrain(chunk); }
        chunks.put(pos, chunk);
        return chunk;
    }

    private void features(ChunkPos pos) {
        // Generation in this stub has only NOISE, FEATURES and FULL, each done at once on the
        // calling thread, where the game passes chunks through many more statuses, largely on
        // worker threads.
        if (!(stored(pos) instanceof ProtoChunk proto) || proto.getPersistedStatus() != ChunkStatus.NOISE) return;
        Map<ChunkPos, ChunkAccess> region = new LinkedHashMap<>();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            ChunkPos near = new ChunkPos(pos.x() + dx, pos.z() + dz);
            region.put(near, stored(near));
        }
        proto.setPersistedStatus(ChunkStatus.FEATURES);
        generator.applyFeatures(new WorldGenRegion(level, pos, region), pos);
    }

    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius, type.timeout() == 0 ? Long.MAX_VALUE : level.getServer().getTickCount() + type.timeout()));
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) getChunk(pos.x() + dx, pos.z() + dz);
        // The chunks are already full here, so the future is returned complete; in the game it
        // completes later, once loading finishes.
        return CompletableFuture.completedFuture(null);
    }

    /** Removes one ticket of that type, position and radius. */
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (Ticket ticket : tickets) if (ticket.type() == type && ticket.pos().equals(pos) && ticket.radius() == radius) { tickets.remove(ticket); return; }
    }

    /** Whether the chunk is full and a ticket holds it two chunks inside its radius (a radius 2 ticket: its centre); only there are its entities loaded. */
    public boolean entitiesLoaded(ChunkPos pos) {
        return getChunkNow(pos.x(), pos.z()) != null && tickets.stream().anyMatch(ticket -> Math.abs(pos.x() - ticket.pos().x()) <= ticket.radius() - 2 && Math.abs(pos.z() - ticket.pos().z()) <= ticket.radius() - 2);
    }

    public boolean isSavedFull(ChunkPos pos) {
        try {
            Path file = file(pos);
            return Files.exists(file) && NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getStringOr("status", "").equals("full");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Lapses tickets past their timeout, then saves and unloads the full chunks no ticket holds. */
    public void tick() {
        long now = level.getServer().getTickCount();
        tickets.removeIf(ticket -> ticket.expires() <= now);
        Set<ChunkPos> unheld = new HashSet<>();
        for (Map.Entry<ChunkPos, ChunkAccess> entry : chunks.entrySet())
            if (entry.getValue() instanceof LevelChunk && tickets.stream().noneMatch(ticket -> ticket.holds(entry.getKey()))) unheld.add(entry.getKey());
        for (ChunkPos pos : unheld) write(chunks.remove(pos));
    }

    public void saveAll() { chunks.values().forEach(this::write); }

    /**
     * Each chunk gets its own gzip NBT file here, unlike the game, which packs 32 by 32 chunks
     * into each region .mca file.
     */
    private Path file(ChunkPos pos) { return regionFolder.resolve(pos.x() + "." + pos.z() + ".dat"); }

    private void write(ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        tag.putString("status", chunk.getPersistedStatus().name().toLowerCase(java.util.Locale.ROOT));
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        int height = level.getHeight();
        int[] blocks = new int[16 * 16 * height];
        int index = 0;
        for (int y = level.getMinY(); y <= level.getMaxY(); y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++)
            blocks[index++] = palette.computeIfAbsent(chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z)), ignored -> palette.size());
        ListTag states = new ListTag();
        palette.keySet().forEach(state -> states.add(BlockState.CODEC.encodeStart(NbtOps.INSTANCE, state).getOrThrow()));
        tag.put("palette", states);
        tag.put("blocks", new IntArrayTag(blocks));
        ListTag blockEntities = new ListTag();
        chunk.blockEntities().values().forEach(entity -> blockEntities.add(entity.saveWithFullMetadata()));
        tag.put("block_entities", blockEntities);
        // Entities are stored inside the chunk's own file here, where the game keeps them in a
        // separate entities folder.
        ListTag entities = new ListTag();
        for (Entity entity : chunk.entities()) if (entity.getVehicle() == null) entities.add(entity.saveWithPassengers());
        tag.put("entities", entities);
        try {
            Files.createDirectories(regionFolder);
            NbtIo.writeCompressed(tag, file(chunk.getPos()));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private ChunkAccess read(ChunkPos pos) {
        Path file = file(pos);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            List<BlockState> palette = new ArrayList<>();
            for (Tag state : tag.getListOrEmpty("palette")) palette.add(BlockState.CODEC.parse(NbtOps.INSTANCE, state).getOrThrow());
            int[] blocks = tag.getIntArray("blocks").orElseThrow();
            BlockState[] states = new BlockState[blocks.length];
            for (int i = 0; i < blocks.length; i++) states[i] = palette.get(blocks[i]);
            Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
            for (Tag raw : tag.getListOrEmpty("block_entities")) {
                CompoundTag entity = (CompoundTag) raw;
                BlockPos at = new BlockPos(entity.getIntOr("x", 0), entity.getIntOr("y", 0), entity.getIntOr("z", 0));
                int index = ((at.getY() - level.getMinY()) * 16 + (at.getZ() & 15)) * 16 + (at.getX() & 15);
                BlockEntity loaded = BlockEntity.loadStatic(at, states[index], entity, level.registryAccess());
                if (loaded != null) blockEntities.put(at, loaded);
            }
            List<Entity> entities = new ArrayList<>();
            for (Tag raw : tag.getListOrEmpty("entities")) {
                Entity entity = EntityType.loadEntityRecursive((CompoundTag) raw, level, new EntitySpawnRequest(EntitySpawnReason.LOAD, false), value -> value);
                if (entity != null) addWithPassengers(entity, entities);
            }
            ChunkStatus status = ChunkStatus.valueOf(tag.getStringOr("status", "").toUpperCase(java.util.Locale.ROOT));
            return status == ChunkStatus.FULL ? new LevelChunk(level, pos, states, blockEntities, entities)
                    : new ProtoChunk(level, pos, states, blockEntities, entities, status);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static void addWithPassengers(Entity entity, List<Entity> into) {
        into.add(entity);
        for (Entity passenger : entity.getPassengers()) addWithPassengers(passenger, into);
    }
}
