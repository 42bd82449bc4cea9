/* Part of the stand-in (stubs/) of the game: the kinds of loot roll the mods make. */
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    private LootContextParamSets() {}

    public static final LootContextParamSet EMPTY = new LootContextParamSet("empty", Set.of());
    public static final LootContextParamSet CHEST = new LootContextParamSet("chest", Set.of(LootContextParams.ORIGIN));
}
