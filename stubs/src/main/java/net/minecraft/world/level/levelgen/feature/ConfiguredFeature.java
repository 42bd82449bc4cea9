/* Part of the stand-in (stubs/) of the game: a feature with its configuration. */
package net.minecraft.world.level.levelgen.feature;

public record ConfiguredFeature<C, F extends Feature<C>>(F feature) {}
