/* Part of the stand-in (stubs/) of the loader: a bus whose listeners answer whether they cancel the event. */
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Predicate;

public final class CancellableEventBus<E> extends EventBus<E> {
    public void addListener(Predicate<E> listener) { add((byte) 0, listener); }
}
