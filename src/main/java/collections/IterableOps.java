/*
 * Static helpers over iterables and lists that mirror the Kotlin collection functions: element
 * access that throws on empty input, copies into new lists and sets, and joining into text.
 * joinToString builds into a StringBuilder through joinTo, shifting its mask left by one so that
 * the caller's bit 0 (the separator) lands on joinTo's bit 1. Read-only results wrap a fresh copy,
 * so later changes to the source do not affect them. contains falls back to a linear walk when the
 * iterable is not a Collection.
 */
package collections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Iterable and list helpers behind CollectionUtils. The join methods take a bit mask of the
 * arguments to replace by their defaults (separator ", ", prefix "", postfix "", limit -1,
 * truncated "...", no transform), in that order; for joinTo the buffer takes bit 0 and the rest
 * follow it.
 */
public class IterableOps {
    public static int indexOf(List list, Object element) {
        return list.indexOf(element);
    }

    public static Appendable joinTo(Iterable iterable, Appendable buffer, CharSequence separator,
            CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform,
            int defaults, Object marker) {
        // Each set bit replaces the passed argument with its default; the value 2 is the separator
        // because bit 0 belongs to the buffer, which has no default here.
        if ((defaults & 2) != 0) separator = ", ";
        if ((defaults & 4) != 0) prefix = "";
        if ((defaults & 8) != 0) postfix = "";
        if ((defaults & 16) != 0) limit = -1;
        if ((defaults & 32) != 0) truncated = "...";
        if ((defaults & 64) != 0) transform = null;
        try {
            buffer.append(prefix);
            int count = 0;
            for (Object element : iterable) {
                // The separator goes before every element after the first, and also before the
                // truncation mark; for example, [1,2,3] with limit 2 gives "1, 2, ...".
                if (++count > 1) buffer.append(separator);
                // A negative limit means no limit; a limit of 0 writes only the truncation mark
                // for a non-empty iterable.
                if (limit >= 0 && count > limit) {
                    buffer.append(truncated);
                    break;
                }
                Object text = transform != null ? transform.invoke(element) : element;
                // CharSequences are appended as they are; anything else, null included, goes
                // through String.valueOf, so null becomes "null".
                buffer.append(text instanceof CharSequence ? (CharSequence) text : String.valueOf(text));
            }
            buffer.append(postfix);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return buffer;
    }

    public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int defaults,
            Object marker) {
        return joinTo(iterable, new StringBuilder(), separator, prefix, postfix, limit, truncated, transform,
                defaults << 1, marker).toString();
    }

    public static Object first(List list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(0);
    }

    public static Object firstOrNull(List list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public static Object last(List list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(list.size() - 1);
    }

    public static Object lastOrNull(List list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * The greatest element, or null when there is none.
     */
    public static Comparable largest(Iterable iterable) {
        Comparable max = null;
        for (Object element : iterable) {
            // Only a strictly greater element replaces max, so the first of several equal greatest
            // elements is kept; an empty iterable gives null.
            if (max == null || max.compareTo(element) < 0) max = (Comparable) element;
        }
        return max;
    }

    public static List plusAll(Collection collection, Iterable elements) {
        ArrayList result = new ArrayList(collection);
        for (Object element : elements) result.add(element);
        return result;
    }

    public static List plus(Collection collection, Object element) {
        ArrayList result = new ArrayList(collection);
        result.add(element);
        return result;
    }

    public static Object single(Iterable iterable) {
        Iterator it = iterable.iterator();
        // Throws on empty input and on finding a second element; at most two elements are read.
        if (!it.hasNext()) throw new NoSuchElementException("Collection is empty.");
        Object element = it.next();
        if (it.hasNext()) throw new IllegalArgumentException("Collection has more than one element.");
        return element;
    }

    public static List sortedWith(Iterable iterable, Comparator comparator) {
        // Sorts a copy, so the source keeps its order; List.sort is stable, so equal elements keep
        // their relative order.
        List result = toListCopyOf(iterable);
        result.sort(comparator);
        return result;
    }

    public static boolean[] toBooleanArray(Collection collection) {
        boolean[] result = new boolean[collection.size()];
        int i = 0;
        // Unboxes each element, so a null or non-Boolean element throws.
        for (Object element : collection) result[i++] = (Boolean) element;
        return result;
    }

    public static HashSet toHashSet(Iterable iterable) {
        HashSet result = new HashSet();
        for (Object element : iterable) result.add(element);
        return result;
    }

    public static List toList(Iterable iterable) {
        // Unlike ArrayOps.toList, an empty iterable still gets a new wrapped list rather than the
        // shared empty one.
        return Collections.unmodifiableList(toListCopyOf(iterable));
    }

    public static List toListCopy(Collection collection) {
        return new ArrayList(collection);
    }

    public static Set toSet(Iterable iterable) {
        // Backed by a LinkedHashSet, so duplicates collapse to their first occurrence and order is
        // kept.
        return Collections.unmodifiableSet(toSetCopy(iterable));
    }

    public static Set toSetCopy(Iterable iterable) {
        LinkedHashSet result = new LinkedHashSet();
        for (Object element : iterable) result.add(element);
        return result;
    }

    public static Sequence asSequence(Iterable iterable) {
        // Each walk of the sequence calls iterator() again, so it can be walked more than once if
        // the iterable allows that.
        return iterable::iterator;
    }

    public static boolean contains(Iterable iterable, Object element) {
        // Collections answer through their own contains, which a set can do without a scan; other
        // iterables are searched with equals.
        if (iterable instanceof Collection) return ((Collection) iterable).contains(element);
        for (Object e : iterable) {
            if (element == null ? e == null : element.equals(e)) return true;
        }
        return false;
    }

    public static List filterNotNull(Iterable iterable) {
        ArrayList result = new ArrayList();
        for (Object element : iterable) {
            if (element != null) result.add(element);
        }
        return result;
    }

    private static List toListCopyOf(Iterable iterable) {
        ArrayList result = new ArrayList();
        for (Object element : iterable) result.add(element);
        return result;
    }
}
