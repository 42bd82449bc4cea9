/* Part of the stand-in (stubs/) of the loader: block changes that whoever drives the host posts. */
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public abstract class BlockEvent {
    private final Level level;
    private final BlockPos pos;

    protected BlockEvent(Level level, BlockPos pos) { this.level = level; this.pos = pos; }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }

    /** A player breaks a block. */
    public static class BreakEvent extends BlockEvent {
        public static final CancellableEventBus<BreakEvent> BUS = new CancellableEventBus<>();
        public BreakEvent(Level level, BlockPos pos) { super(level, pos); }
    }

    /** An entity places a block. */
    public static class EntityPlaceEvent extends BlockEvent {
        public static final CancellableEventBus<EntityPlaceEvent> BUS = new CancellableEventBus<>();
        private final Entity entity;

        public EntityPlaceEvent(BlockSnapshot snapshot, Entity entity) {
            super(snapshot.getLevel(), snapshot.getPos());
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }
    }

    /** An entity places several blocks at once, such as a bed. */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        public static final CancellableEventBus<EntityMultiPlaceEvent> BUS = new CancellableEventBus<>();
        private final List<BlockSnapshot> snapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> snapshots, Entity entity) {
            super(snapshots.getFirst(), entity);
            this.snapshots = List.copyOf(snapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() { return snapshots; }
    }
}
