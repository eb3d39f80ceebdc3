/*
 * Gathers array helpers in one static class that keeps no state, so what happens on null, empty or
 * out-of-range input is whatever ArrayHelpers or ArrayOps does. Because it extends ArrayOps, the
 * static members ArrayOps inherits are reachable through ArrayUtils as well.
 */
package collections;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Static entry points for the array helpers.
 */
public final class ArrayUtils extends ArrayOps {
    /**
     * Every method here forwards its arguments unchanged to ArrayHelpers or ArrayOps and returns
     * that result.
     */
    public static List asList(Object[] array) {
        return ArrayHelpers.asList(array);
    }

    public static Object[] copyIntoWithDefaults(Object[] source, Object[] destination, int first, int second,
            int third, int defaults, Object marker) {
        // The defaults and marker arguments go through untouched; what they mean is decided by
        // ArrayHelpers.copyIntoWithDefaults, not here.
        return ArrayHelpers.copyIntoWithDefaults(source, destination, first, second, third, defaults, marker);
    }

    public static void fill(Object[] array, Object value, int fromIndex, int toIndex) {
        // fromIndex and toIndex reach ArrayHelpers.fill without any range check in this method.
        ArrayHelpers.fill(array, value, fromIndex, toIndex);
    }

    public static void fillWithDefaults(Object[] array, Object value, int fromIndex, int toIndex, int defaults,
            Object marker) {
        // As with copyIntoWithDefaults, defaults and marker take their meaning from the target
        // method.
        ArrayHelpers.fillWithDefaults(array, value, fromIndex, toIndex, defaults, marker);
    }

    public static Object firstElement(Object[] array) {
        return ArrayOps.firstElement(array);
    }

    /**
     * The only entry point here taking a primitive long array; it returns an index, not an
     * element.
     */
    public static int lastIndex(long[] array) {
        return ArrayOps.lastIndex(array);
    }

    public static int indexOf(Object[] array, Object element) {
        return ArrayOps.indexOf(array, element);
    }

    /**
     * The separator, prefix, postfix, limit, truncated and transform arguments all go to ArrayOps
     * unchanged. Callers must supply every one, because this entry point offers no overloads.
     */
    public static String joinInts(int[] array, CharSequence separator, CharSequence prefix, CharSequence postfix,
            int limit, CharSequence truncated, Function1 transform, int defaults, Object marker) {
        // The int array is passed as is, with no boxing or copying in this method.
        return ArrayOps.joinInts(array, separator, prefix, postfix, limit, truncated, transform, defaults, marker);
    }

    public static String joinElements(Object[] array, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int defaults,
            Object marker) {
        return ArrayOps.joinElements(array, separator, prefix, postfix, limit, truncated, transform, defaults,
                marker);
    }

    /**
     * The result is a primitive char, so it cannot be null to signal a missing value.
     */
    public static char singleChar(char[] array) {
        return ArrayOps.singleChar(array);
    }

    public static Object lastElement(Object[] array) {
        return ArrayOps.lastElement(array);
    }

    public static List toList(Object[] array) {
        return ArrayOps.toList(array);
    }

    /**
     * Sits beside toList as a separate ArrayOps call; any copying happens there, not here.
     */
    public static List toListCopy(Object[] array) {
        return ArrayOps.toListCopy(array);
    }

    public static Iterable asIterable(Object[] array) {
        return ArrayOps.asIterable(array);
    }
}
