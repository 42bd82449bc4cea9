/* Part of the stand-in (stubs/) of the game: counts the bytes an NBT read takes and stops it past the limit. */
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long limit;
    private long used;

    private NbtAccounter(long limit) { this.limit = limit; }

    public static NbtAccounter create(long limit) { return new NbtAccounter(limit); }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public void accountBytes(long bytes) {
        used += bytes;
        if (used > limit) throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + limit);
    }
}
