/* Part of the stand-in (stubs/) of the game: a kind of block entity, the blocks it serves and how it is made. */
package net.minecraft.world.level.block.entity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only five kinds exist here, kept in a private map rather than the game's block entity type
 * registry, and each serves exactly one block.
 */
public final class BlockEntityType<T extends BlockEntity> {
    private static final Map<Identifier, BlockEntityType<?>> BY_ID = new ConcurrentHashMap<>();

    public static final BlockEntityType<ChestBlockEntity> CHEST = create("chest", ChestBlockEntity::new, "chest");
    public static final BlockEntityType<DispenserBlockEntity> DISPENSER = create("dispenser", DispenserBlockEntity::new, "dispenser");
    public static final BlockEntityType<SpawnerBlockEntity> MOB_SPAWNER = create("mob_spawner", SpawnerBlockEntity::new, "spawner");
    public static final BlockEntityType<BlockEntity> STRUCTURE_BLOCK = create("structure_block", BlockEntity::new, "structure_block");
    public static final BlockEntityType<BlockEntity> JIGSAW = create("jigsaw", BlockEntity::new, "jigsaw");

    public interface Factory<T extends BlockEntity> { T create(BlockEntityType<T> type, BlockPos pos, BlockState state); }

    private final Identifier id;
    private final Factory<T> factory;
    private final Set<Identifier> blocks;

    private BlockEntityType(Identifier id, Factory<T> factory, Set<Identifier> blocks) { this.id = id; this.factory = factory; this.blocks = blocks; }

    private static <T extends BlockEntity> BlockEntityType<T> create(String id, Factory<T> factory, String block) {
        BlockEntityType<T> type = new BlockEntityType<>(Identifier.parse(id), factory, Set.of(Identifier.parse(block)));
        BY_ID.put(type.id, type);
        return type;
    }

    /** The type of that id, or null. */
    public static BlockEntityType<?> byId(Identifier id) { return BY_ID.get(id); }

    public Identifier id() { return id; }
    public T create(BlockPos pos, BlockState state) { return factory.create(this, pos, state); }
    public boolean isValid(BlockState state) { return blocks.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock())); }
}
