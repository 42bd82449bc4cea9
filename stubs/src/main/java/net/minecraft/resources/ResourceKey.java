/* Part of the stand-in (stubs/) of the game: the key of an entry in a registry, one instance per registry and id. */
package net.minecraft.resources;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final ConcurrentHashMap<List<Identifier>, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();
    private static final Identifier ROOT = Identifier.parse("root");
    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) { this.registry = registry; this.identifier = identifier; }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier identifier) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(List.of(registry.identifier, identifier), ignored -> new ResourceKey<>(registry.identifier, identifier));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        return (ResourceKey<Registry<T>>) KEYS.computeIfAbsent(List.of(ROOT, identifier), ignored -> new ResourceKey<>(ROOT, identifier));
    }

    public Identifier identifier() { return identifier; }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
