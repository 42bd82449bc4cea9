/* Part of the stand-in (stubs/) of the game: a block with values for its properties. */
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/**
 * Pairs a block with a sorted name-to-value map. setValue builds a new instance each time, and
 * equality compares by value, whereas the game keeps one shared instance per combination of
 * values. CODEC reads and writes the keys id and properties, unlike the game's Name and
 * Properties. rotate turns every Direction value and moves the horizontal side flags the same way
 * for any block, where the game leaves rotation to each block. isSolidRender reuses the solid flag
 * instead of the block's occlusion shape.
 */
public final class BlockState {
    /** A palette compound {id, properties: {name: value}}. */
    public static final Codec<BlockState> CODEC = Codec.of(new Codec.Decoder<>() {
        @Override public <T> DataResult<BlockState> decode(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> map = ops.getMap(input);
            if (!map.isSuccess()) return DataResult.error(map.error().orElseThrow());
            T idValue = map.getOrThrow().get("id");
            String id = idValue == null ? null : ops.getStringValue(idValue).result().orElse(null);
            if (id == null) return DataResult.error("Missing block id in " + input);
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
            if (block == null) return DataResult.error("Unknown block " + id);
            BlockState state = block.defaultBlockState();
            T properties = map.getOrThrow().get("properties");
            if (properties != null) {
                for (Map.Entry<String, T> entry : ops.getMap(properties).getOrThrow().entrySet()) {
                    Property<?> property = block.property(entry.getKey());
                    String value = ops.getStringValue(entry.getValue()).result().orElse("");
                    if (property == null || property.getValue(value) == null) return DataResult.error("Bad property " + entry.getKey() + "=" + value + " of " + id);
                    state = state.withText(property, value);
                }
            }
            return DataResult.success(state);
        }
    }, new Codec.Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, BlockState value) {
            java.util.LinkedHashMap<String, T> map = new java.util.LinkedHashMap<>(), properties = new java.util.LinkedHashMap<>();
            map.put("id", ops.createString(BuiltInRegistries.BLOCK.getKey(value.block).toString()));
            value.values.forEach((name, v) -> properties.put(name, ops.createString(value.text(name))));
            if (!properties.isEmpty()) map.put("properties", ops.createMap(properties));
            return DataResult.success(ops.createMap(map));
        }
    });

    private final Block block;
    private final TreeMap<String, Comparable<?>> values;

    public BlockState(Block block, Map<String, Comparable<?>> values) { this.block = block; this.values = new TreeMap<>(values); }

    public Block getBlock() { return block; }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        @SuppressWarnings("unchecked") T value = (T) values.get(property.getName());
        if (value == null) throw new IllegalArgumentException("No property " + property.getName() + " on " + this);
        return value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property.getName()) || !property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set " + property.getName() + " to " + value + " on " + this);
        TreeMap<String, Comparable<?>> changed = new TreeMap<>(values);
        changed.put(property.getName(), value);
        return new BlockState(block, changed);
    }

    private <T extends Comparable<T>> BlockState withText(Property<T> property, String text) { return setValue(property, property.getValue(text)); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private String text(String name) { Property property = block.property(name); return property.getName((Comparable) values.get(name)); }

    /** Facings turn with the rotation; the horizontal side flags of a vine move with their sides. */
    public BlockState rotate(Rotation rotation) {
        TreeMap<String, Comparable<?>> turned = new TreeMap<>(values);
        for (Map.Entry<String, Comparable<?>> entry : values.entrySet()) {
            if (entry.getValue() instanceof Direction direction) turned.put(entry.getKey(), rotation.rotate(direction));
            Direction side = Direction.byName(entry.getKey());
            if (side != null && side.getStepY() == 0 && entry.getValue() instanceof Boolean) turned.put(rotation.rotate(side).getName(), entry.getValue());
        }
        return new BlockState(block, turned);
    }

    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { Identifier id = BuiltInRegistries.BLOCK.getKey(block); return id != null && tag.contains(id); }
    public boolean isAir() { return block.properties().isAir(); }
    public boolean canBeReplaced() { return block.properties().isReplaceable(); }
    public boolean isSolid() { return block.properties().isSolid(); }
    public boolean isSolidRender() { return block.properties().isSolid(); }
    public float getDestroySpeed(LevelReader level, BlockPos pos) { return block.properties().destroySpeed(); }
    public boolean hasBlockEntity() { return block instanceof EntityBlock; }
    public FluidState getFluidState() { return block.properties().isWater() ? FluidState.WATER : FluidState.EMPTY; }

    @Override public boolean equals(Object other) { return other instanceof BlockState state && state.block == block && state.values.equals(values); }
    @Override public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }

    @Override public String toString() {
        StringBuilder text = new StringBuilder("Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}");
        if (!values.isEmpty()) {
            text.append('[');
            values.keySet().forEach(name -> text.append(text.charAt(text.length() - 1) == '[' ? "" : ",").append(name).append('=').append(text(name)));
            text.append(']');
        }
        return text.toString();
    }
}
