/* Part of the stand-in (stubs/) of the game: an NBT byte array. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public record ByteArrayTag(byte[] value) implements Tag {
    @Override public byte getId() { return 7; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(value.clone()); }
    @Override public void write(DataOutput output) throws IOException { output.writeInt(value.length); output.write(value); }
    @Override public boolean equals(Object other) { return other instanceof ByteArrayTag tag && Arrays.equals(value, tag.value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    @Override public String toString() { return "[B;" + String.join(",", java.util.stream.IntStream.range(0, value.length).mapToObj(i -> value[i] + "B").toList()) + "]"; }
}
