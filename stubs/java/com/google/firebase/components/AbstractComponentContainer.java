// Stand-in for Firebase's component container base (AbstractComponentContainer), which no registry
// serves: an instance is the value of the provider registered for its interface.
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

public abstract class AbstractComponentContainer
{
  public <T> T get(Class<T> type)
  {
    Provider<T> provider = getProvider(type);
    if (provider == null) {
      return null;
    }
    return provider.get();
  }
  
  public abstract <T> Provider<T> getProvider(Class<T> type);
}
