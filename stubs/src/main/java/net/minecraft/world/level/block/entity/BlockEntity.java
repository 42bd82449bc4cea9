/* Part of the stand-in (stubs/) of the game: the data a block keeps beside its state. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

public class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos pos;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { this.type = type; this.pos = pos.immutable(); }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return pos; }
    /** Marks the data for saving; the stand-in saves every chunk whole, so nothing is marked. */
    public void setChanged() {}

    public final void loadWithComponents(TagValueInput input) { loadAdditional(input.tag()); }

    /** Reads this kind's own fields; a plain block entity keeps none. */
    protected void loadAdditional(CompoundTag tag) {}

    /** This kind's own fields, as loadAdditional reads them. */
    protected void saveAdditional(CompoundTag tag) {}

    /** The id, the position and the kind's own fields. */
    public CompoundTag saveWithFullMetadata() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        tag.putString("id", type.id().toString());
        tag.putInt("x", pos.getX()); tag.putInt("y", pos.getY()); tag.putInt("z", pos.getZ());
        return tag;
    }

    /** A block entity of the tag's id, loaded from the tag, or null when the id names none. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, RegistryAccess registries) {
        BlockEntityType<?> type = BlockEntityType.byId(Identifier.parse(tag.getStringOr("id", "")));
        if (type == null) return null;
        BlockEntity entity = type.create(pos, state);
        entity.loadAdditional(tag);
        return entity;
    }
}
