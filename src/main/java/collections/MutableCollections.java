/*
 * Static helpers that change a collection in place and report whether it changed, or take an
 * element off either end of a list. Taking from an empty list throws NoSuchElementException.
 */
package collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;

public final class MutableCollections {
    private MutableCollections() {
    }

    /**
     * Adds every element; true when the collection changed.
     */
    public static boolean addAll(Collection collection, Iterable elements) {
        if (elements instanceof Collection) {
            // A Collection argument goes through addAll in one call; any other iterable is added
            // one element at a time.
            return collection.addAll((Collection) elements);
        }
        boolean changed = false;
        for (Object element : elements) {
            if (collection.add(element)) changed = true;
        }
        return changed;
    }

    public static boolean addAllArray(Collection collection, Object[] elements) {
        return collection.addAll(Arrays.asList(elements));
    }

    /**
     * Removes the elements for which the predicate gives true; true when any was removed.
     */
    public static boolean removeMatching(List list, Function1 predicate) {
        boolean removed = false;
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            // Only a result equal to Boolean.TRUE removes an element, so a null or false result
            // keeps it; removal goes through the iterator, so the list must support
            // Iterator.remove.
            if (Boolean.TRUE.equals(predicate.invoke(it.next()))) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public static Object removeFirst(List list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        // Returns the removed element; on an ArrayList this shifts all remaining elements down by
        // one.
        return list.remove(0);
    }

    public static Object removeLast(List list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.remove(list.size() - 1);
    }
}
