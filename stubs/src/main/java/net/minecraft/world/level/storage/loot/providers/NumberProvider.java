/* Part of the stand-in (stubs/) of the game: a number in loot data, constant (3) or uniform ({"min": 1, "max": 3}). */
package net.minecraft.world.level.storage.loot.providers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.RandomSource;

public record NumberProvider(float min, float max) {
    public static final Codec<NumberProvider> CODEC = Codec.of(new Codec.Decoder<>() {
        @Override public <T> DataResult<NumberProvider> decode(DynamicOps<T> ops, T input) {
            DataResult<Number> constant = ops.getNumberValue(input);
            if (constant.isSuccess()) return DataResult.success(new NumberProvider(constant.getOrThrow().floatValue(), constant.getOrThrow().floatValue()));
            DataResult<Map<String, T>> map = ops.getMap(input);
            if (!map.isSuccess() || !map.getOrThrow().containsKey("min") || !map.getOrThrow().containsKey("max")) return DataResult.error("Not a number provider: " + input);
            // In the game min and max may be number providers themselves; here each must be a
            // plain number, or decoding fails.
            return ops.getNumberValue(map.getOrThrow().get("min")).flatMap(min -> ops.getNumberValue(map.getOrThrow().get("max"))
                    .map(max -> new NumberProvider(min.floatValue(), max.floatValue())));
        }
    }, new Codec.Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, NumberProvider value) {
            if (value.min == value.max) return DataResult.success(ops.createNumeric(value.min));
            Map<String, T> map = new LinkedHashMap<>();
            map.put("min", ops.createNumeric(value.min));
            map.put("max", ops.createNumeric(value.max));
            return DataResult.success(ops.createMap(map));
        }
    });

    /** A whole number from min to max, both included. */
    public int getInt(RandomSource random) {
        int low = Math.round(min), high = Math.round(max);
        return high <= low ? low : low + random.nextInt(high - low + 1);
    }
}
