/*
 * Holds one static two-level map keyed by two strings, shared by every caller of getCache.
 */
package units;

import java.util.HashMap;
import java.util.Map;

public final class NestedCache {

    private static final Map<String, Map<String, Object>> cache = new HashMap<>();

    public static final Map getCache() {
        return cache;
    }
}
