/* Part of the stand-in (stubs/) of the game: an NBT short. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements Tag {
    public static ShortTag valueOf(short value) { return new ShortTag(value); }
    @Override public byte getId() { return 2; }
    @Override public ShortTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeShort(value); }
    @Override public String toString() { return value + "s"; }
}
