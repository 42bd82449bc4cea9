/* Part of the stand-in (stubs/) of the game: a named value a loot roll may be given. */
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParam<T>(String name) {}
