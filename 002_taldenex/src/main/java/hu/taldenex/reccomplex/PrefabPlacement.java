/*
 * Loads authored structure prefabs from bundled NBT files, checks each one against a JSON catalog
 * of SHA-256 digests and local bounds, and pastes it into a level through the QuarkPending request
 * queue. A caller first uses enqueue, which stores the resource, digest and rotation in a payload
 * along with rotated bounds worked out from the catalog alone. register installs a handler: its
 * validate recomputes both values, and its commit runs paste. A paste surveys every target block
 * and decodes every entity before it touches the world. It then claims a reservation, rechecks
 * that nothing has changed, and only then writes blocks, block entity data and entities, while
 * decoded templates are shared through a small cache and outcomes are tallied in COUNTS.
 */
package hu.taldenex.reccomplex;

import com.google.gson.JsonParser;

import hu.dmek.structureauthority.AuxiliaryReservations;
import hu.dmek.structureauthority.StructureAuthority;
import hu.taldenex.quark.QuarkPending;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

public final class PrefabPlacement {
    /**
     * One non-void block of a template, in template-local coordinates; data is a private copy of
     * its block entity tag, or null when the cell has none.
     */
    public record Cell(BlockPos local, BlockState state, CompoundTag data) {}
    /**
     * An authored entity: local is its exact position, localAnchor is the block taken from the
     * entry's blockPos list, and data is its full tag including the id.
     */
    public record Actor(Vec3 local, BlockPos localAnchor, CompoundTag data) {}
    /**
     * A validated template whose digest and localBounds load has proved equal to the catalog
     * header for the same resource.
     */
    public record Template(String digest, List<Cell> cells, List<Actor> actors, BoundingBox localBounds) {}
    /**
     * Catalog entry for one resource; localBounds covers all cells, entity blocks and anchors, so
     * rotated bounds can be computed without reading the NBT.
     */
    private record Header(String digest, BoundingBox localBounds, List<Vec3> actors) {}

    /**
     * Built once when the class initializes, so a missing or malformed catalog makes the whole
     * class unusable rather than failing one prefab at a time.
     */
    private static final Map<String, Header> HEADERS = headers();

    /**
     * write_bounds holds six ints in minX, minY, minZ, maxX, maxY, maxZ order, matching the
     * BoundingBox constructor, and actor_positions holds x, y, z triples. A resource listed twice
     * keeps its last entry, because the HashMap put overwrites the first.
     */
    private static Map<String, Header> headers() {
        try (var stream = PrefabPlacement.class.getResourceAsStream("/reccomplex/prefab-catalog.json")) {
            if (stream == null) throw new IllegalStateException("Missing immutable prefab headers");
            var root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            var headers = new HashMap<String, Header>();
            for (var element : root.getAsJsonArray("entries")) {
                var entry = element.getAsJsonObject();
                var bounds = entry.getAsJsonArray("write_bounds");
                var actors = new ArrayList<Vec3>();
                for (var actor : entry.getAsJsonArray("actor_positions")) {
                    var point = actor.getAsJsonArray();
                    actors.add(new Vec3(point.get(0).getAsDouble(), point.get(1).getAsDouble(), point.get(2).getAsDouble()));
                }
                headers.put(entry.get("resource").getAsString(), new Header(entry.get("sha256").getAsString(), new BoundingBox(
                        bounds.get(0).getAsInt(), bounds.get(1).getAsInt(), bounds.get(2).getAsInt(), bounds.get(3).getAsInt(), bounds.get(4).getAsInt(), bounds.get(5).getAsInt()
                ), List.copyOf(actors)));
            }
            // The returned map is immutable, so it can be shared without locking.
            return Map.copyOf(headers);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Every public entry point goes through here, so a resource absent from the catalog fails with
     * IllegalArgumentException before any file is read.
     */
    private static Header header(String resource) {
        var result = HEADERS.get(resource);
        if (result == null) throw new IllegalArgumentException("Unknown frozen prefab " + resource);
        return result;
    }

    public static String digest(String resource) {
        return header(resource).digest();
    }

    /**
     * A planned block write; before is the state seen during the survey and is compared again just
     * before writing.
     */
    private record Write(BlockPos pos, BlockState before, BlockState after, CompoundTag tile) {}
    // Least-recently-used cache of decoded templates, bounded in size.
    private static final int TEMPLATE_CACHE_LIMIT = 12;
    /**
     * With access order, each get moves its entry to the end, and the eldest entry is dropped once
     * a 13th is added. The synchronized wrapper runs the whole loader passed to computeIfAbsent
     * while it holds the map's lock, so concurrent loads wait for one another.
     */
    private static final Map<String, Template> CACHE = Collections.synchronizedMap(new LinkedHashMap<String, Template>(16, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Template> eldest) { return size() > TEMPLATE_CACHE_LIMIT; }
    });
    /**
     * Outcome counters keyed by name, such as enqueued, committed, committed_<resource> or
     * rejected_<reason>; each is created on its first increment.
     */
    public static final Map<String, LongAdder> COUNTS = new ConcurrentHashMap<>();
    private static void count(String name) { COUNTS.computeIfAbsent(name, ignored -> new LongAdder()).increment(); }
    /**
     * Returns 0 so paste paths can return it directly as zero blocks written; a successful paste
     * never returns 0, because templates always have at least one cell.
     */
    private static int reject(String reason) { count("rejected_" + reason); return 0; }
    private static final TagKey<Block> AUDITED_NATURAL_TERRAIN = TagKey.create(Registries.BLOCK, Identifier.parse("quark:natural_terrain"));
    /**
     * The pattern admits only lowercase letters, digits, underscores and slashes, so a name can
     * carry no dots or extension; for example, village/house_1 becomes
     * /data/reccomplex/structure/prefabs/village/house_1.nbt.
     */
    private static String path(String name) {
        if (!name.matches("[a-z0-9_/]+")) throw new IllegalArgumentException("Invalid frozen prefab name");
        return "/data/reccomplex/structure/prefabs/" + name + ".nbt";
    }
    /**
     * The level is used only for its registry access when palette states are decoded. Any failure
     * in the loader is rethrown as IllegalStateException, and because computeIfAbsent stores
     * nothing when its function throws, a bad prefab is read again, and fails again, on every
     * call.
     */
    public static Template load(WorldGenLevel level, String resource) {
        return CACHE.computeIfAbsent(resource, key -> {
            try (var stream = PrefabPlacement.class.getResourceAsStream(path(key))) {
                if (stream == null) throw new IllegalArgumentException("Missing frozen original prefab " + key);
                var bytes = stream.readAllBytes();
                // Hashes the raw compressed bytes, not the decoded tag, so the result is compared
                // with the catalog's sha256 of the file itself.
                var digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                // The accounter limits the read to a 64 MiB NBT budget.
                var root = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(64 * 1024 * 1024));
                var palette = new ArrayList<BlockState>();
                for (var raw : root.getListOrEmpty("palette")) {
                    var tag = (CompoundTag)raw;
                    var id = tag.getStringOr("id", "");
                    if (!BuiltInRegistries.BLOCK.containsKey(Identifier.parse(id))) throw new IllegalArgumentException("Unbound palette " + id);
                    var state = BlockState.CODEC.parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
                    // An air state decoded from a non-air id is treated as a decoding fallback,
                    // and the palette entry is rejected.
                    if (state.isAir() && !id.equals("minecraft:air")) throw new IllegalArgumentException("Air fallback " + id);
                    palette.add(state);
                }
                var cells = new ArrayList<Cell>();
                var seen = new HashSet<BlockPos>();
                for (var raw : root.getListOrEmpty("blocks")) {
                    var block = (CompoundTag)raw;
                    var posTag = block.getListOrEmpty("pos");
                    // Missing coordinates default to 0.
                    var pos = new BlockPos(posTag.getIntOr(0, 0), posTag.getIntOr(1, 0), posTag.getIntOr(2, 0));
                    if (!seen.add(pos)) throw new IllegalArgumentException("Duplicate authored write " + pos);
                    // A missing state index becomes -1, which makes palette.get throw and fails
                    // the whole load.
                    var state = palette.get(block.getIntOr("state", -1));
                    // Structure void cells are skipped; jigsaw and structure
                    // blocks are rejected.
                    if (state.is(Blocks.STRUCTURE_VOID)) continue;
                    if (state.is(Blocks.JIGSAW) || state.is(Blocks.STRUCTURE_BLOCK)) throw new IllegalArgumentException("Unconsumed helper " + key + " " + pos);
                    // The tile tag is copied, so later edits cannot reach the parsed root.
                    CompoundTag tile = block.contains("nbt") ? block.getCompoundOrEmpty("nbt").copy() : null;
                    if (tile != null && !state.hasBlockEntity()) throw new IllegalArgumentException("Unexpected tile " + key + " " + pos);
                    cells.add(new Cell(pos, state, tile));
                }
                // A prefab with no remaining cells, such as one made only of structure void, is
                // rejected, as is one with more than 650,000 cells.
                if (cells.isEmpty() || cells.size() > 650_000) throw new IllegalArgumentException("Invalid complete prefab size");
                var actors = new ArrayList<Actor>();
                for (var raw : root.getListOrEmpty("entities")) {
                    var entity = (CompoundTag)raw;
                    var posTag = entity.getListOrEmpty("pos");
                    var data = entity.getCompoundOrEmpty("nbt").copy();
                    // A missing id becomes the empty string, so an entity entry without one fails
                    // the load.
                    var id = data.getStringOr("id", "");
                    if (!BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse(id))) throw new IllegalArgumentException("Unbound original actor " + id);
                    var anchor = entity.getListOrEmpty("blockPos");
                    actors.add(new Actor(new Vec3(posTag.getDoubleOr(0,0), posTag.getDoubleOr(1,0), posTag.getDoubleOr(2,0)), new BlockPos(anchor.getIntOr(0,0), anchor.getIntOr(1,0), anchor.getIntOr(2,0)), data));
                }
                // The footprint holds each cell, the block containing each entity's position and
                // each anchor, so these bounds cover every point that paste later checks against
                // the request bounds.
                var footprint = new ArrayList<BlockPos>();
                for (var cell : cells) footprint.add(cell.local());
                for (var actor : actors) {
                    footprint.add(BlockPos.containing(actor.local()));
                    footprint.add(actor.localAnchor());
                }
                // orElseThrow cannot fire here, since cells was checked to be non-empty.
                var bounds = BoundingBox.encapsulatingPositions(footprint).orElseThrow();
                // Digest and bounds must match the catalog header before the
                // template is cached.
                var header = header(key);
                if (!digest.equals(header.digest()) || !bounds.equals(header.localBounds())) throw new IllegalStateException("Immutable prefab header mismatch " + key);
                return new Template(digest, List.copyOf(cells), List.copyOf(actors), bounds);
            } catch (Exception exception) { throw new IllegalStateException("Invalid immutable RC prefab " + key, exception); }
        });
    }

    /**
     * Rotates about the template's zero point with no mirror, then shifts by the world origin; for
     * example, CLOCKWISE_90 maps local (0, 64, 2) to (-2, 64, 0) before the offset.
     */
    private static BlockPos transform(BlockPos local, Rotation rotation, BlockPos origin) { return StructureTemplate.transform(local, Mirror.NONE, rotation, BlockPos.ZERO).offset(origin); }
    /**
     * Continuous counterpart of the block transform; the 1 minus terms keep a point inside the
     * image of its block. For example, local (0.5, 64, 2.5) under CLOCKWISE_90 becomes (-1.5, 64,
     * 0.5), which lies in block (-2, 64, 0), the image of cell (0, 64, 2).
     */
    private static Vec3 transform(Vec3 local, Rotation rotation, BlockPos origin) {
        Vec3 rotated = switch (rotation) {
            case NONE -> local;
            case CLOCKWISE_90 -> new Vec3(1 - local.z, local.y, local.x);
            case CLOCKWISE_180 -> new Vec3(1 - local.x, local.y, 1 - local.z);
            case COUNTERCLOCKWISE_90 -> new Vec3(local.z, local.y, 1 - local.x);
        };
        return rotated.add(origin.getX(), origin.getY(), origin.getZ());
    }
    /**
     * Transforms the eight corners of the catalog bounds and encloses them, which is exact for
     * quarter turns. Entity points are added on their own, because a whole-number coordinate can
     * fall one block outside: with minZ 0, an entity at z 0.0 under CLOCKWISE_90 lands at x 1.0,
     * while the box's corner maps to x 0.
     */
    public static BoundingBox bounds(WorldGenLevel level, String resource, BlockPos origin, Rotation rotation) {
        var header = header(resource);
        BoundingBox local = header.localBounds();
        var points = new ArrayList<BlockPos>();
        for (var x : new int[]{local.minX(), local.maxX()})
            for (var y : new int[]{local.minY(), local.maxY()})
                for (var z : new int[]{local.minZ(), local.maxZ()})
                    points.add(transform(new BlockPos(x, y, z), rotation, origin));
        for (var actor : header.actors()) points.add(BlockPos.containing(transform(actor, rotation, origin)));
        return BoundingBox.encapsulatingPositions(points).orElseThrow();
    }
    /**
     * Bounds come from the catalog alone, so enqueueing never reads or caches the template; the
     * digest placed in the payload is the catalog value that paste compares against the loaded
     * file.
     */
    public static boolean enqueue(WorldGenLevel level, String resource, BlockPos origin, long seed, Rotation rotation) {
        var header = header(resource);
        var payload = new CompoundTag();
        payload.putString("resource", resource);
        payload.putString("sha256", header.digest());
        payload.putString("rotation", rotation.name());
        // QuarkPending decides whether to accept; here the result only drives the counters.
        boolean accepted = QuarkPending.enqueue(level, "reccomplex:prefab", origin, seed, payload, bounds(level, resource, origin, rotation));
        count(accepted ? "enqueued" : "enqueue_rejected");
        return accepted;
    }

    public static void register() {
        SourcePlacement.register();
        // The handler recomputes everything from the payload, so a request whose digest, origin or
        // bounds no longer match the catalog fails validation.
        QuarkPending.registerKind("reccomplex:prefab", new QuarkPending.Handler() {
            @Override public boolean validate(ServerLevel level, QuarkPending.Request request) {
                var payload = request.payload();
                // A missing or unknown rotation name makes valueOf throw instead of returning
                // false.
                var rotation = Rotation.valueOf(payload.getStringOr("rotation", ""));
                // Loading here also fills the cache, and a prefab that fails to load throws rather
                // than returning false.
                return load(level, payload.getStringOr("resource", "")).digest().equals(payload.getStringOr("sha256", ""))
                        && bounds(level, payload.getStringOr("resource", ""), request.origin(), rotation).equals(request.bounds());
            }
            @Override public int commit(ServerLevel level, QuarkPending.Request request) { return paste(level, request); }
        });
    }

    /**
     * Target states a paste may overwrite: air, replaceable states, common overworld and nether
     * terrain such as stone, dirt, ores, logs, leaves, sand and ice, and anything in the
     * quark:natural_terrain tag.
     */
    private static boolean natural(BlockState state) {
        return state.isAir() || state.is(BlockTags.GRASS_BLOCKS) || state.canBeReplaced()
                || state.is(AUDITED_NATURAL_TERRAIN)
                || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(Tags.Blocks.ORES) || state.is(BlockTags.DIRT)
                || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.SAND) || state.is(Blocks.RED_SAND) || state.is(Blocks.CLAY)
                || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE)
                || state.is(Blocks.BLUE_ICE) || state.is(Blocks.TUFF) || state.is(Blocks.CALCITE)
                || state.is(Blocks.DRIPSTONE_BLOCK) || state.is(Blocks.POINTED_DRIPSTONE)
                || state.is(Blocks.BASALT) || state.is(Blocks.BLACKSTONE) || state.is(Blocks.SOUL_SAND)
                || state.is(Blocks.SOUL_SOIL) || state.is(Blocks.MAGMA_BLOCK);
    }

    private static int paste(ServerLevel level, QuarkPending.Request request) {
        // Ordinary placements have no resolved source cells and never overwrite fluids.
        return pasteResolved(level, request, Map.of(), false);
    }

    /**
     * sourceCells maps packed BlockPos longs to the state each position must still hold once the
     * reservation is taken; allowFluid lets targets that contain fluid be overwritten.
     */
    static int pasteResolved(ServerLevel level, QuarkPending.Request request,
                             Map<Long, BlockState> sourceCells, boolean allowFluid) {
        return pastePrepared(level, request, sourceCells, allowFluid, true);
    }

    /** Pastes without claiming a structure reservation; fluid targets are never overwritten. */
    static int pasteDecoration(ServerLevel level, QuarkPending.Request request, Map<Long, BlockState> sourceCells) {
        return pastePrepared(level, request, sourceCells, false, false);
    }

    /**
     * Runs in three phases. First, a read-only survey builds every write and decodes every entity;
     * next, a reservation is taken and the source cells and targets are rechecked; only then come
     * the mutations. Any rejection before the writes leaves the world unchanged and returns 0;
     * otherwise the result is the number of blocks written.
     */
    private static int pastePrepared(ServerLevel level, QuarkPending.Request request,
                                     Map<Long, BlockState> sourceCells, boolean allowFluid,
                                     boolean reserve) {
        var payload = request.payload();
        var resource = payload.getStringOr("resource", "");
        var template = load(level, resource);
        var rotation = Rotation.valueOf(payload.getStringOr("rotation", ""));
        // These bounds come from the request, which validate checked against the recomputed
        // rotated bounds.
        var bounds = request.bounds();
        // Recheck the template digest and admission before any mutation.
        if (!QuarkPending.admitting(level) || !template.digest().equals(payload.getStringOr("sha256", ""))) return reject("digest_or_admission");
        // Overlap with a protected feature rejects the paste before any target is surveyed.
        if (StructureAuthority.abyssalFeatureConflict(level, bounds)) return reject("protected_structure");
        var writes = new ArrayList<Write>();
        for (var cell : template.cells()) {
            var target = transform(cell.local(), rotation, request.origin());
            // Every target must be within build height, inside the request bounds and writable
            // according to QuarkPending; a single failing cell rejects the whole paste.
            if (level.isOutsideBuildHeight(target) || !bounds.isInside(target) || !QuarkPending.canWrite(level, target)) return reject("write_admission");
            var before = level.getBlockState(target);
            // Targets holding a block entity, or an unbreakable state shown by a negative destroy
            // speed, are never overwritten.
            if (before.hasBlockEntity() || level.getBlockEntity(target) != null || before.getDestroySpeed(level, target) < 0) return reject("existing_tile_or_unbreakable");
            // Fluid targets are only accepted with allowFluid; otherwise the
            // target must be natural terrain.
            if (!allowFluid && !before.getFluidState().isEmpty()
                    || !(natural(before) || allowFluid && !before.getFluidState().isEmpty())) return reject("existing_non_natural");
            // States turn with the template, so directional properties follow the rotation.
            var after = cell.state().rotate(rotation);
            // The natural_floor placeholder keeps a solid target as it is; otherwise it becomes
            // netherrack in the Nether or dirt elsewhere.
            if (after.is(VillageContent.blocks.get("natural_floor").get())) after = before.isSolidRender() ? before : (level.dimension() == Level.NETHER ? Blocks.NETHERRACK : Blocks.DIRT).defaultBlockState();
            // Each paste works on its own copy, so the cached template's tag is never changed.
            CompoundTag tile = cell.data() == null ? null : cell.data().copy();
            if (tile != null && tile.contains("rc_inventory")) {
                // Authored inventories are resolved by the village processor
                // before the block entity is decoded.
                var authored = new StructureTemplate.StructureBlockInfo(target, after, tile);
                tile = VillageProcessor.INSTANCE.processBlock(level, request.origin(), BlockPos.ZERO, cell.local(), authored, new StructurePlaceSettings()).nbt();
            }
            if (tile != null) {
                tile.putInt("x", target.getX()); tile.putInt("y", target.getY()); tile.putInt("z", target.getZ());
                // Mixing the request seed with the packed position gives each container a distinct
                // loot roll that repeats for the same request.
                if (tile.contains("LootTable")) tile.putLong("LootTableSeed", request.seed() ^ target.asLong());
                // Trial decode to check the tile fits the target state.
                var blockEntity = BlockEntity.loadStatic(target, after, tile, level.registryAccess());
                // A failed decode, or a block entity type that does not accept the rotated state,
                // rejects the paste before anything is written.
                if (blockEntity == null || !blockEntity.getType().isValid(after)) return reject("tile_decode");
            }
            writes.add(new Write(target, before, after, tile));
        }
        var actors = new ArrayList<Entity>();
        for (var actor : template.actors()) {
            // Every actor must fit the bounds and decode, or the whole
            // placement is rejected.
            var actorPosition = BlockPos.containing(transform(actor.local(), rotation, request.origin()));
            var actorAnchor = transform(actor.localAnchor(), rotation, request.origin());
            if (!bounds.isInside(actorPosition) || !QuarkPending.canWrite(level, actorPosition)
                    || !bounds.isInside(actorAnchor) || !QuarkPending.canWrite(level, actorAnchor)) return reject("actor_bounds");
            // Decoding creates the entity but does not add it to the level; that happens only
            // after all blocks are written.
            var decoded = decodeActor(level, actor, rotation, request.origin());
            if (decoded == null) return reject("actor_decode");
            actors.add(decoded);
        }
        // Reserve the footprint before the first block is written; decoration
        // pastes skip the reservation.
        var reservation = reserve
                ? AuxiliaryReservations.reserveFullyGenerated(level, "reccomplex:" + resource, bounds)
                : Optional.<AuxiliaryReservations.Entry>empty();
        // A reserving paste stops here if no reservation was granted; decoration pastes pass
        // through with an empty Optional.
        if (reserve && reservation.isEmpty()) return reject("reservation");
        // Source cells are checked after the reservation, so a change made between the survey and
        // the claim is caught.
        for (var entry : sourceCells.entrySet()) {
            var current = BlockPos.of(entry.getKey());
            if (!level.getBlockState(current).equals(entry.getValue())
                    || level.getBlockEntity(current) != null || !QuarkPending.canWrite(level, current)) {
                if (reserve) AuxiliaryReservations.complete(level.getServer(), reservation.orElseThrow().id());
                return reject("source_changed_after_reservation");
            }
        }
        for (var write : writes) {
            // Every target must still hold the state surveyed above.
            if (!level.getBlockState(write.pos()).equals(write.before())
                    || level.getBlockEntity(write.pos()) != null || !QuarkPending.canWrite(level, write.pos())) {
                if (reserve) AuxiliaryReservations.complete(level.getServer(), reservation.orElseThrow().id());
                return reject("stale_after_reservation");
            }
        }
        // Flag 2 sends the change to clients without neighbour updates. All blocks are placed
        // before any tile is loaded, so every block entity exists when its data arrives.
        for (var write : writes) level.setBlock(write.pos(), write.after(), 2);
        for (var write : writes) if (write.tile() != null) {
            // Load the tile data into the block entity created by setBlock.
            var blockEntity = level.getBlockEntity(write.pos());
            // Throws rather than rejecting, because blocks have already been written at this
            // point.
            if (blockEntity == null) throw new IllegalStateException("RC generated tile missing at " + write.pos());
            var savedTile = write.tile();
            savedTile.putInt("x", write.pos().getX()); savedTile.putInt("y", write.pos().getY()); savedTile.putInt("z", write.pos().getZ());
            if (savedTile.contains("LootTable")) savedTile.putLong("LootTableSeed", request.seed() ^ write.pos().asLong());
            // Problems reported while loading the tag are discarded.
            blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), savedTile));
            blockEntity.setChanged();
        }
        // Entities are added last, together with their passengers.
        for (var actor : actors) level.addFreshEntityWithPassengers(actor);
        // Past the rechecks, the reservation is completed only after all blocks, tiles and entities
        // are in place.
        if (reserve) AuxiliaryReservations.complete(level.getServer(), reservation.orElseThrow().id());
        count(reserve ? "committed" : "decoration_committed"); count("committed_" + resource); return writes.size();
    }

    /**
     * Builds, but does not add to the level, an entity from an authored tag, placed for the given
     * rotation and origin; returns null when the tag fails to load.
     */
    public static Entity decodeActor(ServerLevel level, Actor actor, Rotation rotation, BlockPos origin) {
        var position = transform(actor.local(), rotation, origin);
        var anchor = transform(actor.localAnchor(), rotation, origin);
        var data = actor.data().copy();
        // Stripping identity data means that pasting one template twice does not load two entities
        // with the same stored UUID.
        clearActorIds(data);
        var positionTag = new ListTag();
        positionTag.add(DoubleTag.valueOf(position.x));
        positionTag.add(DoubleTag.valueOf(position.y));
        positionTag.add(DoubleTag.valueOf(position.z));
        data.put("Pos", positionTag);
        // The block_pos entry is rewritten to the transformed anchor only in tags that already
        // carry it.
        if (data.contains("block_pos")) data.putIntArray("block_pos", new int[] {anchor.getX(), anchor.getY(), anchor.getZ()});
        var entity = EntityType.loadEntityRecursive(data, level,
                new EntitySpawnRequest(EntitySpawnReason.STRUCTURE, false), value -> value);
        if (entity == null) return null;
        // rotate returns the entity's yaw turned by the rotation; the mirror term adds whatever
        // Mirror.NONE changes relative to the current yaw.
        float yaw = entity.rotate(rotation) + (entity.mirror(Mirror.NONE) - entity.getYRot());
        // Hanging entities take only the yaw and keep the position loaded from their tag; other
        // entities are moved to the transformed position with the new yaw, and their pitch is
        // kept.
        if (entity instanceof HangingEntity) entity.setYRot(yaw);
        else entity.snapTo(position.x, position.y, position.z, yaw, entity.getXRot());
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
        return entity;
    }

    private static void clearActorIds(CompoundTag data) {
        // Remove identity and leash data, recursively through passengers.
        for (var key : new String[] {"UUID", "UUIDMost", "UUIDLeast", "Leash"}) data.remove(key);
        for (var passengerElement : data.getListOrEmpty("Passengers")) {
            // Entries in Passengers that are not compound tags are skipped.
            if (passengerElement instanceof CompoundTag passenger) clearActorIds(passenger);
        }
    }
}
