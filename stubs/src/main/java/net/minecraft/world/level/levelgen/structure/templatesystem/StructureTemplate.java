/* Part of the stand-in (stubs/) of the game: templates' block transforms and block records. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}

    /** Mirrors, then turns clockwise seen from above about the pivot: CLOCKWISE_90 takes (x, z) to (-z, x) about zero. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX() - pivot.getX(), z = pos.getZ() - pivot.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        if (mirror == Mirror.FRONT_BACK) x = -x;
        int turnedX = switch (rotation) { case NONE -> x; case CLOCKWISE_90 -> -z; case CLOCKWISE_180 -> -x; case COUNTERCLOCKWISE_90 -> z; };
        int turnedZ = switch (rotation) { case NONE -> z; case CLOCKWISE_90 -> x; case CLOCKWISE_180 -> -z; case COUNTERCLOCKWISE_90 -> -x; };
        return new BlockPos(turnedX + pivot.getX(), pos.getY(), turnedZ + pivot.getZ());
    }
}
