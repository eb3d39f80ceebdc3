/*
 * Static array helpers that throw NoSuchElementException on an empty array where an element is
 * required; otherwise they lean on Arrays.asList and the collection helpers. Joining goes through
 * IterableOps.joinToString, which shifts the defaults mask by one bit to match joinTo's
 * buffer-first layout. Int arrays are boxed into an Object array first.
 */
package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;

/**
 * Array helpers behind ArrayUtils. The join methods take a bit mask of the arguments to replace
 * by their defaults (separator ", ", prefix "", postfix "", limit -1, truncated "...", no
 * transform), in that order from bit 0.
 */
public class ArrayOps {
    public static Object firstElement(Object[] array) {
        if (array.length == 0) {
            throw new NoSuchElementException("Array is empty.");
        }
        return array[0];
    }

    public static Object lastElement(Object[] array) {
        if (array.length == 0) {
            throw new NoSuchElementException("Array is empty.");
        }
        return array[array.length - 1];
    }

    /**
     * Gives -1 for an empty array.
     */
    public static int lastIndex(long[] array) {
        return array.length - 1;
    }

    public static int indexOf(Object[] array, Object element) {
        for (int i = 0; i < array.length; i++) {
            // Matches by equals, and null matches only a null slot. For example, indexOf of
            // ["a","b","a"] and "a" is 0, and a missing element gives -1.
            if (element == null ? array[i] == null : element.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    public static char singleChar(char[] array) {
        if (array.length == 0) {
            throw new NoSuchElementException("Array is empty.");
        }
        if (array.length > 1) {
            throw new IllegalArgumentException("Array has more than one element.");
        }
        return array[0];
    }

    public static List toList(Object[] array) {
        // An empty array yields the shared empty list; otherwise a copy is wrapped read-only, so
        // later writes to the array do not show through.
        return array.length == 0 ? Collections.emptyList() : Collections.unmodifiableList(toListCopy(array));
    }

    public static List toListCopy(Object[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }

    public static Iterable asIterable(Object[] array) {
        // A view backed by the array, not a copy: writes to the array show up when it is iterated.
        return Arrays.asList(array);
    }

    public static String joinInts(int[] array, CharSequence separator, CharSequence prefix, CharSequence postfix,
            int limit, CharSequence truncated, Function1 transform, int defaults, Object marker) {
        // Boxed one by one because Arrays.asList on an int[] would give a one-element list holding
        // the array itself.
        Object[] boxed = new Object[array.length];
        for (int i = 0; i < array.length; i++) {
            boxed[i] = array[i];
        }
        // The mask is passed on unchanged; joinToString reads its bit 0 as the separator.
        return joinElements(boxed, separator, prefix, postfix, limit, truncated, transform, defaults, marker);
    }

    public static String joinElements(Object[] array, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int defaults,
            Object marker) {
        return IterableOps.joinToString(Arrays.asList(array), separator, prefix, postfix, limit, truncated,
                transform, defaults, marker);
    }
}
