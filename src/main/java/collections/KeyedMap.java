package collections;

import java.util.Map;

import markers.MapAccess;

/**
 * Map that also offers a single-key lookup alongside the standard Map operations.
 */
interface KeyedMap<K, V> extends Map<K, V>, MapAccess {
    V lookup(K key);
}
