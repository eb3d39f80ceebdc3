/*
 * Gathers map helpers in one static class: capacityFor and mapOfPair go to MapOps and the rest to
 * MapBuilders, each returning the target's result unchanged. Through MapUtilsBase it extends
 * MapBuilders, so static members MapBuilders inherits are reachable through MapUtils too.
 */
package collections;

import java.util.HashMap;
import java.util.Map;

import app.util.Tuple;

/**
 * Static entry points for the map helpers.
 */
public final class MapUtils extends MapUtilsBase {
    public static int capacityFor(int expectedSize) {
        return MapOps.capacityFor(expectedSize);
    }

    public static Map mapOfPair(Tuple pair) {
        return MapOps.mapOfPair(pair);
    }

    public static Map emptyMap() {
        return MapBuilders.emptyMap();
    }

    public static Object getValue(Map map, Object key) {
        return MapBuilders.getValue(map, key);
    }

    public static HashMap hashMapOfPairs(Tuple... pairs) {
        return MapBuilders.hashMapOfPairs(pairs);
    }

    public static Map pairsToMap(Tuple... pairs) {
        return MapBuilders.pairsToMap(pairs);
    }

    public static Map pairsToMutableMap(Tuple... pairs) {
        return MapBuilders.pairsToMutableMap(pairs);
    }

    public static Map iterableToMap(Iterable pairs) {
        return MapBuilders.iterableToMap(pairs);
    }

    /**
     * PageQuery.toJson uses this to start its request map from the parent's JSON before adding its
     * own fields.
     */
    public static Map toMutableMapCopy(Map map) {
        return MapBuilders.toMutableMapCopy(map);
    }
}
