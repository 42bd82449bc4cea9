/* Part of the stand-in (stubs/) of the game: one piece that a template pool may place, decoded by its element_type. */
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;

public abstract class StructurePoolElement {
    public static final Codec<StructurePoolElement> CODEC = BuiltInRegistries.STRUCTURE_POOL_ELEMENT.byNameCodec().dispatch("element_type", StructurePoolElement::getType, StructurePoolElementType::codec);

    public abstract StructurePoolElementType<?> getType();
}
