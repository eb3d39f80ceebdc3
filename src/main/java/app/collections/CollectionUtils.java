package app.collections;

import java.util.List;

/**
 * Searches in lists with a predicate that reads the element under test from its item field.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public abstract static class Predicate<T> {
        protected T item;

        protected abstract boolean matches();
    }

    /**
     * The index of the first element that predicate matches, or -1.
     */
    public static <T> int indexOf(List<T> list, Predicate<T> predicate) {
        for (int i = 0; i < list.size(); i++) {
            predicate.item = list.get(i);
            if (predicate.matches()) {
                return i;
            }
        }
        return -1;
    }
}
