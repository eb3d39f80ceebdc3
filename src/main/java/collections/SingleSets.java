/*
 * Wraps Collections.singleton to give an immutable one-element set.
 */
package collections;

import java.util.Collections;
import java.util.Set;

public final class SingleSets {
    private SingleSets() {
    }

    public static Set singletonSet(Object element) {
        return Collections.singleton(element);
    }
}
