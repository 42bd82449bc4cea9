/*
 * Mod entry point. It creates deferred registers for blocks, items, structure processors and pool
 * element types in the reccomplex namespace, and registers the natural_floor placeholder during
 * class initialization. When the loader constructs the mod, it binds every register to the mod bus
 * and then initializes an optional extra content class by reflection with the same context.
 */
package hu.taldenex.reccomplex;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

@Mod("reccomplex")
public final class VillageContent {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "reccomplex");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "reccomplex");
    public static final DeferredRegister<MapCodec<? extends StructureProcessor>> PROCESSORS = DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, "reccomplex");
    public static final DeferredRegister<StructurePoolElementType<?>> ELEMENTS = DeferredRegister.create(Registries.STRUCTURE_POOL_ELEMENT, "reccomplex");
    /**
     * Name-to-block lookup in insertion order, read by VillageProcessor. It must stay declared
     * above the static block, because static initializers run in text order and register writes
     * into it.
     */
    public static final Map<String, RegistryObject<Block>> blocks = new LinkedHashMap<>();
    public static final RegistryObject<MapCodec<VillageProcessor>> VILLAGE = PROCESSORS.register("village", () -> VillageProcessor.CODEC);
    /**
     * The outer supplier feeds the deferred register; the inner lambda is the pool element type
     * itself, returning the codec.
     */
    public static final RegistryObject<StructurePoolElementType<GroundedPoolElement>> GROUNDED = ELEMENTS.register("grounded_single", () -> () -> GroundedPoolElement.CODEC);

    public static Identifier id(String path) { return Identifier.fromNamespaceAndPath("reccomplex", path); }
    /**
     * Copies all of base's properties and sets the block's registry key to the same id the block
     * is registered under.
     */
    static BlockBehaviour.Properties props(String path, Block base) { return BlockBehaviour.Properties.ofFullCopy(base).setId(ResourceKey.create(Registries.BLOCK, id(path))); }
    /**
     * Both suppliers run later, when the registers fire, so block.get() inside the item supplier
     * is called only after the block exists.
     */
    static void register(String name, Function<BlockBehaviour.Properties, Block> factory, Block base, boolean item) {
        RegistryObject<Block> block = BLOCKS.register(name, () -> factory.apply(props(name, base)));
        blocks.put(name, block);
        if (item) ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(name)))));
    }
    static {
        // natural_floor copies stone's properties and gets no BlockItem.
        register("natural_floor", Block::new, Blocks.STONE, false);
    }

    public VillageContent(FMLJavaModLoadingContext context) {
        BusGroup bus = context.getModBusGroup();
        // Registers are bound before the optional content runs. A missing class is skipped
        // silently, while any other reflective failure, including an exception thrown inside its
        // register, stops loading.
        BLOCKS.register(bus); ITEMS.register(bus); PROCESSORS.register(bus); ELEMENTS.register(bus);
        // Optional full content is loaded reflectively when present
        try { Class.forName("hu.taldenex.reccomplex.FullContent").getMethod("register", FMLJavaModLoadingContext.class).invoke(null, context); }
        catch (ClassNotFoundException ignored) {} catch (ReflectiveOperationException exception) { throw new IllegalStateException("RC full-content initialization failed", exception); }
    }
}
