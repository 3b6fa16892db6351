/*
 * Builds a runtime from a registrar of three components and checks what it builds and when; a
 * second test hands a component whose dependency nobody provides straight to the constructor,
 * which must throw.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.events.Event;
import com.google.firebase.events.Subscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** J40: the container registers a registrar's components, refuses a missing dependency, initialises eager components, then delivers queued events. */
public class ComponentContainerTest {

    /**
     * Wraps a factory into a component provided under the one type given, with the listed
     * dependencies gathered into a set; kind is passed through as is.
     */
    private static <T> Component<T> component(Class<T> type, int kind, ComponentFactory<T> factory, Dependency... deps) {
        return new Component<T>(Collections.singleton(type), new java.util.HashSet<>(Arrays.asList(deps)), kind, factory);
    }

    @Test
    public void containerServesComponentsAndDeliversQueuedEvents() {
        // Counts builds: the CharSequence factory adds 1 and the Integer factory adds 10, so the
        // total tells which of them ran.
        AtomicInteger built = new AtomicInteger();
        ComponentRegistrar registrar = () -> Arrays.asList(
                component(StringBuilder.class, 0, c -> new StringBuilder("hello ").append(c.get(CharSequence.class)),
                        new Dependency(CharSequence.class, 1)),
                component(CharSequence.class, 1, c -> { built.incrementAndGet(); return "world"; }),
                component(Integer.class, 2, c -> { built.addAndGet(10); return 1; }));
        ComponentRuntime container = new ComponentRuntime(Runnable::run, Collections.singletonList(registrar));
        // A type that no component provides yields null rather than an exception.
        assertNull(container.get(Long.class));

        List<String> received = new ArrayList<>();
        container.get(Subscriber.class).subscribe(String.class, event -> received.add(event.getPayload()));
        container.get(EventBus.class).pendingEvents.add(new Event<>(String.class, "queued"));
        assertEquals(0, built.get());
        assertEquals(Collections.emptyList(), received);

        container.initializeEagerComponents(false);
        // 1, not 0 or 11: initialisation with false built the kind-1 component but not the kind-2
        // one.
        assertEquals(1, built.get());
        assertEquals(Collections.singletonList("queued"), received);
        assertEquals("hello world", container.get(StringBuilder.class).toString());
        // Still 1 after StringBuilder was built from its CharSequence dependency, so the instance
        // already built was reused.
        assertEquals(1, built.get());
    }

    @Test
    public void missingRequiredDependencyIsRefused() {
        try {
            new ComponentRuntime(Runnable::run, Collections.emptyList(),
                    component(StringBuilder.class, 0, c -> new StringBuilder(), new Dependency(CharSequence.class, 1)));
            fail();
        } catch (MissingDependencyException expected) {
            assertTrue(expected.getMessage().contains("CharSequence"));
        }
    }
}
