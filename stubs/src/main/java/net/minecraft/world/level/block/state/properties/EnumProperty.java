/* Part of the stand-in (stubs/) of the game: a block state property over some values of an enum, such as a facing. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, List<T> values) { super(name, values); }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, List<T> values) { return new EnumProperty<>(name, values); }

    @Override public String getName(T value) { return value.name().toLowerCase(Locale.ROOT); }
}
