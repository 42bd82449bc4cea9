/* Part of the stand-in (stubs/) of the game: the loot parameters the mods give. */
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    private LootContextParams() {}

    public static final LootContextParam<Vec3> ORIGIN = new LootContextParam<>("origin");
}
