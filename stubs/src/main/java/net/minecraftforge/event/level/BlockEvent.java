/* Part of the stand-in (stubs/) of the loader: block changes that whoever drives the host posts. */
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public abstract class BlockEvent {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) { this.level = level; this.pos = pos; this.state = state; }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    /** A player breaks a block. */
    public static class BreakEvent extends BlockEvent {
        public static final CancellableEventBus<BreakEvent> BUS = new CancellableEventBus<>();
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) { super(level, pos, state); this.player = player; }

        public Player getPlayer() { return player; }
    }

    /** An entity places a block. */
    public static class EntityPlaceEvent extends BlockEvent {
        public static final CancellableEventBus<EntityPlaceEvent> BUS = new CancellableEventBus<>();
        private final Entity entity;
        private final BlockSnapshot snapshot;

        public EntityPlaceEvent(BlockSnapshot snapshot, BlockState placed, Entity entity) {
            super(snapshot.getLevel(), snapshot.getPos(), placed);
            this.snapshot = snapshot; this.entity = entity;
        }

        public Entity getEntity() { return entity; }
        public BlockSnapshot getBlockSnapshot() { return snapshot; }
    }

    /** An entity places several blocks at once, such as a bed. */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        public static final CancellableEventBus<EntityMultiPlaceEvent> BUS = new CancellableEventBus<>();
        private final List<BlockSnapshot> snapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> snapshots, BlockState placed, Entity entity) {
            super(snapshots.getFirst(), placed, entity);
            this.snapshots = List.copyOf(snapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() { return snapshots; }
    }
}
