// Stand-in for Firebase's event subscriber interface (com.google.firebase.events.Subscriber), which
// no registry serves: subscribe a handler to an event type, on a given or the default executor.
package com.google.firebase.a;

import java.util.concurrent.Executor;

public interface d
{
  <T> void a(Class<T> type, Executor executor, b_2<? super T> handler);
  
  <T> void a(Class<T> type, b_2<? super T> handler);
}
