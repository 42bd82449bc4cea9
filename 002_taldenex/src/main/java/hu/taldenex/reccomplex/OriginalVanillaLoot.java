/*
 * Provides a loot pool entry that rolls another loot table, given inline or by reference in the
 * "value" field, and emits only the first stack that roll produces. The nested table is rolled
 * with empty parameters and zero luck, so nothing from the outer context except its level and
 * random source reaches the inner table. Failures are counted and logged instead of being
 * propagated.
 */
package hu.taldenex.reccomplex;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.Validatable;
import net.minecraft.world.level.storage.loot.ValidationContext;
import net.minecraft.world.level.storage.loot.entries.SingleEntryContainerBase;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.slf4j.Logger;

public final class OriginalVanillaLoot extends SingleEntryContainerBase {
    /**
     * Decodes "value" as a loot table holder plus the standard weight, quality, conditions and
     * functions fields shared by single-entry containers.
     */
    public static final MapCodec<OriginalVanillaLoot> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        LootTable.CODEC.fieldOf("value").forGetter(loot -> loot.value)
    ).and(uniformFields(instance)).apply(instance, OriginalVanillaLoot::new));

    private static final Logger LOGGER = LogUtils.getLogger();

    private final Holder<LootTable> value;

    public OriginalVanillaLoot(Holder<LootTable> value, int weight, int quality,
                               Optional<Holder<LootItemCondition>> conditions, Optional<Holder<LootItemFunction>> functions) {
        super(weight, quality, conditions, functions);
        this.value = value;
    }

    @Override
    public MapCodec<OriginalVanillaLoot> codec() {
        return CODEC;
    }

    @Override
    public void validate(ValidationContext context) {
        super.validate(context);
        // Validates the referenced table as well as this entry's own conditions and functions.
        Validatable.validateHolder(context, "value", this.value);
    }

    @Override
    public void createItemStack(Consumer<ItemStack> output, LootContext context) {
        // Roll the table with fresh, empty parameters and keep only its first stack.
        try {
            // Uses the EMPTY parameter set, so tables that need parameters such as an origin or an
            // entity will not get them from the outer roll.
            LootParams parameters = new LootParams.Builder(context.getLevel())
                .withLuck(0.0F)
                .create(LootContextParamSets.EMPTY);
            ObjectArrayList<ItemStack> generated = this.value.value().getRandomItems(
                parameters,
                context.getRandom()
            );
            // Any stacks after the first are discarded, and an empty roll emits nothing.
            if (!generated.isEmpty()) output.accept(generated.getFirst());
        } catch (RuntimeException exception) {
            // Counts failures under a fixed key in the shared counter map; LongAdder allows
            // increments from several threads at once.
            PrefabPlacement.COUNTS
                .computeIfAbsent("vanilla_first_exception", key -> new LongAdder())
                .increment();
            // Names the table by its registry identifier, or "inline" when the holder has no key.
            LOGGER.error(
                "Could not generate original RC first-stack vanilla loot from {}",
                this.value.unwrapKey().map(key -> key.identifier().toString()).orElse("inline"),
                exception
            );
        }
    }
}
