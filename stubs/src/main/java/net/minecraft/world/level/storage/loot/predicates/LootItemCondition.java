/* Part of the stand-in (stubs/) of the game: a condition on loot; the stand-in's data uses none, so none decodes. */
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    Codec<Holder<LootItemCondition>> CODEC = Codec.of(new Codec.Decoder<>() {
        @Override public <T> DataResult<Holder<LootItemCondition>> decode(DynamicOps<T> ops, T input) { return DataResult.error("No loot condition kinds in the stand-in: " + input); }
    }, new Codec.Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, Holder<LootItemCondition> value) { return DataResult.error("No loot condition kinds in the stand-in"); }
    });
}
