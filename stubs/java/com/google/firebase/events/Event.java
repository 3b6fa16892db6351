// Stand-in for Firebase's event (com.google.firebase.events.Event), which no registry serves: an
// event's type and its payload.
package com.google.firebase.events;

public class Event<T>
{
  private final Class<T> type;
  private final T payload;
  
  public Event(Class<T> type, T payload)
  {
    this.type = type;
    this.payload = payload;
  }
  
  public Class<T> getType()
  {
    return type;
  }
  
  public T getPayload()
  {
    return payload;
  }
}
