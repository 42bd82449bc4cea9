/* Part of the stand-in (stubs/) of the game: the server that runs the levels on one thread. */
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    public boolean isSameThread() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    public int getTickCount() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    public ServerLevel overworld() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    public Iterable<ServerLevel> getAllLevels() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    public Path getWorldPath(LevelResource resource) { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    public Registries registries() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    public WorldGenSettings getWorldGenSettings() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    public WorldData getWorldData() { throw new UnsupportedOperationException("Q3: the world stand-in"); }
    public ReloadableServerRegistries reloadableRegistries() { throw new UnsupportedOperationException("Q3: the world stand-in"); }

    public record Registries(RegistryAccess.Frozen compositeAccess) {}
    public record WorldOptions(long seed) {}
    public record WorldGenSettings(WorldOptions options) {}
    public interface OverworldData { boolean isInitialized(); }
    public interface WorldData { OverworldData overworldData(); }
}
