// Stand-in for Firebase's component sorter (com.google.firebase.components.ComponentSorter), which
// no registry serves: orders components so that each one's dependencies come before it.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ComponentSorter
{
  private ComponentSorter() {}
  
  public static List<Component<?>> sorted(List<Component<?>> components)
  {
    List<Component<?>> sorted = new ArrayList<>();
    Set<Component<?>> visiting = new HashSet<>();
    for (Component<?> component : components) {
      visit(component, components, visiting, sorted);
    }
    return sorted;
  }
  
  private static void visit(Component<?> component, List<Component<?>> all, Set<Component<?>> visiting, List<Component<?>> sorted)
  {
    if (sorted.contains(component)) {
      return;
    }
    if (!visiting.add(component)) {
      // A cycle throws MissingDependencyException here, whereas the real Firebase sorter throws
      // DependencyCycleException.
      throw new MissingDependencyException("Dependency cycle at component " + component);
    }
    for (Dependency dependency : component.getDependencies()) {
      for (Component<?> other : all) {
        if (other.getProvidedInterfaces().contains(dependency.getInterface())) {
          visit(other, all, visiting, sorted);
        }
      }
    }
    visiting.remove(component);
    sorted.add(component);
  }
}
