/*
 * Stages block changes for a generated structure and applies them only if every touched position
 * still holds the natural block it had when first staged. Builders read through get, which sees
 * staged writes first, and record changes with set and block-entity data with tile. Any
 * out-of-range or unwritable access marks the plan invalid rather than throwing. commit checks
 * bounds, protection, staleness and the mode's carving rules. On a live admitting level it also
 * takes a reservation, then writes blocks and fills block entities. Every rejection is counted
 * under a general key and a family key, and returns 0.
 */
package hu.taldenex.quark;

import hu.dmek.structureauthority.AuxiliaryReservations;
import hu.dmek.structureauthority.StructureAuthority;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraftforge.common.Tags;

public final class QuarkPlan {
    public enum Mode { CAVE, SHIP, PLANT }

    private final WorldGenLevel source;
    private final BlockPos origin;
    private final Mode mode;
    private final String family;
    /**
     * The world state of each position at its first staged write, kept in first-write order.
     * commit compares the live world against these values.
     */
    private final Map<BlockPos, BlockState> before = new LinkedHashMap<>();
    /**
     * The latest staged state for each position. A repeated set replaces the value but keeps its
     * original insertion slot, so blocks are placed in first-write order.
     */
    private final Map<BlockPos, BlockState> writes = new LinkedHashMap<>();
    /**
     * Block-entity tags by position; commit applies them only after every block has been placed.
     */
    private final Map<BlockPos, CompoundTag> tiles = new HashMap<>();
    /**
     * Sticky flag. Once any read or write goes out of range, commit always rejects the whole plan.
     */
    private boolean invalid;

    public QuarkPlan(WorldGenLevel level, BlockPos origin, Mode mode) {
        this(level, origin, mode, "generic");
    }

    public QuarkPlan(WorldGenLevel level, BlockPos origin, Mode mode, String family) {
        this.source = level;
        this.origin = origin;
        this.mode = mode;
        this.family = family;
    }

    /**
     * With family "ship" and reason "stale", this counts both rejected_stale and
     * ship_rejected_stale, then returns 0 so commit reports no changed blocks.
     */
    private int reject(String reason) {
        QuarkWorldFeature.count("rejected_" + reason, 1L);
        QuarkWorldFeature.count(family + "_rejected_" + reason, 1L);
        return 0;
    }

    /**
     * While QuarkPending is admitting writes for a live level, it alone decides. During chunk
     * generation, a region's write zone must contain the position. Otherwise the level's own
     * ensureCanWrite applies.
     */
    private boolean writable(BlockPos position) {
        if (source instanceof ServerLevel level && QuarkPending.admitting(level)) {
            return QuarkPending.canWrite(level, position);
        }
        if (source instanceof WorldGenRegion region && !region.isWithinWriteZone(position)) {
            return false;
        }
        return source.ensureCanWrite(position);
    }

    public BlockState get(BlockPos position) {
        BlockState planned = writes.get(position);
        if (planned != null) return planned;
        // An unreadable position invalidates the plan and reads as bedrock, so air checks and
        // carving logic treat it as solid.
        if (source.isOutsideBuildHeight(position) || !writable(position)) {
            invalid = true;
            return Blocks.BEDROCK.defaultBlockState();
        }
        return source.getBlockState(position);
    }
    public boolean air(BlockPos position) { return get(position).isAir(); }

    public void set(BlockPos position, BlockState state) {
        // Writes are limited in count and to 96 blocks horizontally from the origin.
        if (writes.size() >= 100_000 || source.isOutsideBuildHeight(position) ||
                Math.abs(position.getX() - origin.getX()) > 96 ||
                Math.abs(position.getZ() - origin.getZ()) > 96 ||
                !writable(position)) {
            // A refused write is dropped and also poisons the plan, so commit never applies part
            // of a structure.
            invalid = true;
            return;
        }
        // Positions are stored immutable because callers may pass a mutable position that they
        // keep moving.
        BlockPos immutable = position.immutable();
        // putIfAbsent keeps the first observed world state, so repeated writes to one position are
        // still checked against the original block.
        before.putIfAbsent(immutable, source.getBlockState(immutable));
        writes.put(immutable, state);
    }

    public void tile(BlockPos position, CompoundTag tag) {
        // The tag is copied so the caller's later edits do not change what commit loads. A block
        // entity must exist at this position once the writes are done.
        tiles.put(position.immutable(), tag.copy());
    }

    public int size() { return writes.size(); }

    public int commit() {
        if (invalid || writes.isEmpty()) {
            return reject(invalid ? "write_bounds" : "empty_plan");
        }
        // A non-empty write set always yields a box, so orElseThrow cannot fire here.
        BoundingBox bounds = BoundingBox.encapsulatingPositions(writes.keySet()).orElseThrow();
        if (StructureAuthority.abyssalFeatureConflict(source, bounds)) {
            return reject("protection");
        }
        for (Map.Entry<BlockPos, BlockState> read : before.entrySet()) {
            // During generation, a chunk that already reached full level-chunk status may not be
            // carved.
            if (source instanceof WorldGenRegion && source.getChunk(read.getKey()).getPersistedStatus()
                    .getChunkType() == ChunkType.LEVELCHUNK) return reject("existing_complete_chunk");
            BlockState current = source.getBlockState(read.getKey());
            // The block changed after it was staged, for example because a player or another
            // feature edited it.
            if (!current.equals(read.getValue())) return reject("stale");
            if (current.hasBlockEntity()) return reject("block_entity");
            if (current.getDestroySpeed(source, read.getKey()) < 0.0F) return reject("unbreakable");
            // Natural terrain that generation may overwrite. Anything with a block entity, any
            // unbreakable block and any non-listed block is refused.
            boolean nativeCarve = current.isAir()
                    || current.canBeReplaced()
                    || current.is(BlockTags.BASE_STONE_OVERWORLD)
                    || current.is(Tags.Blocks.ORES)
                    || current.is(QuarkWorldFeature.NATURAL_TERRAIN)
                    || current.is(BlockTags.DIRT)
                    || current.is(BlockTags.LEAVES)
                    || current.is(Blocks.GRAVEL)
                    || current.is(Blocks.SAND)
                    || current.is(Blocks.DEEPSLATE)
                    || current.is(Blocks.POINTED_DRIPSTONE)
                    || current.is(Blocks.CALCITE)
                    || current.is(Blocks.TUFF)
                    || current.is(Blocks.AMETHYST_BLOCK);
            // SHIP mode replaces the list entirely, so only air or a water block may be
            // overwritten.
            if (mode == Mode.SHIP) nativeCarve = current.isAir() || current.is(Blocks.WATER);
            // Any state holding fluid is refused except a water block in SHIP mode. In CAVE mode,
            // water counts as replaceable and would pass the carve list, but this check rejects it
            // first.
            if (!current.getFluidState().isEmpty() && (mode != Mode.SHIP || !current.is(Blocks.WATER))) {
                return reject("fluid");
            }
            if (!nativeCarve) {
                // The offending block is reported with its position before the rejection is
                // counted.
                QuarkWorldFeature.rejectedNaturalState(family, origin, read.getKey(), current);
                return reject("non_natural");
            }
        }
        AuxiliaryReservations.Entry reservation = null;
        // Once the reservation is held, every staged position is checked again, this time also
        // against QuarkPending's write permission.
        if (source instanceof ServerLevel level && QuarkPending.admitting(level)) {
            Optional<AuxiliaryReservations.Entry> reserved =
                    AuxiliaryReservations.reserveFullyGenerated(level, "quark:" + family, bounds);
            if (reserved.isEmpty()) return reject("reservation");
            reservation = reserved.get();
            for (Map.Entry<BlockPos, BlockState> read : before.entrySet()) {
                if (!source.getBlockState(read.getKey()).equals(read.getValue()) ||
                        !QuarkPending.canWrite(level, read.getKey())) {
                    AuxiliaryReservations.complete(level.getServer(), reservation.id());
                    return reject("stale_after_reservation");
                }
            }
        }
        int changed = 0;
        // changed counts only the setBlock calls that report success, so it can be smaller than
        // size().
        for (Map.Entry<BlockPos, BlockState> write : writes.entrySet()) {
            // Flag 2 sends the change to clients without neighbour updates.
            if (source.setBlock(write.getKey(), write.getValue(), 2)) changed++;
        }
        // A staged tile with no block entity at its position throws at this point, after its
        // reservation is completed.
        for (Map.Entry<BlockPos, CompoundTag> entry : tiles.entrySet()) {
            BlockEntity blockEntity = source.getBlockEntity(entry.getKey());
            if (blockEntity == null) {
                if (reservation != null) AuxiliaryReservations.complete(source.getLevel().getServer(), reservation.id());
                throw new IllegalStateException("Missing generated tile at " + entry.getKey());
            }
            CompoundTag stored = entry.getValue();
            // Two tag keys are treated specially. quark_spawner sets the spawner's mob by
            // identifier, seeded from the position. quark_loot assigns a loot table with
            // quark_seed, defaulting to 0. Any other tag is loaded as full block-entity data.
            if (stored.contains("quark_spawner") && blockEntity instanceof SpawnerBlockEntity spawner) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                        .getValue(Identifier.parse(stored.getStringOr("quark_spawner", "")));
                spawner.setEntityId(type, RandomSource.create(entry.getKey().asLong()));
            } else if (stored.contains("quark_loot") && blockEntity instanceof RandomizableContainerBlockEntity container) {
                container.setLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                        Identifier.parse(stored.getStringOr("quark_loot", ""))), stored.getLongOr("quark_seed", 0L));
            } else {
                blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, source.registryAccess(), stored));
            }
            blockEntity.setChanged();
        }
        // Past the rechecks, the reservation is marked complete only after all blocks and tiles
        // have been applied.
        if (reservation != null) {
            AuxiliaryReservations.complete(source.getLevel().getServer(), reservation.id());
        }
        return changed;
    }
}
