/* Part of the stand-in (stubs/) of the game: text with an optional filtered form; the stand-in keeps only the raw form. */
package net.minecraft.server.network;

public record Filterable<T>(T raw) {
    public static <T> Filterable<T> passThrough(T value) { return new Filterable<>(value); }
}
