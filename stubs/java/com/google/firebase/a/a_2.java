// Stand-in for Firebase's event (com.google.firebase.events.Event), which no registry serves: an
// event's type and its payload.
package com.google.firebase.a;

public class a_2<T>
{
  public final Class<T> a;
  public final T b;
  
  public a_2(Class<T> a, T b)
  {
    this.a = a;
    this.b = b;
  }
}
