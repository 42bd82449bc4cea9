/* Part of the stand-in (stubs/) of the game: where each dimension keeps its files. */
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DimensionType {
    private DimensionType() {}

    /** The Overworld keeps the world folder itself, the Nether DIM-1, the End DIM1, others dimensions/NS/PATH. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension == Level.OVERWORLD) return root;
        if (dimension == Level.NETHER) return root.resolve("DIM-1");
        if (dimension == Level.END) return root.resolve("DIM1");
        return root.resolve("dimensions").resolve(dimension.identifier().namespace()).resolve(dimension.identifier().path());
    }
}
