/*
 * A Map that adds one method, lookup, taking a key and returning a value.
 */
package collections;

import java.util.Map;

import kotlin.jvm.internal.markers.KMappedMarker;

interface KeyedMap<K, V> extends Map<K, V>, KMappedMarker {
    V lookup(K key);
}
