/*
 * Builds a component container from registrar-supplied components plus an internal event bus, maps
 * every provided interface to a lazily resolved provider, and then checks that required
 * dependencies are present. Callers look up providers by interface through getProvider.
 * initializeEagerComponents resolves the eager components, then switches the shared EventBus from
 * queueing to direct delivery and hands the events queued until then to their handlers.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

public final class ComponentRuntime
  extends AbstractComponentContainer
{
  private final List<Component<?>> components;
  private final EventBus eventBus;
  private final Map<Class<?>, Lazy<?>> lazyInstanceMap = new HashMap<>();
  
  public ComponentRuntime(Executor executor, Iterable<ComponentRegistrar> registrars, Component<?>... additionalComponents)
  {
    eventBus = new EventBus(executor);
    List list = new ArrayList<>();
    // The bus goes in first as an ordinary component, so other components can depend on EventBus,
    // Subscriber or Publisher like any other interface.
    list.add(Component.of(eventBus, EventBus.class, Subscriber.class, Publisher.class));
    for (ComponentRegistrar registrar : registrars) {
      list.addAll(registrar.getComponents());
    }
    Collections.addAll(list, additionalComponents);
    // Registration and eager initialization both walk this list in the order
    // ComponentSorter.sorted returns.
    components = Collections.unmodifiableList(ComponentSorter.sorted(list));
    for (Component<?> component : components) {
      register(component);
    }
    // Runs only after every component is registered, so a dependency is found wherever its
    // provider sits in the list.
    validateDependencies();
  }
  
  @Override
  public final <T> Provider<T> getProvider(Class<T> type)
  {
    Preconditions.checkNotNull(type, "Null interface requested.");
    // Returns null for an interface no component provides, since HashMap.get finds no entry.
    return (Provider<T>) lazyInstanceMap.get(type);
  }
  
  public final void initializeEagerComponents(boolean includeConditional)
  {
    for (Component<?> component : components)
    {
      // Always-eager components are initialized here, eager-in-default-app ones only when asked for.
      if (component.isAlwaysEager() || (component.isEagerInDefaultApp() && includeConditional)) {
        // Asking for the first interface is enough, because register maps all of a component's
        // interfaces to the same Lazy.
        super.get(component.getProvidedInterfaces().iterator().next());
      }
    }
    Queue pending;
    synchronized (eventBus)
    {
      // Setting eventBus.pendingEvents to null under the bus lock switches the bus to direct
      // delivery. Only this caller then drains the old queue.
      if (eventBus.pendingEvents != null)
      {
        pending = eventBus.pendingEvents;
        eventBus.pendingEvents = null;
      }
      else
      {
        pending = null;
      }
    }
    if (pending != null) {
      for (Event event : (Queue<Event>) pending)
      {
        Preconditions.checkNotNull(event);
        synchronized (eventBus)
        {
          if (eventBus.pendingEvents != null)
          {
            // If pendingEvents is non-null again when this event comes up, the event is appended
            // to that queue instead of being delivered here.
            eventBus.pendingEvents.add(event);
            continue;
          }
        }
        for (Iterator iterator = eventBus.getHandlers(event).iterator(); iterator.hasNext();)
        {
          Map.Entry<EventHandler<Object>, Executor> entry = (Map.Entry<EventHandler<Object>, Executor>) iterator.next();
          // Each handler runs on the executor it subscribed with.
          entry.getValue().execute(() -> entry.getKey().handle(event));
        }
      }
    }
  }
  
  private <T> void register(Component<T> component)
  {
    Lazy provider = new Lazy<>(component.getFactory(), new RestrictedComponentContainer(component, this));
    for (Class<? super T> type : component.getProvidedInterfaces()) {
      // If two components provide the same interface, the later one in components overwrites the
      // earlier entry.
      lazyInstanceMap.put(type, provider);
    }
  }
  
  /**
   * Throws MissingDependencyException if any component has a required dependency whose interface
   * no registered component provides.
   */
  private void validateDependencies()
  {
    for (Component<?> component : components) {
      for (Dependency dependency : component.getDependencies()) {
        if (dependency.isRequired() && (!lazyInstanceMap.containsKey(dependency.getInterface()))) {
          throw new MissingDependencyException(String.format("Unsatisfied dependency for component %s: %s", component, dependency.getInterface()));
        }
      }
    }
  }
}
