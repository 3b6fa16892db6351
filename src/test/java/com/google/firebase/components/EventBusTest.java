package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.firebase.a.a_2;
import com.google.firebase.a.b_2;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.junit.Test;

/** J41: handlers are kept per event type, with the executor given or the bus's own. */
public class EventBusTest {

    @Test
    public void handlersPerTypeWithTheirExecutors() {
        Executor defaultExecutor = Runnable::run;
        Executor other = Runnable::run;
        o bus = new o(defaultExecutor);
        b_2<String> onString = event -> { };
        b_2<Integer> onInteger = event -> { };
        bus.a(String.class, onString);
        bus.a(Integer.class, other, onInteger);

        Set<Map.Entry<b_2<Object>, Executor>> forString = bus.a(new a_2<>(String.class, "x"));
        assertEquals(1, forString.size());
        Map.Entry<b_2<Object>, Executor> entry = forString.iterator().next();
        assertSame(onString, entry.getKey());
        assertSame(defaultExecutor, entry.getValue());

        Map.Entry<b_2<Object>, Executor> intEntry = bus.a(new a_2<>(Integer.class, 1)).iterator().next();
        assertSame(onInteger, intEntry.getKey());
        assertSame(other, intEntry.getValue());
        assertEquals(0, bus.a(new a_2<>(Long.class, 1L)).size());
    }
}
