package collections;

import java.util.Collections;
import java.util.Map;

import app.util.Tuple;

public final class MapOps {
    private MapOps() {
    }

    /**
     * Initial capacity of a hash map that takes expectedSize entries without growing.
     */
    public static int capacityFor(int expectedSize) {
        if (expectedSize < 0) return expectedSize;
        if (expectedSize < 3) return expectedSize + 1;
        if (expectedSize < (1 << 30)) return (int) (expectedSize / 0.75f + 1.0f);
        return Integer.MAX_VALUE;
    }

    /**
     * An immutable map of the pair's first (key) to its second (value).
     */
    public static Map mapOfPair(Tuple pair) {
        return Collections.singletonMap(pair.first, pair.second);
    }
}
