/* Part of the stand-in (stubs/) of the game: a count of one item with its components. */
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /** {id, count, components: {type id: value}}. */
    public static final Codec<ItemStack> CODEC = Codec.of(new Codec.Decoder<>() {
        @Override public <T> DataResult<ItemStack> decode(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> map = ops.getMap(input);
            if (!map.isSuccess()) return DataResult.error(map.error().orElseThrow());
            String id = map.getOrThrow().containsKey("id") ? ops.getStringValue(map.getOrThrow().get("id")).result().orElse("") : "";
            // The game's codec rejects air and any count outside 1 to 99; this stub accepts an air
            // id and any count, which can give an empty stack.
            Item item = id.isEmpty() ? null : BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
            if (item == null) return DataResult.error("Unknown item " + id);
            T count = map.getOrThrow().get("count");
            ItemStack stack = new ItemStack(item, count == null ? 1 : ops.getNumberValue(count).getOrThrow().intValue());
            T components = map.getOrThrow().get("components");
            if (components != null) for (Map.Entry<String, T> entry : ops.getMap(components).getOrThrow().entrySet()) {
                DataComponentType<?> type = DataComponents.byId(entry.getKey());
                if (type == null) return DataResult.error("Unknown component " + entry.getKey());
                DataResult<String> failed = stack.read(type, ops, entry.getValue());
                if (failed != null) return DataResult.error(failed.error().orElseThrow());
            }
            return DataResult.success(stack);
        }
    }, new Codec.Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, ItemStack value) {
            if (value.isEmpty()) return DataResult.error("Empty stack");
            Map<String, T> map = new LinkedHashMap<>(), components = new LinkedHashMap<>();
            map.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(value.item).toString()));
            map.put("count", ops.createNumeric(value.count));
            value.components.forEach((type, component) -> components.put(type.id(), value.write(type, ops)));
            if (!components.isEmpty()) map.put("components", ops.createMap(components));
            return DataResult.success(ops.createMap(map));
        }
    });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public Item getItem() { return item; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public boolean isEmpty() { return count <= 0 || item == Items.AIR; }

    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }
    public <T> T get(DataComponentType<T> type) { @SuppressWarnings("unchecked") T value = (T) components.get(type); return value; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    /**
     * The game's copy returns EMPTY for an empty stack; this stub always makes a new stack that
     * shares the component values.
     */
    public ItemStack copy() { ItemStack copy = new ItemStack(item, count); copy.components.putAll(components); return copy; }

    private <C, T> DataResult<String> read(DataComponentType<C> type, DynamicOps<T> ops, T input) {
        DataResult<C> value = type.codec().parse(ops, input);
        if (!value.isSuccess()) return DataResult.error(value.error().orElseThrow());
        set(type, value.getOrThrow());
        return null;
    }

    @SuppressWarnings("unchecked")
    private <C, T> T write(DataComponentType<C> type, DynamicOps<T> ops) { return type.codec().encodeStart(ops, (C) components.get(type)).getOrThrow(); }

    @Override public String toString() { return count + " " + BuiltInRegistries.ITEM.getKey(item) + (components.isEmpty() ? "" : " " + components.values()); }
}
