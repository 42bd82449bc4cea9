/* Part of the stand-in (stubs/) of the game: an NBT double. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements Tag {
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    @Override public byte getId() { return 6; }
    @Override public DoubleTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeDouble(value); }
    @Override public String toString() { return value + "d"; }
}
