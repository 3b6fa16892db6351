// Stand-in for Firebase's dependency exception (com.google.firebase.components.DependencyException),
// which no registry serves: a component's dependency that cannot be met.
package com.google.firebase.components;

public class h
  extends RuntimeException
{
  public h(String message)
  {
    super(message);
  }
}
