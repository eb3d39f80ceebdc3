package collections;

import java.util.Arrays;
import java.util.List;

/**
 * Array helpers behind ArrayUtils. The WithDefaults variants take a bit mask of the arguments to
 * replace by their defaults (offsets 0, end the array's length).
 */
public final class ArrayHelpers {
    private ArrayHelpers() {
    }

    /**
     * A fixed-size list view backed by the array.
     */
    public static List asList(Object[] array) {
        return Arrays.asList(array);
    }

    /**
     * Copies source[start, end) into destination at offset, and returns destination. Bits 1, 2
     * and 3 of defaults stand for offset, start and end.
     */
    public static Object[] copyIntoWithDefaults(Object[] source, Object[] destination, int offset, int start,
            int end, int defaults, Object marker) {
        if ((defaults & 2) != 0) offset = 0;
        if ((defaults & 4) != 0) start = 0;
        if ((defaults & 8) != 0) end = source.length;
        System.arraycopy(source, start, destination, offset, end - start);
        return destination;
    }

    public static void fill(Object[] array, Object value, int fromIndex, int toIndex) {
        Arrays.fill(array, fromIndex, toIndex, value);
    }

    /**
     * Bits 1 and 2 of defaults stand for fromIndex and toIndex.
     */
    public static void fillWithDefaults(Object[] array, Object value, int fromIndex, int toIndex, int defaults,
            Object marker) {
        if ((defaults & 2) != 0) fromIndex = 0;
        if ((defaults & 4) != 0) toIndex = array.length;
        fill(array, value, fromIndex, toIndex);
    }
}
