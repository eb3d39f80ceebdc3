/*
 * Gathers set helpers: singletonSet goes to SingleSets, emptySet and setOf to SetBuilders, and
 * combine to SetOps, which SetUtils also extends; each result is returned unchanged.
 */
package collections;

import java.util.Set;

/**
 * Static entry points for the set helpers.
 */
public final class SetUtils extends SetOps {
    public static Set singletonSet(Object element) {
        return SingleSets.singletonSet(element);
    }

    public static Set emptySet() {
        return SetBuilders.emptySet();
    }

    public static Set setOf(Object... elements) {
        return SetBuilders.setOf(elements);
    }

    public static Set combine(Set set, Iterable elements) {
        return SetOps.combine(set, elements);
    }
}
