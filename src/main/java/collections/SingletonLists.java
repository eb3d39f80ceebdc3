package collections;

import java.util.Collections;
import java.util.List;

public final class SingletonLists {
    private SingletonLists() {
    }

    /**
     * An immutable list holding just the element.
     */
    public static List listOfSingle(Object element) {
        return Collections.singletonList(element);
    }
}
