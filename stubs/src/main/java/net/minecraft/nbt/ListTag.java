/* Part of the stand-in (stubs/) of the game: an NBT list. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> values = new ArrayList<>();

    @Override public Tag get(int index) { return values.get(index); }
    @Override public int size() { return values.size(); }
    @Override public Tag set(int index, Tag tag) { return values.set(index, tag); }
    @Override public void add(int index, Tag tag) { values.add(index, tag); }
    @Override public Tag remove(int index) { return values.remove(index); }

    /**
     * A negative index throws here, and only an exact IntTag or DoubleTag is read. The game's list
     * gives the fallback for any out-of-range index and converts other numeric tags.
     */
    public int getIntOr(int index, int fallback) { return index < size() && get(index) instanceof IntTag tag ? tag.value() : fallback; }
    public double getDoubleOr(int index, double fallback) { return index < size() && get(index) instanceof DoubleTag tag ? tag.value() : fallback; }

    @Override public byte getId() { return 9; }
    @Override public ListTag copy() { ListTag copy = new ListTag(); for (Tag tag : values) copy.add(tag.copy()); return copy; }

    @Override public void write(DataOutput output) throws IOException {
        output.writeByte(values.isEmpty() ? 0 : values.getFirst().getId());
        output.writeInt(values.size());
        for (Tag tag : values) tag.write(output);
    }

    @Override public String toString() { return "[" + String.join(",", values.stream().map(Tag::toString).toList()) + "]"; }
}
