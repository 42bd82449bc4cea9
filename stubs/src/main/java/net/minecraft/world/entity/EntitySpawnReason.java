/* Part of the stand-in (stubs/) of the game: why an entity is created. */
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, STRUCTURE, SPAWNER, LOAD, COMMAND }
