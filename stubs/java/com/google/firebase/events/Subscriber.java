// Stand-in for Firebase's event subscriber interface (com.google.firebase.events.Subscriber), which
// no registry serves: subscribe a handler to an event type, on a given or the default executor.
package com.google.firebase.events;

import java.util.concurrent.Executor;

public interface Subscriber
{
  <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);
  
  <T> void subscribe(Class<T> type, EventHandler<? super T> handler);
}
