/* Part of the stand-in (stubs/) of the game: a number of rolls, each picking one entry by weight. */
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.providers.NumberProvider;

public record LootPool(NumberProvider rolls, List<LootPoolEntryContainer> entries, Optional<Holder<LootItemFunction>> functions) {
    /**
     * bonus_rolls is read and dropped, so luck adds no rolls, unlike the game, which adds
     * bonus_rolls times luck, rounded down.
     */
    public static final com.mojang.serialization.Codec<LootPool> CODEC = RecordCodecBuilder.<LootPool>mapCodec(instance -> instance.group(
            NumberProvider.CODEC.fieldOf("rolls").forGetter(LootPool::rolls),
            LootPoolEntryContainer.CODEC.listOf().fieldOf("entries").forGetter(LootPool::entries),
            LootItemFunction.ROOT_CODEC.optionalFieldOf("functions").forGetter(LootPool::functions),
            com.mojang.serialization.Codec.FLOAT.optionalFieldOf("bonus_rolls", 0.0F).forGetter(pool -> 0.0F)
    ).apply(instance, (rolls, entries, functions, bonus) -> new LootPool(rolls, entries, functions))).codec();

    void addRandomItems(Consumer<ItemStack> output, LootContext context) {
        Consumer<ItemStack> finished = functions.isPresent() ? stack -> output.accept(functions.get().value().apply(stack, context)) : output;
        int total = 0;
        for (LootPoolEntryContainer entry : entries) total += Math.max(0, entry.getWeight());
        for (int roll = rolls.getInt(context.getRandom()); roll > 0 && total > 0; roll--) {
            int pick = context.getRandom().nextInt(total);
            for (LootPoolEntryContainer entry : entries) {
                pick -= Math.max(0, entry.getWeight());
                if (pick < 0) { entry.generate(finished, context); break; }
            }
        }
    }
}
