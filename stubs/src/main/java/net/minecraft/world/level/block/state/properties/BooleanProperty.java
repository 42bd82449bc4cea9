/* Part of the stand-in (stubs/) of the game: a true or false block state property. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) { super(name, List.of(false, true)); }

    public static BooleanProperty create(String name) { return new BooleanProperty(name); }

    @Override public String getName(Boolean value) { return value.toString(); }
}
