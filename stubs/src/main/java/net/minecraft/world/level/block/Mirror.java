/* Part of the stand-in (stubs/) of the game: mirroring of a template. */
package net.minecraft.world.level.block;

public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }
