/*
 * Subscribes two handlers, one with the bus's default executor and one with its own, then reads
 * back the handler and executor stored for each event type.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.junit.Test;

/** J41: handlers are kept per event type, with the executor given or the bus's own. */
public class EventBusTest {

    @Test
    public void handlersPerTypeWithTheirExecutors() {
        Executor defaultExecutor = Runnable::run;
        // Behaves like the default executor; the test tells the two apart only by identity,
        // through assertSame.
        Executor other = Runnable::run;
        EventBus bus = new EventBus(defaultExecutor);
        EventHandler<String> onString = event -> { };
        EventHandler<Integer> onInteger = event -> { };
        bus.subscribe(String.class, onString);
        bus.subscribe(Integer.class, other, onInteger);

        // Lookup goes by the event's type; each Event here is built only to name a type and carry
        // a payload.
        Set<Map.Entry<EventHandler<Object>, Executor>> forString = bus.getHandlers(new Event<>(String.class, "x"));
        assertEquals(1, forString.size());
        Map.Entry<EventHandler<Object>, Executor> entry = forString.iterator().next();
        assertSame(onString, entry.getKey());
        assertSame(defaultExecutor, entry.getValue());

        Map.Entry<EventHandler<Object>, Executor> intEntry = bus.getHandlers(new Event<>(Integer.class, 1)).iterator().next();
        assertSame(onInteger, intEntry.getKey());
        assertSame(other, intEntry.getValue());
        // A type with no subscriber gives an empty set, not null.
        assertEquals(0, bus.getHandlers(new Event<>(Long.class, 1L)).size());
    }
}
