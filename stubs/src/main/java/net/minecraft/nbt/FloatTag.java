/* Part of the stand-in (stubs/) of the game: an NBT float. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements Tag {
    public static FloatTag valueOf(float value) { return new FloatTag(value); }
    @Override public byte getId() { return 5; }
    @Override public FloatTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeFloat(value); }
    @Override public String toString() { return value + "f"; }
}
