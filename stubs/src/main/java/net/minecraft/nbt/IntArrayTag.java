/* Part of the stand-in (stubs/) of the game: an NBT int array. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public record IntArrayTag(int[] value) implements Tag {
    @Override public byte getId() { return 11; }
    @Override public IntArrayTag copy() { return new IntArrayTag(value.clone()); }
    @Override public void write(DataOutput output) throws IOException { output.writeInt(value.length); for (int v : value) output.writeInt(v); }
    @Override public boolean equals(Object other) { return other instanceof IntArrayTag tag && Arrays.equals(value, tag.value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    @Override public String toString() { return "[I;" + String.join(",", Arrays.stream(value).mapToObj(Integer::toString).toList()) + "]"; }
}
