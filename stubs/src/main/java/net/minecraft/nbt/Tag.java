/* Part of the stand-in (stubs/) of the game: one value of the binary NBT format. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();
    Tag copy();
    void write(DataOutput output) throws IOException;
}
