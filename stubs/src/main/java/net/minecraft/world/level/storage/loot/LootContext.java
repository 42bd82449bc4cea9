/* Part of the stand-in (stubs/) of the game: one loot roll in progress. */
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public final class LootContext {
    private final LootParams params;
    private final RandomSource random;

    public LootContext(LootParams params, RandomSource random) { this.params = params; this.random = random; }

    public RandomSource getRandom() { return random; }
    public ServerLevel getLevel() { return params.getLevel(); }
    /**
     * An unset parameter gives null here; the game's call throws.
     */
    public <T> T getParameter(LootContextParam<T> parameter) { return params.getParameter(parameter); }
}
