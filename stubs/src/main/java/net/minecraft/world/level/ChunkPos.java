/* Part of the stand-in (stubs/) of the game: a chunk column's position. */
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public long pack() { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static ChunkPos unpack(long packed) { return new ChunkPos((int) packed, (int) (packed >>> 32)); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
}
