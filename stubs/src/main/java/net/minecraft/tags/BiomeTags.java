/* Part of the stand-in (stubs/) of the game: the biome tags that the mods read. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private BiomeTags() {}

    public static final TagKey<Biome> IS_OCEAN = TagKey.create(Registries.BIOME, Identifier.parse("is_ocean"));
}
