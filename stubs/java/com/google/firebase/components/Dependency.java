// Stand-in for Firebase's component dependency (com.google.firebase.components.Dependency), which
// no registry serves: the interface a component needs and how (1 required, 0 optional).
package com.google.firebase.components;

public final class Dependency
{
  public final Class<?> a;
  public final int b;
  
  public Dependency(Class<?> a, int b)
  {
    this.a = a;
    this.b = b;
  }
  
  @Override
  public String toString()
  {
    return a.getName() + (b == 1 ? " (required)" : " (optional)");
  }
}
