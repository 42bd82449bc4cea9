/* Part of the stand-in (stubs/) of the game: a pool of template pieces. */
package net.minecraft.world.level.levelgen.structure.pools;

public class StructureTemplatePool {
    public enum Projection { RIGID, TERRAIN_MATCHING }
}
