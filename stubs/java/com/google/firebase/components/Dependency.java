// Stand-in for Firebase's component dependency (com.google.firebase.components.Dependency), which
// no registry serves: the interface a component needs and how (1 required, 0 optional).
package com.google.firebase.components;

public final class Dependency
{
  private final Class<?> anInterface;
  private final int type;
  
  public Dependency(Class<?> anInterface, int type)
  {
    this.anInterface = anInterface;
    this.type = type;
  }
  
  public Class<?> getInterface()
  {
    return anInterface;
  }
  
  public boolean isRequired()
  {
    return type == 1;
  }
  
  @Override
  public String toString()
  {
    return anInterface.getName() + (isRequired() ? " (required)" : " (optional)");
  }
}
