/* Part of the stand-in (stubs/) of the game: a configured feature with where it is placed; the stand-in places at the given origin. */
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature) {
    /** What a mod's mixin on this call of Feature.place calls instead, with this placed feature last. */
    public interface Redirect { boolean place(Feature<?> feature, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin, PlacedFeature placed); }

    /** The stand-in applies no mixins: the host sets what a mod's mixin on the call below would call; null calls Feature.place. */
    public static volatile Redirect redirect;

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        Redirect host = redirect;
        if (host != null) return host.place(feature.value().feature(), level, generator, random, origin, this);
        return feature.value().feature().place(level, generator, random, origin);
    }
}
