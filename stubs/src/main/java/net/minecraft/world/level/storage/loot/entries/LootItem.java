/* Part of the stand-in (stubs/) of the game: minecraft:item, one stack of the named item. */
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public final class LootItem extends SingleEntryContainerBase {
    public static final MapCodec<LootItem> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("name").forGetter(entry -> entry.item)
    ).and(uniformFields(instance)).apply(instance, LootItem::new));

    private final Item item;

    private LootItem(Item item, int weight, int quality, Optional<Holder<LootItemCondition>> conditions, Optional<Holder<LootItemFunction>> functions) {
        super(weight, quality, conditions, functions);
        this.item = item;
    }

    @Override public MapCodec<LootItem> codec() { return CODEC; }
    @Override protected void createItemStack(Consumer<ItemStack> output, LootContext context) { output.accept(new ItemStack(item)); }
}
