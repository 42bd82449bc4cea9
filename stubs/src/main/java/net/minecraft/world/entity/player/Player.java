/* Part of the stand-in (stubs/) of the game: a player, driven by whoever drives the host; it breaks and places blocks as the game posts them. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

public class Player extends LivingEntity {
    public Player(EntityType<? extends Player> type, Level level) { super(type, level); }

    private ServerLevel serverLevel() { return (ServerLevel) level(); }

    /** Posts the break, then breaks the block unless a listener cancelled it. */
    public boolean breakBlock(BlockPos pos) {
        if (BlockEvent.BreakEvent.BUS.post(new BlockEvent.BreakEvent(level(), pos))) return false;
        return serverLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Posts the placement, then places the block unless a listener cancelled it. */
    public boolean placeBlock(BlockPos pos, BlockState state) {
        BlockSnapshot snapshot = new BlockSnapshot(level(), pos, serverLevel().getBlockState(pos));
        if (BlockEvent.EntityPlaceEvent.BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, this))) return false;
        return serverLevel().setBlock(pos, state, 3);
    }

    /** Posts one placement of several blocks, such as a bed's, then places them unless a listener cancelled it. */
    public boolean placeBlocks(Map<BlockPos, BlockState> states) {
        List<BlockSnapshot> snapshots = new ArrayList<>();
        states.keySet().forEach(pos -> snapshots.add(new BlockSnapshot(level(), pos, serverLevel().getBlockState(pos))));
        if (BlockEvent.EntityMultiPlaceEvent.BUS.post(new BlockEvent.EntityMultiPlaceEvent(snapshots, this))) return false;
        states.forEach((pos, state) -> serverLevel().setBlock(pos, state, 3));
        return true;
    }
}
