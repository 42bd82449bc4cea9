/* Part of the stand-in (stubs/) of the game: the codec operations over NBT tags. */
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    /**
     * An empty compound stands for no value here; the game's NbtOps gives the end tag.
     */
    @Override public Tag empty() { return new CompoundTag(); }
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }
    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf((byte) (value ? 1 : 0)); }

    @Override public Tag createNumeric(Number value) {
        return switch (value) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            default -> DoubleTag.valueOf(value.doubleValue());
        };
    }

    @Override public Tag createList(List<Tag> values) { ListTag list = new ListTag(); list.addAll(values); return list; }

    @Override public Tag createMap(Map<String, Tag> values) { CompoundTag tag = new CompoundTag(); values.forEach(tag::put); return tag; }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag tag ? DataResult.success(tag.value()) : DataResult.error("Not a string: " + input);
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return switch (input) {
            case ByteTag tag -> DataResult.success(tag.value());
            case ShortTag tag -> DataResult.success(tag.value());
            case IntTag tag -> DataResult.success(tag.value());
            case LongTag tag -> DataResult.success(tag.value());
            case FloatTag tag -> DataResult.success(tag.value());
            case DoubleTag tag -> DataResult.success(tag.value());
            default -> DataResult.error("Not a number: " + input);
        };
    }

    @Override public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof ByteTag tag ? DataResult.success(tag.value() != 0) : DataResult.error("Not a boolean: " + input);
    }

    @Override public DataResult<List<Tag>> getList(Tag input) {
        return input instanceof ListTag tag ? DataResult.success(List.copyOf(tag)) : DataResult.error("Not a list: " + input);
    }

    @Override public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag tag)) return DataResult.error("Not a map: " + input);
        Map<String, Tag> values = new LinkedHashMap<>();
        for (String key : tag.keySet()) values.put(key, tag.get(key));
        return DataResult.success(values);
    }
}
