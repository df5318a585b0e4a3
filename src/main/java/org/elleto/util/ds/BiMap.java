/*
 * Keeps a two-way mapping in two hash maps, one from key to value and one from value to key, so
 * lookups work from either side.
 */
package org.elleto.util.ds;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 双向进行解析的Map
 * <pre>
 * 	       1.key set
 * 	       2.get key
 * 	       3.get value
 * </pre>
 */
public class BiMap<K, V> {

    private Map<K, V> kvMap = new HashMap<K, V>();
    private Map<V, K> vkMap = new HashMap<V, K>();

    /**
     * Writes to both maps. If a value is reused under a second key, getKey returns only the later
     * key.
     */
    public void put(K key, V value) {
        this.kvMap.put(key, value);
        this.vkMap.put(value, key);
    }

    public K getKey(V value) {
        return this.vkMap.get(value);
    }

    public V getValue(K key) {
        return kvMap.get(key);
    }

    public Set<K> keySet() {
        return this.kvMap.keySet();
    }

    public Set<V> valueSet() {
        return this.vkMap.keySet();
    }
}
