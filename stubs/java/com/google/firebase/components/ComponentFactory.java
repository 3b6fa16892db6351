// Stand-in for Firebase's component factory (com.google.firebase.components.ComponentFactory),
// which no registry serves: builds a component's instance from its container.
package com.google.firebase.components;

public interface ComponentFactory<T>
{
  T create(AbstractComponentContainer container);
}
