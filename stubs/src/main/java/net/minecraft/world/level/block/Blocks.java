/* Part of the stand-in (stubs/) of the game: the game's blocks that the mods, their data and the stand-in world name. */
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", Block::new, Properties.of().air());
    public static final Block STRUCTURE_VOID = register("structure_void", Block::new, Properties.of().noCollision().replaceable().strength(0));
    /**
     * A plain block with no state properties here, while the game's water is a liquid block with a
     * level property.
     */
    public static final Block WATER = register("water", Block::new, Properties.of().water());
    public static final Block STONE = register("stone", Block::new, Properties.of());
    public static final Block DEEPSLATE = register("deepslate", Block::new, Properties.of().strength(3));
    public static final Block TUFF = register("tuff", Block::new, Properties.of());
    public static final Block CALCITE = register("calcite", Block::new, Properties.of().strength(0.75F));
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().strength(-1));
    public static final Block DIRT = register("dirt", Block::new, Properties.of().strength(0.5F));
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, Properties.of().strength(0.6F));
    public static final Block END_STONE = register("end_stone", Block::new, Properties.of().strength(3));
    /**
     * Sand and gravel are plain blocks here, so they never fall as the game's do.
     */
    public static final Block GRAVEL = register("gravel", Block::new, Properties.of().strength(0.6F));
    public static final Block SAND = register("sand", Block::new, Properties.of().strength(0.5F));
    public static final Block RED_SAND = register("red_sand", Block::new, Properties.of().strength(0.5F));
    public static final Block CLAY = register("clay", Block::new, Properties.of().strength(0.6F));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, Properties.of().strength(2));
    public static final Block COAL_ORE = register("coal_ore", Block::new, Properties.of().strength(3));
    public static final Block EMERALD_ORE = register("emerald_ore", Block::new, Properties.of().strength(3));
    public static final Block DIAMOND_ORE = register("diamond_ore", Block::new, Properties.of().strength(3));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", Block::new, Properties.of().strength(4.5F));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", Block::new, Properties.of().strength(4.5F));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", Block::new, Properties.of().strength(4.5F));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", Block::new, Properties.of());
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", Block::new, Properties.of());
    /**
     * No state properties and no collision here, while the game's pointed dripstone has thickness,
     * direction and waterlogged properties and a collision shape.
     */
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", Block::new, Properties.of().noCollision());
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, Properties.of().strength(0.2F));
    public static final Block ICE = register("ice", Block::new, Properties.of().strength(0.5F));
    public static final Block PACKED_ICE = register("packed_ice", Block::new, Properties.of().strength(0.5F));
    public static final Block BLUE_ICE = register("blue_ice", Block::new, Properties.of().strength(2.8F));
    public static final Block NETHERRACK = register("netherrack", Block::new, Properties.of().strength(0.4F));
    public static final Block BASALT = register("basalt", Block::new, Properties.of().strength(1.25F));
    public static final Block BLACKSTONE = register("blackstone", Block::new, Properties.of());
    public static final Block SOUL_SAND = register("soul_sand", Block::new, Properties.of().strength(0.5F));
    public static final Block SOUL_SOIL = register("soul_soil", Block::new, Properties.of().strength(0.5F));
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, Properties.of().strength(0.5F));
    public static final Block HANGING_ROOTS = register("hanging_roots", Block::new, Properties.of().noCollision().replaceable().strength(0));
    public static final Block VINE = register("vine", VineBlock::new, Properties.of().noCollision().replaceable().strength(0.2F));
    /**
     * No axis property here, unlike the game's log; basalt is likewise plain.
     */
    public static final Block OAK_LOG = register("oak_log", Block::new, Properties.of().strength(2));
    public static final Block OAK_LEAVES = register("oak_leaves", Block::new, Properties.of().strength(0.2F));
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, Properties.of().strength(2));
    public static final Block GLASS = register("glass", Block::new, Properties.of().strength(0.3F));
    public static final Block GLOWSTONE = register("glowstone", Block::new, Properties.of().strength(0.3F));
    public static final Block TORCH = register("torch", Block::new, Properties.of().noCollision().strength(0));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", Block::new, Properties.of().strength(0.2F));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", Block::new, Properties.of().strength(0.2F));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", Block::new, Properties.of().strength(0.2F));
    /**
     * Without collision here, while the game's chest has a collision box.
     */
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().noCollision().strength(2.5F));
    public static final Block DISPENSER = register("dispenser", DispenserBlock::new, Properties.of().strength(3.5F));
    public static final Block SPAWNER = register("spawner", properties -> new WithEntity(properties, BlockEntityType.MOB_SPAWNER), Properties.of().strength(5));
    /**
     * No mode property here, unlike the game's structure block; the jigsaw below likewise lacks
     * its orientation property.
     */
    public static final Block STRUCTURE_BLOCK = register("structure_block", properties -> new WithEntity(properties, BlockEntityType.STRUCTURE_BLOCK), Properties.of().strength(-1));
    public static final Block JIGSAW = register("jigsaw", properties -> new WithEntity(properties, BlockEntityType.JIGSAW), Properties.of().strength(-1));

    private static Block register(String path, Function<Properties, Block> factory, Properties properties) {
        Identifier id = Identifier.parse(path);
        Block block = factory.apply(properties.setId(ResourceKey.create(Registries.BLOCK, id)));
        BuiltInRegistries.BLOCK.register(id, block);
        return block;
    }

    /** A block whose only special part is its block entity. */
    private static final class WithEntity extends Block implements EntityBlock {
        private final BlockEntityType<?> type;

        WithEntity(Properties properties, BlockEntityType<?> type) { super(properties); this.type = type; }

        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return type.create(pos, state); }
    }
}
