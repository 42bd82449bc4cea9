/* Part of the stand-in (stubs/) of the game: access to the keys of a registry. */
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface RegistryLookup<T> {
        Set<ResourceKey<T>> registryKeySet();
    }
}
