// Stand-in for Firebase's provider interface (com.google.firebase.inject.Provider), which no
// registry serves.
package com.google.firebase.inject;

public interface Provider<T>
{
  T get();
}
