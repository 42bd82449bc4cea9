/* Part of the stand-in (stubs/) of the loader: a mod's own buses, one per event class. */
package net.minecraftforge.eventbus.api.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BusGroup {
    private final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> EventBus<E> bus(Class<E> type) { return (EventBus<E>) buses.computeIfAbsent(type, ignored -> new EventBus<>()); }
}
