/* Part of the stand-in (stubs/) of the game: ids mapped to values, in registration order. */
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * In the game Registry is an interface, implemented by MappedRegistry; this stub is a concrete
 * class with its own register method.
 */
public class Registry<T> implements HolderLookup.RegistryLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Registration here stays open for good. The game freezes its built-in registries after
     * bootstrap and then rejects new entries.
     */
    public synchronized Holder.Reference<T> register(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    public T getValue(ResourceKey<T> key) { return getValue(key.identifier()); }
    public synchronized boolean containsKey(Identifier id) { return byId.containsKey(id); }
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }
    public synchronized Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    /** Values by their id. */
    public com.mojang.serialization.Codec<T> byNameCodec() {
        return com.mojang.serialization.Codec.STRING.validate(id -> containsKey(Identifier.parse(id)) ? com.mojang.serialization.DataResult.success(id)
                : com.mojang.serialization.DataResult.error("Unknown " + key.identifier() + " " + id)).xmap(id -> getValue(Identifier.parse(id)), value -> getKey(value).toString());
    }

    public synchronized Set<Identifier> keySet() { return Set.copyOf(byId.keySet()); }

    @Override public synchronized Set<ResourceKey<T>> registryKeySet() {
        java.util.LinkedHashSet<ResourceKey<T>> keys = new java.util.LinkedHashSet<>();
        for (Holder.Reference<T> holder : byId.values()) keys.add(holder.key());
        return keys;
    }
}
