package collections;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Set helpers behind SetUtils.
 */
public class SetOps {
    /**
     * A new set of the set's elements followed by the others; the set itself is not changed.
     */
    public static Set combine(Set set, Iterable elements) {
        LinkedHashSet result = new LinkedHashSet(set);
        for (Object element : elements) {
            result.add(element);
        }
        return result;
    }
}
