/* Part of the stand-in (stubs/) of the loader: the listeners of one event class, run by priority, highest first. */
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class EventBus<E> {
    private record Listener<E>(byte priority, long order, Predicate<E> body) {}

    private final List<Listener<E>> listeners = new ArrayList<>();

    public void addListener(Consumer<E> listener) { addListener((byte) 0, listener); }

    public void addListener(byte priority, Consumer<E> listener) { add(priority, event -> { listener.accept(event); return false; }); }

    protected synchronized void add(byte priority, Predicate<E> body) {
        listeners.add(new Listener<>(priority, listeners.size(), body));
        listeners.sort(Comparator.comparingInt((Listener<E> listener) -> -listener.priority()).thenComparingLong(Listener::order));
    }

    /** Runs the listeners; true when one cancelled the event, which stops the rest. */
    public boolean post(E event) {
        List<Listener<E>> snapshot;
        synchronized (this) { snapshot = List.copyOf(listeners); }
        for (Listener<E> listener : snapshot) if (listener.body().test(event)) return true;
        return false;
    }
}
