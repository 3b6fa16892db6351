// Stand-in for Firebase's component registrar (com.google.firebase.components.ComponentRegistrar),
// which no registry serves: a source of components for the container.
package com.google.firebase.components;

import java.util.List;

public interface ComponentRegistrar
{
  List<Component<?>> getComponents();
}
