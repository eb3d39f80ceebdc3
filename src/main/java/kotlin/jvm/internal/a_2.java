package kotlin.jvm.internal;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Read-only iterator over an array; the index only grows.
 */
final class a_2<T> implements Iterator<T>, KMappedMarker {
    private final T[] c;
	
    private int d;

    public a_2(T[] array) {
        q_2.g(array, "array");
		this.c = array;
    }

    @Override
    public boolean hasNext() {
        return this.d < this.c.length;
    }

    @Override
    public T next() {
        // On overrun the index is moved back, so repeated calls keep failing the same way. The
        // error becomes NoSuchElementException, as the Iterator contract requires.
        try {
			return this.c[this.d++];
		} catch (ArrayIndexOutOfBoundsException e) {
			this.d--;
			throw new NoSuchElementException(e.getMessage());
		}
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
