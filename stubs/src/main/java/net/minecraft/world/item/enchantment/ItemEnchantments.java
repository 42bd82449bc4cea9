/* Part of the stand-in (stubs/) of the game: the enchantments of an item, by id with their levels. */
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The keys are plain ids that are never looked up, and the decoder below turns any number into an
 * int, while the game's codec checks enchantments against the registry and bounds each level.
 */
public record ItemEnchantments(Map<String, Integer> levels) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public static final Codec<ItemEnchantments> CODEC = Codec.of(new Codec.Decoder<>() {
        @Override public <T> DataResult<ItemEnchantments> decode(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> map = ops.getMap(input);
            if (!map.isSuccess()) return DataResult.error(map.error().orElseThrow());
            Map<String, Integer> levels = new LinkedHashMap<>();
            for (Map.Entry<String, T> entry : map.getOrThrow().entrySet()) {
                DataResult<Number> level = ops.getNumberValue(entry.getValue());
                if (!level.isSuccess()) return DataResult.error(level.error().orElseThrow());
                levels.put(entry.getKey(), level.getOrThrow().intValue());
            }
            return DataResult.success(new ItemEnchantments(levels));
        }
    }, new Codec.Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, ItemEnchantments value) {
            Map<String, T> map = new LinkedHashMap<>();
            value.levels.forEach((id, level) -> map.put(id, ops.createNumeric(level)));
            return DataResult.success(ops.createMap(map));
        }
    });

    public ItemEnchantments { levels = Map.copyOf(levels); }

    public boolean isEmpty() { return levels.isEmpty(); }
}
