// Stand-in for Firebase's event handler (com.google.firebase.events.EventHandler), which no
// registry serves.
package com.google.firebase.a;

public interface b_2<T>
{
  void a(a_2<T> event);
}
