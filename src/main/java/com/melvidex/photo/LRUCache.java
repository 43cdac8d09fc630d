/*
 * Map holding at most mCapacity entries; access ordering moves each read or written key to the
 * end, so the eldest entry removed on overflow is the least recently used.
 */
package com.melvidex.photo;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<A, B> extends LinkedHashMap<A, B> {
    protected int mCapacity;

    public LRUCache(int aCapacity) {
        super(aCapacity + 1, 1.1f, true);
        this.mCapacity = aCapacity;
    }

    public void setCapacity(int aCapacity) {
        // A lower value is applied only on later inserts, and each insert removes at most one
        // eldest entry.
        this.mCapacity = aCapacity;
    }

    public int getCapacity() {
        return this.mCapacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<A, B> eldest) {
        return size() > mCapacity;
    }
}
