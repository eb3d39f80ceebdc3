package collections;

import java.util.Collection;

public final class IterableSizes {
    private IterableSizes() {
    }

    /**
     * The size of a collection, else defaultSize.
     */
    public static int sizeOrDefault(Iterable iterable, int defaultSize) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : defaultSize;
    }
}
