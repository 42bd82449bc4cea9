/* Part of the stand-in (stubs/) of the game: changes a stack that loot yields; "functions" holds one or a list, by their "function" id. */
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemFunction {
    ItemStack apply(ItemStack stack, LootContext context);
    MapCodec<? extends LootItemFunction> codec();

    Codec<LootItemFunction> TYPED_CODEC = BuiltInRegistries.LOOT_FUNCTION_TYPE.byNameCodec().dispatch("function", LootItemFunction::codec, codec -> codec);

    /** One function, or a list applied in order. */
    Codec<Holder<LootItemFunction>> ROOT_CODEC = Codec.of(new Codec.Decoder<>() {
        @Override public <T> DataResult<Holder<LootItemFunction>> decode(DynamicOps<T> ops, T input) {
            if (ops.getList(input).isSuccess()) return TYPED_CODEC.listOf().parse(ops, input).map(list -> Holder.direct(new Sequence(list)));
            return TYPED_CODEC.parse(ops, input).map(Holder::direct);
        }
    }, new Codec.Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, Holder<LootItemFunction> value) {
            return value.value() instanceof Sequence sequence ? TYPED_CODEC.listOf().encodeStart(ops, sequence.functions()) : TYPED_CODEC.encodeStart(ops, value.value());
        }
    });

    record Sequence(List<LootItemFunction> functions) implements LootItemFunction {
        @Override public ItemStack apply(ItemStack stack, LootContext context) {
            for (LootItemFunction function : functions) stack = function.apply(stack, context);
            return stack;
        }

        /**
         * The game's sequence function has a codec of its own; this one throws, so a Sequence
         * nested in a list cannot be encoded.
         */
        @Override public MapCodec<? extends LootItemFunction> codec() { throw new IllegalStateException("A list of functions is written as a list"); }
    }
}
