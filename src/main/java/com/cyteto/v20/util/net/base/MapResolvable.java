/*
 * Resolves to whatever the map holds under a fixed key, read at the time of the call.
 */
package com.cyteto.v20.util.net.base;

import com.cyteto.v20.util.net.Resolvable;

import java.util.Map;

public class MapResolvable<K,T> implements Resolvable<T> {

    private Map<K,T> map;

    private K key;

    public MapResolvable(Map<K,T> map, K key) {
        this.map = map;
        this.key = key;
    }

    public T getResult() {
        return map.get(key);
    }

    @Override
    public boolean hasResult() {
        // A key mapped to null counts as having a result, although getResult then returns null.
        return map.containsKey(key);
    }

    public String toString() {
        return "MAP " + key + ": " + (map.containsKey(key) ? map.get(key) : "null");
    }
}
