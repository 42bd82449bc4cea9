/* Part of the stand-in (stubs/) of the game: an entry that yields stacks of its own, with weight, quality, condition and functions. */
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.ValidationContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class SingleEntryContainerBase extends LootPoolEntryContainer {
    protected final int weight;
    protected final int quality;
    protected final Optional<Holder<LootItemCondition>> conditions;
    protected final Optional<Holder<LootItemFunction>> functions;

    protected SingleEntryContainerBase(int weight, int quality, Optional<Holder<LootItemCondition>> conditions, Optional<Holder<LootItemFunction>> functions) {
        this.weight = weight; this.quality = quality; this.conditions = conditions; this.functions = functions;
    }

    protected static <T extends SingleEntryContainerBase> RecordCodecBuilder.P4<T, Integer, Integer, Optional<Holder<LootItemCondition>>, Optional<Holder<LootItemFunction>>> uniformFields(RecordCodecBuilder.Instance<T> instance) {
        // Unlike the game, this stub's condition codec decodes nothing, so entries here can only
        // lack conditions.
        return instance.group(Codec.INT.optionalFieldOf("weight", 1).forGetter(entry -> entry.weight),
                Codec.INT.optionalFieldOf("quality", 0).forGetter(entry -> entry.quality),
                LootItemCondition.CODEC.optionalFieldOf("conditions").forGetter(entry -> entry.conditions),
                LootItemFunction.ROOT_CODEC.optionalFieldOf("functions").forGetter(entry -> entry.functions));
    }

    protected abstract void createItemStack(Consumer<ItemStack> output, LootContext context);

    /**
     * Returns the raw weight; the game scales it by luck as max(floor(weight + quality × luck),
     * 0), while this stub leaves quality out.
     */
    @Override public int getWeight() { return weight; }

    @Override public void generate(Consumer<ItemStack> output, LootContext context) {
        if (conditions.isPresent() && !conditions.get().value().test(context)) return;
        createItemStack(stack -> output.accept(functions.isPresent() ? functions.get().value().apply(stack, context) : stack), context);
    }

    @Override public void validate(ValidationContext context) {
        if (weight < 0) context.reportProblem("Negative weight " + weight);
    }
}
