/* Part of the stand-in (stubs/) of the game: saved data handed to a block entity to load. */
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public record TagValueInput(ProblemReporter reporter, CompoundTag tag) {
    public static TagValueInput create(ProblemReporter reporter, RegistryAccess registries, CompoundTag tag) { return new TagValueInput(reporter, tag); }
}
