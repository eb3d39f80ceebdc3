package collections;

import java.util.AbstractList;

import kotlin.jvm.internal.markers.KMutableList;

/**
 * A list whose size and removal are supplied by subclasses.
 *
 * @param <E> The type of element contained by the list.
 */
public abstract class RemovableList<E> extends AbstractList<E> implements KMutableList {

    protected RemovableList() {
        super();
    }

    /**
     * remove(index) delegates to elementAt, so subclasses define removal through elementAt and
     * cannot override remove itself.
     */
    @Override
    public final E remove(final int index) {
        return elementAt(index);
    }

    public abstract int elementCount();

    /**
     * Removes the element at the given index and returns it.
     */
    public abstract E elementAt(final int index);

    /**
     * Size always comes from elementCount, which subclasses supply; size cannot be overridden.
     */
    @Override
    public final int size() {
        return elementCount();
    }
}
