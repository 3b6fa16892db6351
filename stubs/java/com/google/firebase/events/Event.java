// Stand-in for Firebase's event (com.google.firebase.events.Event), which no registry serves: an
// event's type and its payload.
package com.google.firebase.events;

public class Event<T>
{
  public final Class<T> a;
  public final T b;
  
  public Event(Class<T> a, T b)
  {
    this.a = a;
    this.b = b;
  }
}
