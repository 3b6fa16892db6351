package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Component container. It registers a provider for every interface each component offers, checks
 * required dependencies when constructed, and later releases the events the bus queued.
 */
public final class ComponentRuntime
  extends AbstractComponentContainer
{
  private final List<Component<?>> a;
  private final EventBus c;
  private final Map<Class<?>, Lazy<?>> b = new HashMap<>();
  
  public ComponentRuntime(Executor executor, Iterable<ComponentRegistrar> registrars, Component<?>... additionalComponents)
  {
    c = new EventBus(executor);
    List list = new ArrayList<>();
    // The bus instance is registered first, under its own class and both event interfaces, so
    // other components can depend on it.
    list.add(Component.a(c, EventBus.class, com.google.firebase.events.Subscriber.class, com.google.firebase.events.Publisher.class));
    for (ComponentRegistrar registrar : registrars) {
      list.addAll(registrar.getComponents());
    }
    Collections.addAll(list, additionalComponents);
    a = Collections.unmodifiableList(ComponentSorter.b(list));
    for (Component<?> component : a) {
      a(component);
    }
    // This runs only after every provider has been registered, so the check sees the complete set.
    a();
  }
  
  @Override
  public final <T> com.google.firebase.inject.Provider<T> b(Class<T> type)
  {
    Preconditions.checkNotNull(type, "Null interface requested.");
    return (com.google.firebase.inject.Provider<T>) b.get(type);
  }
  
  /**
   * Initializes the eager components first, then takes the bus out of queueing mode and delivers
   * the events held so far.
   */
  public final void a(boolean includeConditional)
  {
    for (Component<?> component : this.a)
    {
      // Kind 1 is always initialized here, kind 2 only when asked for.
      if ((component.c == 1) || ((component.c == 2) && includeConditional)) {
        super.a((Class) component.a.iterator().next());
      }
    }
    EventBus bus = c;
    Queue pending;
    synchronized (bus)
    {
      // Setting bus.a to null under the bus lock switches the bus to direct delivery. Only this
      // caller then drains the old queue.
      if (bus.a != null)
      {
        pending = bus.a;
        bus.a = null;
      }
      else
      {
        pending = null;
      }
    }
    if (pending != null) {
      for (com.google.firebase.events.Event event : (Queue<com.google.firebase.events.Event>) pending)
      {
        Preconditions.checkNotNull(event);
        synchronized (bus)
        {
          // If a queue has been installed again in the meantime, the event goes back into it
          // rather than being delivered now.
          if (bus.a != null)
          {
            bus.a.add(event);
            continue;
          }
        }
        for (Iterator iterator = bus.a(event).iterator(); iterator.hasNext();)
        {
          Map.Entry<com.google.firebase.events.EventHandler<Object>, Executor> entry = (Map.Entry<com.google.firebase.events.EventHandler<Object>, Executor>) iterator.next();
          // Each handler runs on the executor it subscribed with.
          entry.getValue().execute(() -> entry.getKey().a(event));
        }
      }
    }
  }
  
  private <T> void a(Component<T> component)
  {
    Lazy provider = new Lazy<>(component.d, new RestrictedComponentContainer(component, this));
    for (Class<? super T> type : component.a) {
      b.put(type, provider);
    }
  }
  
  /**
   * Throws h if any component has a required dependency (b == 1) whose interface no registered
   * component provides.
   */
  private void a()
  {
    for (Component<?> component : a) {
      for (Dependency dependency : component.b) {
        if ((dependency.b == 1) && (!b.containsKey(dependency.a))) {
          throw new MissingDependencyException(String.format("Unsatisfied dependency for component %s: %s", component, dependency.a));
        }
      }
    }
  }
}
