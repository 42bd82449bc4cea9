/* Part of the stand-in (stubs/) of the game: the data-pack registries, read from the class path: loot tables. */
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    /** The loot table under that key, or the empty table. */
    public LootTable getLootTable(ResourceKey<LootTable> key) { return LootTable.byId(key.identifier()); }
}
