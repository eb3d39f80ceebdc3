package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kotlin.ranges.IntRange;

public final class ListBuilders {
    private ListBuilders() {
    }

    public static ArrayList arrayListOf(Object... elements) {
        return new ArrayList(Arrays.asList(elements));
    }

    public static List emptyList() {
        return Collections.emptyList();
    }

    public static IntRange indices(Collection collection) {
        return new IntRange(0, collection.size() - 1);
    }

    public static int lastIndex(List list) {
        return list.size() - 1;
    }

    /**
     * A read-only list of the elements.
     */
    public static List listOf(Object... elements) {
        return elements.length == 0 ? emptyList() : Collections.unmodifiableList(Arrays.asList(elements));
    }

    public static List mutableListOf(Object... elements) {
        return arrayListOf(elements);
    }

    /**
     * The list itself, or the shared empty or a singleton list when it holds fewer than two
     * elements.
     */
    public static List compactList(List list) {
        switch (list.size()) {
            case 0:
                return emptyList();
            case 1:
                return SingletonLists.listOfSingle(list.get(0));
            default:
                return list;
        }
    }

    /**
     * Thrown when an index or count passes Integer.MAX_VALUE.
     */
    public static void onOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
