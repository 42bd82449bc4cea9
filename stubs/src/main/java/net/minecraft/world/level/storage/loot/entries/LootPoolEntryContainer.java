/* Part of the stand-in (stubs/) of the game: an entry of a loot pool, by its "type" id. */
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.ValidationContext;

public abstract class LootPoolEntryContainer {
    public static final Codec<LootPoolEntryContainer> CODEC = BuiltInRegistries.LOOT_POOL_ENTRY_TYPE.byNameCodec().dispatch("type", LootPoolEntryContainer::codec, codec -> codec);

    public abstract MapCodec<? extends LootPoolEntryContainer> codec();
    public abstract int getWeight();
    /** Yields this entry's stacks when its conditions hold. */
    public abstract void generate(Consumer<ItemStack> output, LootContext context);
    public void validate(ValidationContext context) {}
}
