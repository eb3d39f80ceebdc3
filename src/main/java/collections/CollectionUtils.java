/*
 * Gathers collection helpers in one static class: most methods hand their arguments unchanged to
 * IterableOps, ListBuilders, MutableCollections, ListSorting, IterableSizes or SingletonLists and
 * return that result. The exceptions search and visit items themselves through two small callback
 * classes: Predicate, whose test(T) stores the item in a field before calling the subclass's
 * test(), and Task2, whose current item forEachItem sets before each run(). find builds on the
 * predicate indexOf, so both share its handling of a null list and of no match.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;
import kotlin.sequences.Sequence;

/**
 * Static entry points for the list, iterable and collection helpers.
 */
public final class CollectionUtils extends IterableOps {
    /**
     * Chosen only when the second argument's static type is not Predicate; a Predicate argument
     * picks the overload below, which is more specific.
     */
    public static int indexOf(List list, Object element) {
        return IterableOps.indexOf(list, element);
    }

    /**
     * A condition on one item: test() reads the item under check from the field item.
     */
    public abstract static class Predicate<T> {
        /**
         * Written by test(T) before each check, so after a search it holds the last element
         * tested; for [a, b, c] with a match on b it ends as b.
         */
        protected T item;

        /**
         * The default matches nothing, so a subclass that does not override it makes indexOf
         * return -1 and find return null.
         */
        protected boolean test() {
            return false;
        }

        /**
         * Stores the value before test() runs, so overrides of test() read the field instead of an
         * argument; one instance holds only one item at a time.
         */
        protected boolean test(T value) {
            item = value;
            return test();
        }
    }

    /**
     * Index of the first element that the predicate accepts, or -1.
     */
    public static <T> int indexOf(List<T> list, Predicate<T> predicate) {
        // A null list counts as having no match.
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            // Stops at the first accepted element, so with duplicates the lowest index wins; a
            // null predicate throws NullPointerException once the list has an element.
            if (predicate.test(list.get(i))) return i;
        }
        // Reached for an empty list or when no element is accepted.
        return -1;
    }

    /**
     * The first element that the predicate accepts, or null.
     */
    public static <T> T find(List<T> list, Predicate<T> predicate) {
        int i = indexOf(list, predicate);
        // Here -1 covers both a null list and no match, so list.get is never reached for a null
        // list; a null result can also mean the matched element was itself null.
        return i == -1 ? null : list.get(i);
    }

    /**
     * A step run once for each item; current() is the item of this run.
     */
    public abstract static class Task2<T> {
        /**
         * Private, yet forEachItem can assign it because both sit inside CollectionUtils; nothing
         * else sets it, so current() gives null before the first forEachItem call.
         */
        private T current;

        protected T current() {
            return current;
        }

        /**
         * Takes no argument; implementations see the item of this run only through current().
         */
        public abstract void run();
    }

    public static <T> void forEachItem(Iterable<T> items, Task2<T> task) {
        // An empty iterable never calls run, and null items throws NullPointerException before any
        // run; after the loop current keeps the last item.
        for (T item : items) {
            // Must come before run(), since run has no other way to see the item.
            task.current = item;
            task.run();
        }
    }

    public static Appendable joinTo(Iterable iterable, Appendable buffer, CharSequence separator,
            CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform,
            int defaults, Object marker) {
        // Returns the Appendable that IterableOps returns; defaults and marker pass through
        // untouched, with their meaning decided there.
        return IterableOps.joinTo(iterable, buffer, separator, prefix, postfix, limit, truncated, transform,
                defaults, marker);
    }

    public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int defaults,
            Object marker) {
        return IterableOps.joinToString(iterable, separator, prefix, postfix, limit, truncated, transform, defaults,
                marker);
    }

    public static Object first(List list) {
        return IterableOps.first(list);
    }

    public static Object firstOrNull(List list) {
        return IterableOps.firstOrNull(list);
    }

    public static Comparable largest(Iterable iterable) {
        return IterableOps.largest(iterable);
    }

    public static List plusAll(Collection collection, Iterable elements) {
        return IterableOps.plusAll(collection, elements);
    }

    public static List plus(Collection collection, Object element) {
        return IterableOps.plus(collection, element);
    }

    public static Object single(Iterable iterable) {
        return IterableOps.single(iterable);
    }

    public static Object last(List list) {
        return IterableOps.last(list);
    }

    public static List sortedWith(Iterable iterable, Comparator comparator) {
        return IterableOps.sortedWith(iterable, comparator);
    }

    public static boolean[] toBooleanArray(Collection collection) {
        return IterableOps.toBooleanArray(collection);
    }

    public static HashSet toHashSet(Iterable iterable) {
        return IterableOps.toHashSet(iterable);
    }

    public static List toList(Iterable iterable) {
        return IterableOps.toList(iterable);
    }

    public static List toListCopy(Collection collection) {
        return IterableOps.toListCopy(collection);
    }

    public static Set toSet(Iterable iterable) {
        return IterableOps.toSet(iterable);
    }

    public static Set toSetCopy(Iterable iterable) {
        return IterableOps.toSetCopy(iterable);
    }

    /**
     * Unlike its neighbours this goes to SingletonLists; the list builders below all go to
     * ListBuilders.
     */
    public static List listOfSingle(Object element) {
        return SingletonLists.listOfSingle(element);
    }

    public static ArrayList arrayListOf(Object... elements) {
        return ListBuilders.arrayListOf(elements);
    }

    public static List emptyList() {
        return ListBuilders.emptyList();
    }

    public static IntRange indices(Collection collection) {
        return ListBuilders.indices(collection);
    }

    public static int lastIndex(List list) {
        return ListBuilders.lastIndex(list);
    }

    public static List listOf(Object... elements) {
        return ListBuilders.listOf(elements);
    }

    public static List mutableListOf(Object... elements) {
        return ListBuilders.mutableListOf(elements);
    }

    public static List compactList(List list) {
        return ListBuilders.compactList(list);
    }

    public static void onOverflow() {
        ListBuilders.onOverflow();
    }

    /**
     * defaultSize reaches IterableSizes as given; this method adds no size logic of its own.
     */
    public static int sizeOrDefault(Iterable iterable, int defaultSize) {
        return IterableSizes.sizeOrDefault(iterable, defaultSize);
    }

    public static void sortWith(List list, Comparator comparator) {
        ListSorting.sortWith(list, comparator);
    }

    public static boolean addAll(Collection collection, Iterable elements) {
        return MutableCollections.addAll(collection, elements);
    }

    public static boolean addAllArray(Collection collection, Object[] elements) {
        return MutableCollections.addAllArray(collection, elements);
    }

    public static boolean removeMatching(List list, Function1 predicate) {
        return MutableCollections.removeMatching(list, predicate);
    }

    public static Object removeFirst(List list) {
        return MutableCollections.removeFirst(list);
    }

    public static Object removeLast(List list) {
        return MutableCollections.removeLast(list);
    }

    public static Sequence asSequence(Iterable iterable) {
        return IterableOps.asSequence(iterable);
    }

    public static boolean contains(Iterable iterable, Object element) {
        return IterableOps.contains(iterable, element);
    }

    public static List filterNotNull(Iterable iterable) {
        return IterableOps.filterNotNull(iterable);
    }

    public static Object lastOrNull(List list) {
        return IterableOps.lastOrNull(list);
    }
}
