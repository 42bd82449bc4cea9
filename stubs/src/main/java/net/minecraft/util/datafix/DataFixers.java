/* Part of the stand-in (stubs/) of the game: the data fixer; the stand-in writes only the current data version, so it upgrades nothing. */
package net.minecraft.util.datafix;

public final class DataFixers {
    private DataFixers() {}

    private static final Object FIXER = new Object();

    public static Object getDataFixer() { return FIXER; }
}
