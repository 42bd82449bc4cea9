/* Part of the stand-in (stubs/) of the game: a kind of block. */
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final BlockBehaviour.Properties properties;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) { this.properties = properties; }

    public BlockBehaviour.Properties properties() { return properties; }

    /** The properties of this block's states; none for a plain block. */
    protected List<Property<?>> stateProperties() { return List.of(); }

    public Property<?> property(String name) {
        for (Property<?> property : stateProperties()) if (property.getName().equals(name)) return property;
        return null;
    }

    /** Each property at its first value, or at the value the block prefers. */
    public BlockState defaultBlockState() {
        if (defaultState == null) {
            Map<String, Comparable<?>> values = new LinkedHashMap<>();
            for (Property<?> property : stateProperties()) values.put(property.getName(), property.getPossibleValues().getFirst());
            defaultState = adjustDefault(new BlockState(this, values));
        }
        return defaultState;
    }

    protected BlockState adjustDefault(BlockState state) { return state; }
}
