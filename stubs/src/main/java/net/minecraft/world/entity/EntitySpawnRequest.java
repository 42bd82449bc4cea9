/* Part of the stand-in (stubs/) of the game: how an entity read from a tag is spawned. */
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean finalizeSpawn) {}
