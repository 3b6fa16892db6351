// Stand-in for Firebase's component sorter (com.google.firebase.components.ComponentSorter), which
// no registry serves: orders components so that each one's dependencies come before it.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class a_2$1
{
  private a_2$1() {}
  
  public static List<a_2<?>> b(List<a_2<?>> components)
  {
    List<a_2<?>> sorted = new ArrayList<>();
    Set<a_2<?>> visiting = new HashSet<>();
    for (a_2<?> component : components) {
      visit(component, components, visiting, sorted);
    }
    return sorted;
  }
  
  private static void visit(a_2<?> component, List<a_2<?>> all, Set<a_2<?>> visiting, List<a_2<?>> sorted)
  {
    if (sorted.contains(component)) {
      return;
    }
    if (!visiting.add(component)) {
      throw new h("Dependency cycle at component " + component);
    }
    for (e dependency : component.b) {
      for (a_2<?> other : all) {
        if (other.a.contains(dependency.a)) {
          visit(other, all, visiting, sorted);
        }
      }
    }
    visiting.remove(component);
    sorted.add(component);
  }
}
