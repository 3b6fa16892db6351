// Stand-in for Firebase's provider interface (com.google.firebase.inject.Provider), which no
// registry serves.
package com.google.firebase.b;

public interface a_2<T>
{
  T a();
}
