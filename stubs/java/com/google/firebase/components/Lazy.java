// Stand-in for Firebase's lazy provider (com.google.firebase.components.Lazy), which no registry
// serves: builds the instance from the factory on first use and keeps it.
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

public final class Lazy<T>
  implements Provider<T>
{
  private final Object lock = new Object();
  private volatile T instance;
  private ComponentFactory<T> factory;
  private final AbstractComponentContainer container;
  
  Lazy(ComponentFactory<T> factory, AbstractComponentContainer container)
  {
    this.factory = factory;
    this.container = container;
  }
  
  @Override
  public T get()
  {
    T result = instance;
    if (result == null) {
      synchronized (lock)
      {
        result = instance;
        if (result == null)
        {
          result = factory.create(container);
          instance = result;
          factory = null;
        }
      }
    }
    return result;
  }
}
