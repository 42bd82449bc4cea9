/* Part of the stand-in (stubs/) of the game: an inclusive box of block positions. */
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * Inverted bounds are kept as given here, while the game's constructor reorders each axis so that
 * min is not above max.
 */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public static Optional<BoundingBox> encapsulatingPositions(Iterable<BlockPos> positions) {
        BoundingBox box = null;
        for (BlockPos pos : positions) {
            box = box == null ? new BoundingBox(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ())
                    : new BoundingBox(Math.min(box.minX, pos.getX()), Math.min(box.minY, pos.getY()), Math.min(box.minZ, pos.getZ()),
                    Math.max(box.maxX, pos.getX()), Math.max(box.maxY, pos.getY()), Math.max(box.maxZ, pos.getZ()));
        }
        return Optional.ofNullable(box);
    }

    public boolean isInside(BlockPos pos) {
        return pos.getX() >= minX && pos.getX() <= maxX && pos.getY() >= minY && pos.getY() <= maxY && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    public boolean intersects(BoundingBox other) {
        return maxX >= other.minX && minX <= other.maxX && maxY >= other.minY && minY <= other.maxY && maxZ >= other.minZ && minZ <= other.maxZ;
    }
}
