// Stand-in for Firebase's component container base (AbstractComponentContainer), which no registry
// serves: an instance is the value of the provider registered for its interface.
package com.google.firebase.components;

public abstract class i
{
  public <T> T a(Class<T> type)
  {
    com.google.firebase.b.a_2<T> provider = b(type);
    if (provider == null) {
      return null;
    }
    return provider.a();
  }
  
  public abstract <T> com.google.firebase.b.a_2<T> b(Class<T> type);
}
