/*
 * Uses the QuarkPending journal to decide whether a region can be treated as unedited generated
 * terrain. history yields the journal only on the server thread, and only when it exists, is bound
 * to this world's seed and has not overflowed its edit log. In every other case all queries answer
 * false. untouched scans each block of the bounds for player edits, and freshUntouched also
 * rejects bounds near commits or pending requests.
 */
package hu.taldenex.quark;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class QuarkRuniumProvenance {
    /**
     * Only a chunk receipt is required; edits are not checked.
     */
    public static boolean hasReceipt(ServerLevel level, ChunkPos position) {
        QuarkPending.Data data = history(level);
        return data != null && data.receipts.contains(position.pack());
    }

    public static boolean untouched(ServerLevel level,
                                    ChunkPos position,
                                    BoundingBox bounds) {
        QuarkPending.Data data = history(level);
        if (data == null || !data.receipts.contains(position.pack())) return false;
        // Both ends are inclusive, so a 16 by 16 by 16 box costs 4096 edit lookups.
        for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                    if (data.edits.contains(BlockPos.asLong(x, y, z))) return false;
                }
            }
        }
        return true;
    }

    /**
     * Like {@code untouched(...)}, but additionally requires that no recorded
     * commit and no pending Quark request lies within eight blocks horizontally
     * of the bounds. Commits with missing or malformed bounds count as touching.
     */
    public static boolean freshUntouched(ServerLevel level,
                                         ChunkPos position,
                                         BoundingBox bounds) {
        if (!untouched(level, position, bounds)) return false;
        QuarkPending.Data data = history(level);
        for (CompoundTag commit : data.commits) {
            // Only six ordered coordinates whose horizontal span stays clear of the margin let the
            // loop continue.
            int[] write = commit.getIntArray("bounds").orElse(null);
            if (write != null && write.length == 6 && write[0] <= write[3] &&
                    write[1] <= write[4] && write[2] <= write[5] &&
                    !intersects(bounds, write[0], write[2], write[3], write[5])) continue;
            return false;
        }
        for (QuarkPending.Request request : data.pending.values()) {
            BoundingBox write = request.bounds();
            // A pending request with no bounds counts as touching.
            if (write == null || intersects(bounds, write.minX(), write.minZ(),
                    write.maxX(), write.maxZ())) return false;
        }
        return true;
    }

    private static boolean intersects(BoundingBox runium, int minX, int minZ,
                                      int maxX, int maxZ) {
        // The margins use long arithmetic so coordinates near the int limits cannot overflow. For
        // a runium minX of 100, a write with maxX 92 gives 100 >= 100 and counts as near, while
        // maxX 91 gives 99 and does not.
        return minX - 8L <= runium.maxX() && maxX + 8L >= runium.minX() &&
                minZ - 8L <= runium.maxZ() && maxZ + 8L >= runium.minZ();
    }

    private static QuarkPending.Data history(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Runium must read the Quark journal on the server thread");
        }
        // get does not create a journal, so a level without one yields null here.
        QuarkPending.Data data = level.getDataStorage().get(QuarkPending.Data.TYPE);
        if (data == null || !data.bound || data.seed != level.getSeed() || data.editOverflow) {
            return null;
        }
        return data;
    }

    private QuarkRuniumProvenance() {}
}
