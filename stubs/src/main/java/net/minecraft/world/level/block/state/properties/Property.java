/* Part of the stand-in (stubs/) of the game: a named property of block states with its possible values. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) { this.name = name; this.values = List.copyOf(values); }

    public String getName() { return name; }
    public List<T> getPossibleValues() { return values; }
    public abstract String getName(T value);

    /** The value of that name, or null. */
    public T getValue(String text) {
        for (T value : values) if (getName(value).equals(text)) return value;
        return null;
    }
}
