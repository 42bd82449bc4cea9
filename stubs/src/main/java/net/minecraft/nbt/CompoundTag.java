/* Part of the stand-in (stubs/) of the game: an NBT compound; toString lists keys sorted, so equal tags print alike. */
package net.minecraft.nbt;

import com.mojang.serialization.Codec;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = Codec.of(new Codec.Decoder<>() {
        @Override public <T> com.mojang.serialization.DataResult<CompoundTag> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag ? com.mojang.serialization.DataResult.success(tag)
                    : com.mojang.serialization.DataResult.error("Not a compound: " + input);
        }
    }, new Codec.Encoder<>() {
        @Override public <T> com.mojang.serialization.DataResult<T> encode(com.mojang.serialization.DynamicOps<T> ops, CompoundTag value) {
            return com.mojang.serialization.DataResult.success(NbtOps.INSTANCE.convertTo(ops, value));
        }
    });

    /**
     * Keeps insertion order, which shows in keySet, getMap and write. The game's compound uses a
     * hash map with no set order.
     */
    private final Map<String, Tag> values = new LinkedHashMap<>();

    public Set<String> keySet() { return values.keySet(); }
    public Tag get(String key) { return values.get(key); }
    public boolean contains(String key) { return values.containsKey(key); }
    public Tag put(String key, Tag tag) { return values.put(key, tag); }
    public void remove(String key) { values.remove(key); }
    public int size() { return values.size(); }

    public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }
    public void putInt(String key, int value) { put(key, IntTag.valueOf(value)); }
    public void putLong(String key, long value) { put(key, LongTag.valueOf(value)); }
    public void putByte(String key, byte value) { put(key, ByteTag.valueOf(value)); }
    public void putBoolean(String key, boolean value) { put(key, ByteTag.valueOf((byte) (value ? 1 : 0))); }
    public void putIntArray(String key, int[] value) { put(key, new IntArrayTag(value.clone())); }
    public void putLongArray(String key, long[] value) { put(key, new LongArrayTag(value.clone())); }

    public String getStringOr(String key, String fallback) { return get(key) instanceof StringTag tag ? tag.value() : fallback; }
    /**
     * These getters read only their exact tag class, and getBooleanOr reads only a ByteTag. The
     * game's compound converts any numeric tag, so a stored short or long gives the fallback here
     * but its value there.
     */
    public byte getByteOr(String key, byte fallback) { return get(key) instanceof ByteTag tag ? tag.value() : fallback; }
    public int getIntOr(String key, int fallback) { return get(key) instanceof IntTag tag ? tag.value() : fallback; }
    public long getLongOr(String key, long fallback) { return get(key) instanceof LongTag tag ? tag.value() : fallback; }
    public double getDoubleOr(String key, double fallback) { return get(key) instanceof DoubleTag tag ? tag.value() : fallback; }
    public boolean getBooleanOr(String key, boolean fallback) { return get(key) instanceof ByteTag tag ? tag.value() != 0 : fallback; }
    public Optional<ListTag> getList(String key) { return get(key) instanceof ListTag tag ? Optional.of(tag) : Optional.empty(); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }
    public Optional<CompoundTag> getCompound(String key) { return get(key) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty(); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public Optional<int[]> getIntArray(String key) { return get(key) instanceof IntArrayTag tag ? Optional.of(tag.value().clone()) : Optional.empty(); }
    public Optional<long[]> getLongArray(String key) { return get(key) instanceof LongArrayTag tag ? Optional.of(tag.value().clone()) : Optional.empty(); }
    public Optional<byte[]> getByteArray(String key) { return get(key) instanceof ByteArrayTag tag ? Optional.of(tag.value().clone()) : Optional.empty(); }

    @Override public byte getId() { return 10; }

    @Override public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    @Override public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : values.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(0);
    }

    @Override public boolean equals(Object other) { return other instanceof CompoundTag tag && values.equals(tag.values); }
    @Override public int hashCode() { return values.hashCode(); }

    @Override public String toString() {
        StringBuilder text = new StringBuilder("{");
        new TreeMap<>(values).forEach((key, tag) -> text.append(text.length() > 1 ? "," : "")
                .append(key.matches("[A-Za-z0-9_.+-]+") ? key : StringTag.quote(key)).append(':').append(tag));
        return text.append('}').toString();
    }
}
