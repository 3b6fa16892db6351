package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Event bus that maps each event type to its handlers and their executors. While a is non-null,
 * events are held in it instead of being delivered.
 */
class EventBus
  implements com.google.firebase.events.Publisher, com.google.firebase.events.Subscriber
{
  private final Executor c;
  Queue<com.google.firebase.events.Event<?>> a = new ArrayDeque<>();
  private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.events.EventHandler<Object>, Executor>> b = new HashMap<>();
  
  EventBus(Executor executor)
  {
    c = executor;
  }
  
  final synchronized Set<Map.Entry<com.google.firebase.events.EventHandler<Object>, Executor>> a(com.google.firebase.events.Event<?> event)
  {
    Map handlers = b.get(event.a);
    if (handlers == null) {
      return Collections.emptySet();
    }
    // Returns the entry set of a concurrent map, so it can be iterated while other threads add
    // handlers.
    return handlers.entrySet();
  }
  
  @Override
  public final synchronized <T> void a(Class<T> type, Executor executor, com.google.firebase.events.EventHandler<? super T> handler)
  {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    // Subscribing the same handler twice for a type keeps one entry, and the later executor
    // replaces the earlier one.
    if (!b.containsKey(type)) {
      b.put(type, new ConcurrentHashMap<>());
    }
    b.get(type).put((com.google.firebase.events.EventHandler<Object>) handler, executor);
  }
  
  @Override
  public final <T> void a(Class<T> type, com.google.firebase.events.EventHandler<? super T> handler)
  {
    // Uses the executor given at construction.
    a(type, this.c, handler);
  }
}
