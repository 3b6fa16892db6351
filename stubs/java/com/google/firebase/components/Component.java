// Stand-in for Firebase's component description (com.google.firebase.components.Component), which
// no registry serves: the interfaces a component provides, its dependencies, its kind and factory.
package com.google.firebase.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Component<T>
{
  /** The interfaces this component provides. */
  private final Set<Class<? super T>> providedInterfaces;
  /** Its dependencies. */
  private final Set<Dependency> dependencies;
  /** 0 lazy, 1 eager always, 2 eager when the container is asked to include them. */
  private final int instantiation;
  /** Builds the instance from a container restricted to the dependencies. */
  private final ComponentFactory<T> factory;
  
  public Component(Set<Class<? super T>> providedInterfaces, Set<Dependency> dependencies, int instantiation, ComponentFactory<T> factory)
  {
    this.providedInterfaces = Collections.unmodifiableSet(new HashSet<>(providedInterfaces));
    this.dependencies = Collections.unmodifiableSet(new HashSet<>(dependencies));
    this.instantiation = instantiation;
    this.factory = factory;
  }
  
  public Set<Class<? super T>> getProvidedInterfaces()
  {
    return providedInterfaces;
  }
  
  public Set<Dependency> getDependencies()
  {
    return dependencies;
  }
  
  public ComponentFactory<T> getFactory()
  {
    return factory;
  }
  
  public boolean isAlwaysEager()
  {
    return instantiation == 1;
  }
  
  public boolean isEagerInDefaultApp()
  {
    return instantiation == 2;
  }
  
  /** A component that hands out the given instance under the given interfaces. */
  @SafeVarargs
  public static <T> Component<T> of(T instance, Class<? super T>... types)
  {
    return new Component<T>(new HashSet<>(Arrays.asList(types)), Collections.emptySet(), 0, container -> instance);
  }
  
  @Override
  public String toString()
  {
    return "Component<" + providedInterfaces + ">{" + instantiation + ", deps=" + dependencies + "}";
  }
}
