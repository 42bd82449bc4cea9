/*
 * Creates deferred registries for feature types, loot function types and loot pool entry types
 * under the reccomplex namespace, and adds one codec to each. It then attaches the registries to
 * the mod bus group and runs the placement and decoration registration hooks.
 */
package hu.taldenex.reccomplex;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

@SuppressWarnings("deprecation")
public final class FullContent {
	public static final DeferredRegister<MapCodec<? extends Feature>> FEATURES = DeferredRegister
			.create(Registries.FEATURE_TYPE, "reccomplex");
	public static final DeferredRegister<MapCodec<? extends LootItemFunction>> LOOT = DeferredRegister
			.create(Registries.LOOT_FUNCTION_TYPE, "reccomplex");
	public static final DeferredRegister<MapCodec<? extends LootPoolEntryContainer>> ENTRIES = DeferredRegister
			.create(Registries.LOOT_POOL_ENTRY_TYPE, "reccomplex");
	/**
	 * Each supplier hands back an existing static codec when its registry is populated, and the
	 * string becomes the path of that entry's identifier.
	 */
	public static final RegistryObject<MapCodec<OriginalVanillaLoot>> VANILLA_FIRST = ENTRIES
			.register("original_vanilla_first", () -> OriginalVanillaLoot.CODEC);
	public static final RegistryObject<MapCodec<OriginalLoot>> GENERATOR = LOOT.register("original_generator",
			() -> OriginalLoot.CODEC);
	public static final RegistryObject<MapCodec<FullWorldFeature>> WORLD = FEATURES.register("original_prefabs",
			() -> FullWorldFeature.CODEC);

	/**
	 * Must run while the mod is being constructed, before registry events fire, because a deferred
	 * register only contributes entries once it is attached to the bus.
	 */
	public static void register(FMLJavaModLoadingContext context) {
		BusGroup group = context.getModBusGroup();
		FEATURES.register(group);
		LOOT.register(group);
		ENTRIES.register(group);
		PrefabPlacement.register();
		SourceDecoration.register();
	}
}
