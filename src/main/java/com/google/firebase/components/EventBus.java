/*
 * Keeps, per event class, a concurrent map from each subscribed handler to the executor it runs
 * on. Both subscribe overloads write this map and getHandlers reads it, all under the bus's own
 * monitor. ComponentRuntime registers the bus as EventBus, Subscriber and Publisher, and later
 * sets pendingEvents to null to end queueing.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Event bus that maps each event type to its handlers and their executors. While pendingEvents is
 * non-null, events are held in it instead of being delivered.
 */
class EventBus
  implements Publisher, Subscriber
{
  private final Executor defaultExecutor;
  /**
   * Starts as an empty queue, so events are held from construction until
   * ComponentRuntime.initializeEagerComponents clears it.
   */
  Queue<Event<?>> pendingEvents = new ArrayDeque<>();
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap<>();
  
  EventBus(Executor executor)
  {
    defaultExecutor = executor;
  }
  
  final synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event)
  {
    Map handlers = handlerMap.get(event.getType());
    if (handlers == null) {
      return Collections.emptySet();
    }
    // Returns the live entry view of the handler map, and callers iterate it after this lock is
    // released.
    return handlers.entrySet();
  }
  
  @Override
  public final synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler)
  {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!handlerMap.containsKey(type)) {
      handlerMap.put(type, new ConcurrentHashMap<>());
    }
    // Subscribing a handler that is already present replaces its executor rather than adding a
    // second entry.
    handlerMap.get(type).put((EventHandler<Object>) handler, executor);
  }
  
  @Override
  public final <T> void subscribe(Class<T> type, EventHandler<? super T> handler)
  {
    subscribe(type, defaultExecutor, handler);
  }
}
