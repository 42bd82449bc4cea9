/* Part of the stand-in (stubs/) of the game: the registries as one whole, all global in the stand-in. */
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    public static final Frozen GLOBAL = new Frozen();

    /** Serialized registry ids resolve through BuiltInRegistries, so the ops are used as they are. */
    public <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) { return ops; }

    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        @SuppressWarnings("unchecked") Registry<T> registry = (Registry<T>) BuiltInRegistries.registry(key);
        if (registry == null) throw new IllegalStateException("Missing registry " + key.identifier());
        return registry;
    }

    public static final class Frozen extends RegistryAccess {
        private Frozen() {}
    }
}
