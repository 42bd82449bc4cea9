/* Part of the stand-in (stubs/) of the game: the version of the game and of its saved data. */
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}

    public record DataVersion(int version) {}
    public record WorldVersion(DataVersion dataVersion) {}

    private static final WorldVersion CURRENT = new WorldVersion(new DataVersion(4556));

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
