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
  public final Set<Class<? super T>> a;
  /** Its dependencies. */
  public final Set<Dependency> b;
  /** 0 lazy, 1 eager always, 2 eager when the container is asked to include them. */
  public final int c;
  /** Builds the instance from a container restricted to the dependencies. */
  public final ComponentFactory<T> d;
  
  public Component(Set<Class<? super T>> a, Set<Dependency> b, int c, ComponentFactory<T> d)
  {
    this.a = Collections.unmodifiableSet(new HashSet<>(a));
    this.b = Collections.unmodifiableSet(new HashSet<>(b));
    this.c = c;
    this.d = d;
  }
  
  /** A component that hands out the given instance under the given interfaces. */
  @SafeVarargs
  public static <T> Component<T> a(T instance, Class<? super T>... types)
  {
    return new Component<T>(new HashSet<>(Arrays.asList(types)), Collections.emptySet(), 0, container -> instance);
  }
  
  @Override
  public String toString()
  {
    return "Component<" + a + ">{" + c + ", deps=" + b + "}";
  }
}
