// Stand-in for Firebase's event publisher interface (com.google.firebase.events.Publisher), which
// no registry serves. The bus is registered under it; the code here calls none of its members.
package com.google.firebase.events;

public interface Publisher
{
}
