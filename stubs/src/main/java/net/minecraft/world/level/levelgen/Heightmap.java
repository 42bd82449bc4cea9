/* Part of the stand-in (stubs/) of the game: the kinds of per-column heights. */
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    public enum Types { WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG }
}
