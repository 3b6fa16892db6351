// Stand-in for Firebase's restricted container (RestrictedComponentContainer), which no registry
// serves: what a component's factory sees, limited to the dependencies it declared.
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.HashSet;
import java.util.Set;

final class RestrictedComponentContainer
  extends AbstractComponentContainer
{
  private final Set<Class<?>> allowed = new HashSet<>();
  private final AbstractComponentContainer delegate;
  
  RestrictedComponentContainer(Component<?> component, AbstractComponentContainer delegate)
  {
    for (Dependency dependency : component.getDependencies()) {
      allowed.add(dependency.getInterface());
    }
    this.delegate = delegate;
  }
  
  @Override
  public <T> Provider<T> getProvider(Class<T> type)
  {
    if (!allowed.contains(type)) {
      throw new IllegalArgumentException(String.format("Attempting to request an undeclared dependency %s.", type));
    }
    return delegate.getProvider(type);
  }
}
