/*
 * A HashMap that tells registered listeners about each put and remove made through those two
 * methods, after the map has already changed.
 */
package com.velnora.eric.calibrebox.util;

import java.util.HashMap;

public final class ObservableMap<K, V> extends HashMap<K, V> {

    private WeakHashSet listeners = new WeakHashSet();

    public void addListener(MapListener<K, V> listener) {
        listeners.add(listener);
    }

    public void removeListener(MapListener<K, V> listener) {
        listeners.remove(listener);
    }

    @Override
    public V put(K key, V value) {
        V oldEntry = super.put(key, value);
        // Null entries are cleared from the listener set before each notification pass.
        listeners.remove(null);
        for (Object listener : listeners) ((MapListener<K, V>) listener).onPut(key);
        return oldEntry;
    }

    public V putSilently(K key, V value) {
        // Stores the entry without notifying anyone.
        return super.put(key, value);
    }

    @Override
    public V remove(Object key) {
        V oldEntry = super.remove(key);
        listeners.remove(null);
        // Listeners hear about the key even when it was absent and nothing was removed.
        for (Object listener : listeners) ((MapListener<K, V>) listener).onRemoved((K) key);
        return oldEntry;
    }

    public interface MapListener<K, V> {
        void onRemoved(K key);

        void onPut(K key);
    }
}
