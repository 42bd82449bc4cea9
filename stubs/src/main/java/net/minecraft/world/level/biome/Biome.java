/* Part of the stand-in (stubs/) of the game: a biome; its tags make up what the mods ask of it. */
package net.minecraft.world.level.biome;

public final class Biome {}
