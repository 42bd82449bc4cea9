/*
 * The join of tree and huge mushroom replacement: the placed feature's call of Feature.place goes
 * to SourceDecoration.place, with the placed feature itself, and its answer is returned.
 */
package hu.taldenex.reccomplex.mixin;

import hu.taldenex.reccomplex.SourceDecoration;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(PlacedFeature.class)
public abstract class PlacedFeatureMixin {
    @Redirect(method = "place", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/feature/Feature;place(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;)Z"))
    private boolean reccomplex$placeDecoration(Feature<?> feature, WorldGenLevel level, ChunkGenerator generator,
                                               RandomSource random, BlockPos origin) {
        return SourceDecoration.place(feature, level, generator, random, origin, (PlacedFeature) (Object) this);
    }
}
