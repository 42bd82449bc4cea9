/* Part of the stand-in (stubs/) of the game: a kind of template pool element, given by its codec. */
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.MapCodec;

public interface StructurePoolElementType<P extends StructurePoolElement> {
    MapCodec<P> codec();
}
