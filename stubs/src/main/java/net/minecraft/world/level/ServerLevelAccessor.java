/* Part of the stand-in (stubs/) of the game: a view of a server level, live or being generated. */
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelReader {
    ServerLevel getLevel();
    RegistryAccess registryAccess();
}
