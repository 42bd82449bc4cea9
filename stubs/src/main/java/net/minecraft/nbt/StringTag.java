/* Part of the stand-in (stubs/) of the game: an NBT string. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) { return new StringTag(value); }
    @Override public byte getId() { return 8; }
    @Override public StringTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeUTF(value); }
    @Override public String toString() { return quote(value); }

    /**
     * Always uses double quotes. The game switches to single quotes when the text's first quote is
     * a double quote.
     */
    static String quote(String text) { return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
