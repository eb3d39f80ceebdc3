/*
 * Builds maps from Tuple pairs, presized with MapOps.capacityFor so they take all the pairs
 * without resizing, and looks up values strictly. The LinkedHashMap builders keep insertion order;
 * hashMapOfPairs gives no order.
 */
package collections;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import app.util.Tuple;

/**
 * Map helpers behind MapUtils. Pairs are read as key (first) and value (second); a later pair
 * with the same key wins.
 */
public class MapBuilders {
    public static Map emptyMap() {
        return Collections.emptyMap();
    }

    /**
     * The value for the key; a missing key throws.
     */
    public static Object getValue(Map map, Object key) {
        Object value = map.get(key);
        // A key mapped to null counts as present; containsKey is asked only when get returns null.
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }

    public static HashMap hashMapOfPairs(Tuple... pairs) {
        // For example, 4 pairs give a capacity of 6 (4 / 0.75 + 1, truncated), so the map holds
        // them without growing.
        HashMap result = new HashMap(MapOps.capacityFor(pairs.length));
        putPairs(result, pairs);
        return result;
    }

    public static Map pairsToMap(Tuple... pairs) {
        // No pairs yield the shared empty map; otherwise the result is a read-only view over a
        // fresh LinkedHashMap.
        return pairs.length == 0 ? emptyMap() : Collections.unmodifiableMap(pairsToMutableMap(pairs));
    }

    public static Map pairsToMutableMap(Tuple... pairs) {
        LinkedHashMap result = new LinkedHashMap(MapOps.capacityFor(pairs.length));
        putPairs(result, pairs);
        return result;
    }

    public static Map iterableToMap(Iterable pairs) {
        // Not presized, since an Iterable does not know its size; each element must be a Tuple, or
        // the cast throws.
        LinkedHashMap result = new LinkedHashMap();
        for (Object pair : pairs) {
            result.put(((Tuple) pair).first, ((Tuple) pair).second);
        }
        return result;
    }

    public static Map toMutableMapCopy(Map map) {
        return new LinkedHashMap(map);
    }

    private static void putPairs(Map map, Tuple[] pairs) {
        for (Tuple pair : pairs) {
            map.put(pair.first, pair.second);
        }
    }
}
