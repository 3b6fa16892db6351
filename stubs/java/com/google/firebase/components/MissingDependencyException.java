// Stand-in for Firebase's missing-dependency exception
// (com.google.firebase.components.MissingDependencyException), which no registry serves: a
// component's dependency that cannot be met.
package com.google.firebase.components;

public class MissingDependencyException
  extends RuntimeException
{
  public MissingDependencyException(String message)
  {
    super(message);
  }
}
