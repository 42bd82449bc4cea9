/* Part of the stand-in (stubs/) of the game: an NBT long. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements Tag {
    public static LongTag valueOf(long value) { return new LongTag(value); }
    @Override public byte getId() { return 4; }
    @Override public LongTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeLong(value); }
    @Override public String toString() { return value + "L"; }
}
