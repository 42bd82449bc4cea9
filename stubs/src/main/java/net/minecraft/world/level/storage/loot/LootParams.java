/* Part of the stand-in (stubs/) of the game: the level and parameters of a loot roll. */
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public final class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> parameters;
    private final float luck;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> parameters, float luck) { this.level = level; this.parameters = Map.copyOf(parameters); this.luck = luck; }

    public ServerLevel getLevel() { return level; }
    public float getLuck() { return luck; }
    /**
     * An unset parameter gives null here, where the game's getParameter throws.
     */
    public <T> T getParameter(LootContextParam<T> parameter) { @SuppressWarnings("unchecked") T value = (T) parameters.get(parameter); return value; }

    public static final class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> parameters = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) { this.level = level; }

        public <T> Builder withParameter(LootContextParam<T> parameter, T value) { parameters.put(parameter, value); return this; }
        public Builder withLuck(float luck) { this.luck = luck; return this; }

        /** Refuses a roll that lacks a parameter the set requires. */
        public LootParams create(LootContextParamSet set) {
            // Only missing required parameters are refused; the game also refuses ones the set
            // does not allow.
            for (LootContextParam<?> required : set.required()) {
                if (!parameters.containsKey(required)) throw new IllegalArgumentException("Missing loot parameter " + required.name() + " for " + set.name());
            }
            return new LootParams(level, parameters, luck);
        }
    }
}
