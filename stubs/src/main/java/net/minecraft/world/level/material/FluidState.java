/* Part of the stand-in (stubs/) of the game: the fluid a block state holds, water or none. */
package net.minecraft.world.level.material;

public enum FluidState {
    EMPTY, WATER;

    public boolean isEmpty() { return this == EMPTY; }
}
