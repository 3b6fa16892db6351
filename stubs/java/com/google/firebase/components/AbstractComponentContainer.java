// Stand-in for Firebase's component container base (AbstractComponentContainer), which no registry
// serves: an instance is the value of the provider registered for its interface.
package com.google.firebase.components;

public abstract class AbstractComponentContainer
{
  public <T> T a(Class<T> type)
  {
    com.google.firebase.inject.Provider<T> provider = b(type);
    if (provider == null) {
      return null;
    }
    return provider.a();
  }
  
  public abstract <T> com.google.firebase.inject.Provider<T> b(Class<T> type);
}
