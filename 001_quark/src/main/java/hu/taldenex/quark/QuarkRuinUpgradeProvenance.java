/*
 * Serves ruin upgrades from the persisted QuarkPending journal of a server level. Both entry
 * points go through data, which enforces the server thread and a matching world seed.
 * committedRuins rebuilds Request objects from stored commit tags. untouchedRecordedCell checks
 * one position of such a request against edits, receipts and chunk loading.
 */
package hu.taldenex.quark;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Reads recorded AoA ruin commits from the Quark journal and checks whether
 * their cells are still untouched.
 */
public final class QuarkRuinUpgradeProvenance {
    private static final String KIND = "aoa3:ruined_frame";

    /**
     * computeIfAbsent creates an empty journal when none is stored. An unbound journal is
     * accepted, while a bound journal with another seed throws.
     */
    private static QuarkPending.Data data(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Ruin upgrade requires server thread");
        }
        QuarkPending.Data data = level.getDataStorage()
                .computeIfAbsent(QuarkPending.Data.TYPE);
        if (data.bound && data.seed != level.getSeed()) {
            throw new IllegalStateException("Ruin provenance world seed mismatch");
        }
        return data;
    }

    public static List<QuarkPending.Request> committedRuins(ServerLevel level) {
        QuarkPending.Data data = data(level);
        // An unbound journal has recorded nothing, so there are no ruins to report.
        if (!data.bound) return List.of();
        // Once edit tracking has overflowed, player edits can no longer be ruled out, so nothing
        // is offered.
        if (data.editOverflow) {
            System.err.println("AoA ruin material upgrade deferred: exact player-edit history reached capacity; no existing blocks will be changed");
            return List.of();
        }
        ArrayList<QuarkPending.Request> out = new ArrayList<>();
        for (CompoundTag tag : data.commits) {
            // Skips other kinds and ruin commits that changed no blocks.
            if (!tag.getStringOr("kind", "").equals(KIND) ||
                    tag.getIntOr("actual_writes", 0) <= 0) continue;
            // The array holds minX, minY, minZ, maxX, maxY, maxZ, matching the BoundingBox
            // constructor order.
            int[] bounds = tag.getIntArray("bounds").orElseThrow();
            if (bounds.length != 6) throw new IllegalStateException("Invalid recorded AoA ruin bounds");
            QuarkPending.Request request = new QuarkPending.Request(KIND,
                    BlockPos.of(tag.getLongOr("origin", 0L)), tag.getLongOr("seed", 0L),
                    tag.getCompoundOrEmpty("payload"), new BoundingBox(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]));
            // A recorded commit without a completed receipt makes the journal inconsistent, so
            // this throws instead of skipping the entry.
            if (!data.completed.contains(request.id()))
                throw new IllegalStateException("AoA ruin commit has no completed receipt");
            out.add(request);
        }
        return List.copyOf(out);
    }

    public static boolean untouchedRecordedCell(ServerLevel level,
                                                QuarkPending.Request request,
                                                BlockPos position) {
        QuarkPending.Data data = data(level);
        // Every condition must hold, down to the cell's chunk being loaded right now. Chunk
        // coordinates come from a shift by 4, so x = -1 gives chunk -1, not 0.
        return data.bound && !data.editOverflow && request.kind().equals(KIND) &&
                data.completed.contains(request.id()) && request.bounds().isInside(position) &&
                !data.edits.contains(position.asLong()) &&
                data.receipts.contains(new ChunkPos(position.getX() >> 4,
                        position.getZ() >> 4).pack()) &&
                level.getChunkSource().getChunkNow(
                        position.getX() >> 4, position.getZ() >> 4) != null;
    }

    private QuarkRuinUpgradeProvenance() {}
}
