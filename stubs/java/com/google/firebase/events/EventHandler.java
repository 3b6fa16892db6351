// Stand-in for Firebase's event handler (com.google.firebase.events.EventHandler), which no
// registry serves.
package com.google.firebase.events;

public interface EventHandler<T>
{
  void handle(Event<T> event);
}
