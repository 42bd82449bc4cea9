/* Part of the stand-in (stubs/) of the game: a spawner and the kind of mob it spawns. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private EntityType<?> entity;

    public SpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /**
     * The random is ignored here, while the game uses it to make spawn data.
     */
    public void setEntityId(EntityType<?> type, RandomSource random) { entity = type; setChanged(); }
    public EntityType<?> getEntityId() { return entity; }

    @Override protected void loadAdditional(CompoundTag tag) {
        String id = tag.getCompoundOrEmpty("SpawnData").getCompoundOrEmpty("entity").getStringOr("id", "");
        entity = id.isEmpty() ? null : BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id));
    }

    /**
     * Only the mob id is saved, while the game also saves delays and counts.
     */
    @Override protected void saveAdditional(CompoundTag tag) {
        if (entity == null) return;
        CompoundTag spawn = new CompoundTag(), mob = new CompoundTag();
        mob.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity).toString());
        spawn.put("entity", mob);
        tag.put("SpawnData", spawn);
    }
}
