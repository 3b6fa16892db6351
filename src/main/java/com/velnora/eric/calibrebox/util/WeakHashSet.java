/*
 * Set whose elements are held through WeakKey wrappers, so membership does not keep them alive.
 * Keys added via add register with the queue, and entries whose referent was collected are purged
 * at the start of iterator and add and at the end of remove. contains and remove wrap the argument
 * in a temporary, unqueued WeakKey that matches by hash and referent equality. The iterator
 * unwraps each entry, so it can yield null for a null element or for a referent collected after
 * the purge.
 */
package com.velnora.eric.calibrebox.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

public final class WeakHashSet extends HashSet {
    private ReferenceQueue queue = new ReferenceQueue();

    @Override
    public final Iterator iterator() {
        expungeStaleEntries();
        final Iterator delegate = super.iterator();

        return new Iterator() {
            public final boolean hasNext() {
                return delegate.hasNext();
            }

            public final Object next() {
                WeakReference ref = (WeakReference) delegate.next();
                if (ref == null) {
                    return null;
                } else {
                    return ref.get();
                }
            }

            public final void remove() {
                delegate.remove();
            }
        };
    }

    @Override
    public final boolean contains(Object object) {
        return super.contains(object == null ? null : new WeakKey(object));
    }

    @Override
    public final boolean add(Object object) {
        expungeStaleEntries();
        return super.add(object == null ? null : new WeakKey(object, queue));
    }

    @Override
    public final boolean remove(Object object) {
        boolean rc = super.remove(object == null ? null : new WeakKey(object));
        expungeStaleEntries();
        return rc;
    }

    private final void expungeStaleEntries() {
        WeakKey key;
        while ((key = (WeakKey) queue.poll()) != null) {
            super.remove(key);
        }
    }

    /**
     * The hash is cached at construction so a key whose referent is cleared still hashes to its
     * original bucket and can be removed.
     */
    static final class WeakKey extends WeakReference {
        private int hash;

        private WeakKey(Object key) {
            super(key);
            hash = key.hashCode();
        }

        private WeakKey(Object key, ReferenceQueue queue) {
            super(key, queue);
            hash = key.hashCode();
        }

        @Override
        public final boolean equals(Object object) {
            // The identity check lets a cleared key taken from the queue still match its own
            // entry, since its referent is gone.
            if (this == object) return true;
            if (!(object instanceof WeakKey)) {
                return false;
            }
            Object ref1 = get();
            Object ref2 = ((WeakKey) object).get();
            if (ref1 == ref2) {
                return true;
            }
            else if (ref1 == null || ref2 == null) {
                return false;
            }
            return ref1.equals(ref2);
        }

        @Override
        public final int hashCode() {
            return hash;
        }
    }
}
