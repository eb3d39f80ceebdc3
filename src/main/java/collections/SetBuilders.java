package collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetBuilders {
    private SetBuilders() {
    }

    public static Set emptySet() {
        return Collections.emptySet();
    }

    /**
     * A read-only set of the elements, in their first order.
     */
    public static Set setOf(Object... elements) {
        // No elements give the shared empty set; a duplicate keeps its first position, so setOf(b,
        // a, b) iterates b and then a.
        return elements.length == 0 ? emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(elements)));
    }
}
