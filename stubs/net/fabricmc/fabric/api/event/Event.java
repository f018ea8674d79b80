// Stand-in for Fabric API's Event: keeps the listeners, and its invoker calls them all.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Fabric's Event is abstract and made through EventFactory; this final class takes a
 * list-to-invoker function and has no listener phases.
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final Function<List<T>, T> invokerFactory;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
    }

    public static <A> Event<Consumer<A>> ofConsumers() {
        return new Event<>(listeners -> value -> listeners.forEach(listener -> listener.accept(value)));
    }

    public static <A, B> Event<BiConsumer<A, B>> ofBiConsumers() {
        return new Event<>(listeners -> (first, second) -> listeners.forEach(listener -> listener.accept(first, second)));
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invokerFactory.apply(listeners);
    }
}
