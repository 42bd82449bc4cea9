/* Part of the stand-in (stubs/) of the game: the parameters a kind of loot roll needs. */
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public record LootContextParamSet(String name, Set<LootContextParam<?>> required) {}
