/* Part of the stand-in (stubs/) of the game: the spawning group of a mob. */
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, AMBIENT, MISC }
