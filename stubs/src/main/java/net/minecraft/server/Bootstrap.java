/* Part of the stand-in (stubs/) of the game: fills the registries with the game's own content, once. */
package net.minecraft.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.HugeBrownMushroomFeature;
import net.minecraft.world.level.levelgen.feature.HugeRedMushroomFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;

public final class Bootstrap {
    private Bootstrap() {}

    private static boolean done;

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Blocks.AIR.defaultBlockState();
        Items.AIR.id();
        EntityType.SKELETON.getCategory();
        // The registries get only the few loot, feature, dimension and biome entries below, unlike
        // the game's bootstrap, which registers all of its content.
        BuiltInRegistries.LOOT_POOL_ENTRY_TYPE.register(Identifier.parse("item"), LootItem.CODEC);
        BuiltInRegistries.LOOT_FUNCTION_TYPE.register(Identifier.parse("set_count"), SetItemCountFunction.CODEC);
        BuiltInRegistries.FEATURE_TYPE.register(Identifier.parse("tree"), TreeFeature.CODEC);
        BuiltInRegistries.FEATURE_TYPE.register(Identifier.parse("huge_red_mushroom"), HugeRedMushroomFeature.CODEC);
        BuiltInRegistries.FEATURE_TYPE.register(Identifier.parse("huge_brown_mushroom"), HugeBrownMushroomFeature.CODEC);
        BuiltInRegistries.LEVEL_STEM.register(Identifier.parse("overworld"), new LevelStem(-64, 384, 63));
        BuiltInRegistries.LEVEL_STEM.register(Identifier.parse("the_nether"), new LevelStem(0, 128, 32));
        BuiltInRegistries.LEVEL_STEM.register(Identifier.parse("the_end"), new LevelStem(0, 256, 0));
        for (String biome : new String[] {"plains", "forest", "birch_forest", "desert", "ocean", "nether_wastes", "the_end"})
            BuiltInRegistries.BIOME.register(Identifier.parse(biome), new Biome());
    }
}
