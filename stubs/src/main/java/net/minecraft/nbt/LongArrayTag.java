/* Part of the stand-in (stubs/) of the game: an NBT long array. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public record LongArrayTag(long[] value) implements Tag {
    @Override public byte getId() { return 12; }
    @Override public LongArrayTag copy() { return new LongArrayTag(value.clone()); }
    @Override public void write(DataOutput output) throws IOException { output.writeInt(value.length); for (long v : value) output.writeLong(v); }
    @Override public boolean equals(Object other) { return other instanceof LongArrayTag tag && Arrays.equals(value, tag.value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    @Override public String toString() { return "[L;" + String.join(",", Arrays.stream(value).mapToObj(v -> v + "L").toList()) + "]"; }
}
