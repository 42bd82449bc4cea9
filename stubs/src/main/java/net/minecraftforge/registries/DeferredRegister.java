/* Part of the stand-in (stubs/) of the loader: entries a mod declares, added to their registry when registration fires. */
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;

public final class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final String modId;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached, fired;

    private DeferredRegister(ResourceKey<? extends Registry<T>> key, String modId) { this.key = key; this.modId = modId; }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modId) { return new DeferredRegister<>(key, modId); }

    public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (fired) throw new IllegalStateException("Cannot register " + modId + ":" + name + " after registration fired");
        RegistryObject<I> object = new RegistryObject<>(Identifier.fromNamespaceAndPath(modId, name));
        if (entries.keySet().stream().anyMatch(other -> other.getId().equals(object.getId()))) throw new IllegalArgumentException("Duplicate registration " + object.getId());
        entries.put(object, supplier);
        return object;
    }

    /** Attaches to the mod's bus group, so that the entries are added when registration fires; once only. */
    public void register(BusGroup group) {
        if (attached) throw new IllegalStateException("Deferred register of " + key.identifier() + " attached twice");
        attached = true;
        RegisterEvent.getBus(group).addListener(this::onRegister);
    }

    @SuppressWarnings("unchecked")
    private synchronized void onRegister(RegisterEvent event) {
        // This stub matches the registry key by identity (!=), while Forge compares the event's
        // registry key with equals, so only the same key instance counts here.
        if (event.registryKey() != key) return;
        fired = true;
        Registry<T> registry = (Registry<T>) BuiltInRegistries.registry(key);
        if (registry == null) throw new IllegalStateException("No registry " + key.identifier());
        entries.forEach((object, supplier) -> {
            T value = supplier.get();
            registry.register(object.getId(), value);
            ((RegistryObject<T>) object).bind(value);
        });
    }
}
