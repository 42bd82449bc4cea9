/* Part of the stand-in (stubs/) of the game: the registries that the game and the mods fill. */
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

@SuppressWarnings("rawtypes")
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /**
     * Only the registries below exist here. The game's class defines many more and also lists them
     * in a root registry.
     */
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<MapCodec<? extends Feature>> FEATURE_TYPE = create(Registries.FEATURE_TYPE);
    public static final Registry<TicketType> TICKET_TYPE = create(Registries.TICKET_TYPE);
    public static final Registry<MapCodec<? extends StructureProcessor>> STRUCTURE_PROCESSOR = create(Registries.STRUCTURE_PROCESSOR);
    public static final Registry<StructurePoolElementType<?>> STRUCTURE_POOL_ELEMENT = create(Registries.STRUCTURE_POOL_ELEMENT);
    public static final Registry<MapCodec<? extends LootItemFunction>> LOOT_FUNCTION_TYPE = create(Registries.LOOT_FUNCTION_TYPE);
    public static final Registry<MapCodec<? extends LootPoolEntryContainer>> LOOT_POOL_ENTRY_TYPE = create(Registries.LOOT_POOL_ENTRY_TYPE);
    /**
     * In the game, level stems and biomes are data-driven registries reached through a
     * RegistryAccess, not built-in ones like these.
     */
    public static final Registry<LevelStem> LEVEL_STEM = create(Registries.LEVEL_STEM);
    public static final Registry<Biome> BIOME = create(Registries.BIOME);

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = new Registry<>(key);
        ALL.put(key, registry);
        return registry;
    }

    /** The registry under that key, or null. */
    public static Registry<?> registry(ResourceKey<?> key) { return ALL.get(key); }

    /** Every registry, blocks first and items second, the order in which registration fires. */
    public static Iterable<Registry<?>> all() { return ALL.values(); }
}
