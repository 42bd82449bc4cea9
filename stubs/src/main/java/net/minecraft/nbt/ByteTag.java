/* Part of the stand-in (stubs/) of the game: an NBT byte. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements Tag {
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    @Override public byte getId() { return 1; }
    @Override public ByteTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeByte(value); }
    @Override public String toString() { return value + "b"; }
}
