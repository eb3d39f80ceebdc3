/*
 * Walks an array from index 0 upward, one element per next call, and rejects remove with
 * UnsupportedOperationException.
 */
package kotlin.jvm.internal;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

final class ReadOnlyArrayIterator<T> implements Iterator<T>, KMappedMarker {
    private final T[] array;
	
    private int index;

    public ReadOnlyArrayIterator(T[] array) {
        Checks.checkParameterIsNotNull(array, "array");
		this.array = array;
    }

    @Override
    public boolean hasNext() {
        return this.index < this.array.length;
    }

    @Override
    public T next() {
        try {
			// The post-increment moves index past the end before the access fails, so the catch
			// steps it back, keeping hasNext false and index at length, and reports
			// NoSuchElementException as Iterator requires.
			return this.array[this.index++];
		} catch (ArrayIndexOutOfBoundsException e) {
			this.index--;
			throw new NoSuchElementException(e.getMessage());
		}
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
